/*
 * Base for location lookups: the constructor posts the BSSIDs as a JSON array under "m" with a
 * 30-second timeout. Subclasses then get onEstimate with the response's "m", "n" and "l" integers,
 * or onDone on error.
 */
package com.pririria.cell;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class LocationQuery extends JsonRequest {


    abstract void onDone();
    abstract void onEstimate(int lat, int lng, int acc);

    @Override
    protected void onResponse(JSONObject response) {
        try {
            // A missing or non-integer field is swallowed here, so neither onEstimate nor onDone
            // is called.
            onEstimate(response.getInt("m"), response.getInt("n"), response.getInt("l"));
        } catch (JSONException ignore) {
        }
    }

    @Override
    protected void onError(int code) {
        onDone();
    }

    public LocationQuery(Context c, AccessPoint[] accessPoints) {
        super(c, "l.locationcloud.example", "tool/m");
        setTimeout(30000);
        JSONObject json = new JSONObject();
        try {
            JSONArray bssids = new JSONArray();
            for (AccessPoint p : accessPoints) {
                bssids.put(p.getBssid());
            }
            json.put("m", bssids);
            setBody(json.toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
