/*
 * Sends one Wi-Fi access point lookup to the query/w path with a 30 second timeout and turns the
 * JSON reply into a LocationResult tagged with the BSSID as its query id. Success and failure both
 * go to the QueryListener given at construction, when it is not null.
 */
package com.pririria.mobilelocus;

import android.content.Context;

import com.pririria.cell.JsonRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocationQueryRequest extends JsonRequest {
    /**
     * Implemented by QueryResultHandler, which uses the result's query id on success and its own
     * access point's BSSID on failure to clear the pending lookup.
     */
    public interface QueryListener {
        void onSuccess(LocationResult result);

        void onFailure();
    }

    private String queryId;
    private QueryListener listener;
    private LocationResult result = null;

    public LocationQueryRequest(Context context, QueryListener listener, String bssid, int level, int mcc, int mnc) {
        // The body is set here; the listener is called when the request is run.
        super(context, "l.geoquery.example", "query/w");

        this.queryId = bssid;
        this.listener = listener;

        // 設定查詢有效時間
        setTimeout(30 * 1000);

        JSONObject json = new JSONObject();
        try {
            // Key m carries the BSSID and r the signal level. The mcc and mnc arguments are
            // not sent.
            json.put("m", bssid);
            json.put("r", level);

            send(json.toString());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    protected void onError(int code) {
        if (listener != null) {
            listener.onFailure();
        }
    }

    protected void onResponse(JSONObject json) {
        result = new LocationResult();
        result.latitude = json.optDouble("a");
        result.longitude = json.optDouble("o");
        result.queryId = this.queryId;
        result.range.min = json.optInt("L");
        result.range.max = json.optInt("H");

        // Level, accuracy and mode default to -1 when absent, so LocationResult.isValid reports
        // false for a reply without an m key.
        result.level = json.optInt("m", -1);
        result.accuracy = json.optInt("A", -1);
        result.mode = json.optInt("c", -1);

        // Key i, when present, lists cell ids as strings; without it cellIds stays empty.
        final JSONArray array = json.optJSONArray("i");
        if (array != null) {
            for (int i = 0, count = array.length(); i < count; i++) {
                result.cellIds.add(array.optString(i));
            }
        }

        if (listener != null) {
            listener.onSuccess(result);
        }
    }

}
