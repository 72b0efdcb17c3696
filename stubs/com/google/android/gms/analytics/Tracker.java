/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker of Google Play
 * services). There is no analytics service here: each hit sent is written to the log under the
 * tag "Analytics", with the tracker's settings.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final int configResId;
    private boolean exceptionReporting, autoActivityTracking, advertisingIdCollection;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public void enableAdvertisingIdCollection(boolean enable) {
        advertisingIdCollection = enable;
    }

    public void send(Map<String, String> params) {
        Log.i("Analytics", "hit " + new TreeMap<String, String>(params) + " config=" + configResId
                + " exceptions=" + exceptionReporting + " activities=" + autoActivityTracking
                + " adId=" + advertisingIdCollection);
    }
}
