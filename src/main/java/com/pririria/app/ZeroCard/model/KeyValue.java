/*
 * Plain pair of a string key and a string value, both starting empty.
 */
package com.pririria.app.ZeroCard.model;

public class KeyValue {
    public String key = "";
    public String value = "";
}
