/*
 * Stand-in for the Facebook SDK's AppEventsLogger. App events are not reported anywhere here.
 */
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
