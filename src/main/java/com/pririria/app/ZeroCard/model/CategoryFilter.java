/*
 * Plain holder for one category choice: id, display name and selection flag.
 */
package com.pririria.app.ZeroCard.model;

public class CategoryFilter {
    public int categoryId = 0;
    public String categoryName = "\u6240\u6709\u985e\u5225";
    public boolean selected = false;
}
