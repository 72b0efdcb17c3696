/*
 * Stand-in for the CynoMex ad SDK's PushAd (com.cynomex.PushAd), which signs the app up for ad push
 * messages. There is no push service here to sign up with, so enabling does nothing.
 */
package com.cynomex;

import android.content.Context;

public class PushAd {
    public static void enablePush(Context context, String adKey) {
    }
}
