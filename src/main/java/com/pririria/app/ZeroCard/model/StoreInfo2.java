/*
 * Holds one stored card's store, barcode, discount and location data. copy duplicates it, and the
 * Bundle methods write and read all 21 fields under keys equal to their names. clone and copy
 * return the same kind of object, so callers may use either. Every field is a primitive or an
 * immutable String, so a copy shares no mutable state with its source.
 */
package com.pririria.app.ZeroCard.model;

import android.os.Bundle;

public class StoreInfo2 implements Cloneable {
    public int rowId = 0;
    public String storeId = "";
    public String barcodeNumber = "";
    public String barcodeFormat = "";
    public String storeName = "";
    public String note = "";
    public String storeAddress = "";
    public String storePhone = "";
    public String storePicture = "";
    public String storeType = "0";
    public String askJoin = "";
    public String joinType = "";

    public String cardString = "";
    public String listDiscount = "";
    public String vipHtml = "";
    public int isReadDiscount = 1;

    public String storeLat = "";
    public String storeLon = "";
    public String storeTime = "";
    
    public double distance = 1000;
    
    //category
    public int storeCategory = 0;

    /**
     * super.clone already copies every field, and the assignments below set the same values again.
     * A field added to the class is therefore copied even if it is not listed here.
     */
    public StoreInfo2 copy() {
        StoreInfo2 s = null;
        try {
            s = (StoreInfo2) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The class implements Cloneable, so super.clone does not throw here; this check only
        // covers the declared exception.
        if (s == null) return null;
        s.rowId = this.rowId;
        s.storeId = this.storeId;
        s.barcodeNumber = this.barcodeNumber;
        s.barcodeFormat = this.barcodeFormat;
        s.storeName = this.storeName;
        s.note = this.note;
        s.storeAddress = this.storeAddress;
        s.storePhone = this.storePhone ;
        s.storePicture = this.storePicture ;
        s.storeType = this.storeType ;
        s.askJoin = this.askJoin ;
        s.joinType = this.joinType ;
        s.cardString = this.cardString ;
        s.listDiscount = this.listDiscount ;
        s.vipHtml = this.vipHtml ;
        s.isReadDiscount = this.isReadDiscount ;
        s.storeLat = this.storeLat ;
        s.storeLon = this.storeLon ;
        s.storeTime = this.storeTime ;
        s.distance = this.distance ;
        s.storeCategory = this.storeCategory ;
        return s;
    }

    /**
     * Writes every field. rowId, isReadDiscount and storeCategory go as ints and distance as a
     * double, so readFromBundle must use the matching getters.
     */
    public void writeToBundle(Bundle b) {
        b.putInt("rowId", rowId);
        b.putString("storeId", storeId);
        b.putString("barcodeNumber", barcodeNumber);
        b.putString("barcodeFormat", barcodeFormat);
        b.putString("storeName", storeName);
        b.putString("note", note);
        b.putString("storeAddress", storeAddress);
        b.putString("storePhone", storePhone);
        b.putString("storePicture", storePicture);
        b.putString("storeType", storeType);
        b.putString("askJoin", askJoin);
        b.putString("joinType", joinType);
        b.putString("cardString", cardString);
        b.putString("listDiscount", listDiscount);
        b.putString("vipHtml", vipHtml);
        b.putInt("isReadDiscount", isReadDiscount);
        b.putString("storeLat", storeLat);
        b.putString("storeLon", storeLon);
        b.putString("storeTime", storeTime);
        b.putDouble("distance", distance);
        b.putInt("storeCategory", storeCategory);
    }

    /**
     * Missing keys read as 0, 0.0 or null, not the field defaults. For example, a bundle without
     * distance sets it to 0 instead of 1000.
     */
    public StoreInfo2 readFromBundle(Bundle b) {
        rowId = b.getInt("rowId");
        storeId = b.getString("storeId");
        barcodeNumber= b.getString("barcodeNumber");
        barcodeFormat= b.getString("barcodeFormat");
        storeName= b.getString("storeName");
        note= b.getString("note");
        storeAddress= b.getString("storeAddress");
        storePhone= b.getString("storePhone");
        storePicture= b.getString("storePicture");
        storeType= b.getString("storeType");
        askJoin= b.getString("askJoin");
        joinType= b.getString("joinType");
        cardString= b.getString("cardString");
        listDiscount= b.getString("listDiscount");
        vipHtml= b.getString("vipHtml");
        isReadDiscount= b.getInt("isReadDiscount");
        storeLat= b.getString("storeLat");
        storeLon= b.getString("storeLon");
        storeTime= b.getString("storeTime");
        distance= b.getDouble("distance");
        storeCategory= b.getInt("storeCategory");
        return this;
    }

    /**
     * Returns copy(), so the CloneNotSupportedException declared by Object.clone never reaches
     * callers.
     */
    @Override
    public Object clone() {
        return copy();
    }
}
