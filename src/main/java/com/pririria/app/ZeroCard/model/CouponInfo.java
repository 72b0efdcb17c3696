/*
 * Holds one coupon's list, detail and usage data and copies it to and from an Android Bundle under
 * fixed string keys. writeToBundle and readFromBundle must use the same keys, so renaming a key in
 * one needs the same change in the other.
 */
package com.pririria.app.ZeroCard.model;

import android.os.Bundle;

public class CouponInfo {
    public String storeId = "";
    public String couponId = "";
    public String listPictureHtml = "";
    public String listTitle = "";
    public long startTs = 0;
    public long endTs = 0;
    public String notGetDetailHtml = "";
    public long rowId = 0;

    public String couponSerial = "";
    public String couponHtml = "";
    public String usedText = "";

    public int couponState = 0;
    public int displayType = 0;
    public String gameHtml = "";
    public long usedTs = 0;

    public int resultCode = 1;
    
    /**
     * Stored under the key isRead_notGet, which differs from the field name.
     */
    public boolean isReadNotGet = false;

    /**
     * displayType, gameHtml and resultCode are not written, so a round trip resets them to 0, ""
     * and 1.
     */
    public void writeToBundle(Bundle bundle) {
        bundle.putString("storeId", storeId);
        bundle.putString("couponId", couponId);
        bundle.putString("listPictureHtml", listPictureHtml);
        bundle.putString("listTitle", listTitle);
        bundle.putLong("startTs", startTs);
        bundle.putLong("endTs", endTs);
        bundle.putString("notGetDetailHtml", notGetDetailHtml);
        bundle.putLong("rowId", rowId);
        bundle.putString("couponSerial", couponSerial);
        bundle.putString("couponHtml", couponHtml);
        bundle.putString("usedText", usedText);
        bundle.putInt("couponState", couponState);
        bundle.putLong("usedTs", usedTs);
        bundle.putBoolean("isRead_notGet", isReadNotGet);
    }

    /**
     * Reads each key that writeToBundle writes and returns this, so the call can be chained onto a
     * constructor. A missing string key yields null rather than the field default, and fields with
     * no key, such as displayType, keep whatever this object already held.
     */
    public CouponInfo readFromBundle(Bundle bundle) {
        storeId = bundle.getString("storeId");
        couponId = bundle.getString("couponId");
        listPictureHtml = bundle.getString("listPictureHtml");
        listTitle = bundle.getString("listTitle");
        startTs = bundle.getLong("startTs");
        endTs = bundle.getLong("endTs");
        notGetDetailHtml = bundle.getString("notGetDetailHtml");
        rowId = bundle.getLong("rowId");

        couponSerial = bundle.getString("couponSerial");
        couponHtml = bundle.getString("couponHtml");
        usedText = bundle.getString("usedText");
        couponState = bundle.getInt("couponState");
        usedTs = bundle.getLong("usedTs");
        
        isReadNotGet = bundle.getBoolean("isRead_notGet");

        return this;
    }
}
