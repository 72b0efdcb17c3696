/*
 * Holds one shop branch's location, contact and opening data and passes most of it through a
 * Bundle. Phone numbers travel as the JSON text of the array under the key phone and are parsed
 * back on read.
 */
package com.pririria.app.ZeroCard.model;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

public class ShopInfo {
    public String shopId = "";
    public String branchId = "";
    public String lat = "0.0";
    public String lon = "0.0";
    public String address = "";
    public JSONArray phones;
    public String shopName = "";
    public String shopBranchName = "";
    public double distance = 0.0;
    public int hasCar = -1;
    public String shopTime = "";
    public String pictureHtml = "";
    
    public int sortOrder = 1;

    /**
     * shopId, branchId, pictureHtml and sortOrder are not written and take their defaults after a round trip.
     */
    public void writeToBundle(Bundle bundle) {
        bundle.putString("lat", lat);
        bundle.putString("lon", lon);
        bundle.putString("address", address);
        // phones has no default value, so it must be assigned before this call.
        bundle.putString("phone", phones.toString());
        bundle.putString("shopName", shopName);
        bundle.putString("shopBranchName", shopBranchName);
        bundle.putDouble("distance", distance);
        bundle.putInt("hasCar", hasCar);
        bundle.putString("shopTime", shopTime);
    }

    /**
     * If the phone text fails to parse, the error is printed and phones keeps its previous value.
     * Read defaults differ from field defaults: a missing lat reads as an empty string rather than
     * 0.0, and a missing hasCar reads as 0 rather than -1.
     */
    public ShopInfo readFromBundle(Bundle bundle) {
        try {
            phones = new JSONArray(bundle.getString("phone"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        lat = bundle.getString("lat","");
        lon = bundle.getString("lon","");
        address = bundle.getString("address","");
        shopName = bundle.getString("shopName","");
        shopBranchName = bundle.getString("shopBranchName","");
        distance = bundle.getDouble("distance", 0);
        hasCar = bundle.getInt("hasCar",0);
        shopTime = bundle.getString("shopTime","");
        return this;
    }
}
