/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook:facebook-android-sdk), which cannot be
 * had here. It keeps the application context for the other stand-in classes.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * Null before sdkInitialize here; the real SDK throws.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
