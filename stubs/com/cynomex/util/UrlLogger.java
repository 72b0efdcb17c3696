/*
 * Stand-in for the CynoMex ad SDK's util.UrlLogger (com.cynomex.util.UrlLogger): logs the URLs an
 * ad page loads.
 */
package com.cynomex.util;

import android.util.Log;

public class UrlLogger {
    public static void log(String url) {
        Log.d("CynoMex", url);
    }
}
