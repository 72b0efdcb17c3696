/*
 * Plain holder for a titled record with a reply, a state that starts at -1, and an update time.
 */
package com.pririria.app.ZeroCard.model;

public class ItemRecord {
    public String title = "";
    public String description = "";
    public String commentTime = "";
    public int state = -1;
    public String reply = "";
    
    public long updatedTs = 0;
}
