/*
 * Wraps one shared Google Analytics Tracker for the app. Each track method builds a hit map with
 * HitBuilders and passes it to send, which calls getTracker to create the tracker lazily on first
 * use. The tracker's id resource is found by reflection in the app's generated R class, so no
 * resource constant is compiled in here. If creation fails, the error is printed and the tracker
 * stays null; hits are then dropped, and the next call tries to create it again.
 */
package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class AnalyticsTracker {

    /**
     * Static and shared by every caller; it is written only inside the synchronized getTracker, so
     * a successful creation happens once.
     */
    private static Tracker tracker;
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * find resource id
     */
    private static int findResourceId(String packageName, String fileName, String idName) {
        // Stays 0 when the R class, the nested class or the field is not found, and newTracker
        // then receives that 0.
        int resourceId = 0;
        try {
            Class[] files = Class.forName(packageName + ".R").getClasses();

            Class file = null;
            for (Class f : files) {
                // Nested class names look like pkg.R$string, so the part after '$' is the resource
                // type that is compared with fileName.
                String[] p = f.getName().split("\\$");
                if (p[1].equals(fileName)) {
                    file = f;
                    break;
                }
            }
            if (file != null) {
                // Resource ids are static int fields, so getInt ignores the object passed to it.
                resourceId = file.getField(idName).getInt(file);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return resourceId;
    }

    public synchronized Tracker getTracker(Context context) {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            try {
                int trackingIdResId = findResourceId(context.getPackageName(), "string", "ga_trackingId");
                tracker = analytics.newTracker(trackingIdResId);
                tracker.enableExceptionReporting(true);
                tracker.enableAdvertisingIdCollection(true);
                tracker.enableAutoActivityTracking(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // May be null when creation failed; send then sends nothing.
        return tracker;
    }

    private void send(Context context, Map<String, String> hit) {
        // Going through getTracker means the first hit of the process also creates the tracker.
        Tracker t = getTracker(context);
        if (t != null) {
            t.send(hit);
        }
    }

    public void trackScreen(Activity activity, String screenName) {
        // Send a screen view.
        send(activity, new HitBuilders.ScreenViewBuilder()
                .set(screenName, null)
                .build()
        );
    }

    public void trackScreenExit(Activity activity, String screenName) {
        // Nothing is sent when a screen is left.
    }

    public void trackScreenWithLabel(Activity activity, String screenName, String labelName) {
        // Send a screen view.
        send(activity, new HitBuilders.ScreenViewBuilder()
                .set(screenName, labelName)
                .build()
        );
    }

    public void trackAction(Context c, String actionName) {
        // Build and send an Event.
        send(c, new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(actionName)
                .build());
    }

    /**
     * Sends the same "Action" event as trackAction, with the label added.
     */
    public void trackActionWithLabel(Context c, String actionName, String labelName) {
        // Build and send an Event.
        send(c, new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction(actionName)
                .setLabel(labelName)
                .build());
    }
}
