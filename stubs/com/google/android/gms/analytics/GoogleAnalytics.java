/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics.GoogleAnalytics of Google Play
 * services): the entry point that makes trackers. Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker configured by the resource configResId. */
    public Tracker newTracker(int configResId) {
        // Unread here, unlike the real SDK.
        return new Tracker(configResId);
    }
}
