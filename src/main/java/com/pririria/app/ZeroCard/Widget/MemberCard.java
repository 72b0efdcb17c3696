package com.pririria.app.ZeroCard.Widget;

/**
 * One card as a widget shows it. barcodeRowId is the card's row in the membershipCard database;
 * 0 means no card.
 */
public class MemberCard {
    public int barcodeRowId = 0;
    /**
     * Strings default to "" rather than null. index is the card's position in the configure list.
     */
    public String cardId = "";
    public String barcodeNumber = "";
    public String barcodeFormat = "";
    public String storeName = "";
    public String storeNote = "";
    public String storePicture = "";

    /** Whether the card is picked in the configure list, and its row there. */
    public boolean selected = false;
    public int index = 0;
}
