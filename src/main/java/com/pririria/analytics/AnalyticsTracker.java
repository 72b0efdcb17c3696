package com.pririria.analytics;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;

/**
 * Holds one Google Analytics tracker for the whole process, created on first use by getTracker.
 */
public class AnalyticsTracker {

    private static g tracker;
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    /**
     * find resource id
     */
    private static int findResourceId(String packageName, String fileName, String idName) {
        int rid_ga_resource = 0;
        try {
            Class[] files = Class.forName(packageName + ".R").getClasses();

            Class file = null;
            for (Class f : files) {
                // Inner R classes are named like "R$string", so the part after the dollar sign is
                // the resource type.
                String[] p = f.getName().split("\\$");
                if (p[1].equals(fileName)) {
                    file = f;
                    break;
                }
            }
            if (file != null) {
                rid_ga_resource = file.getField(idName).getInt(file);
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
        return rid_ga_resource;
    }

    /**
     * Synchronized so two callers cannot both create the tracker; if creation throws, tracker
     * stays null and the next call tries again.
     */
    public synchronized g getTracker(Context context) {
        if (tracker == null) {
            c analytics = c.a(context);
            try {
                // The tracking id is found by name in the calling app's package, so this class
                // needs no compile-time R reference.
                int rid_ga = findResourceId(context.getPackageName(), "string", "ga_trackingId");
                tracker = analytics.a(rid_ga);
                tracker.a(true);
                tracker.c(true);
                tracker.b(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // May be null when creation failed, and the track methods below would then throw.
        return tracker;
    }

    public void trackScreen(Activity activity, String screenName) {
        g t = getTracker(activity);
        // Send a screen view.
        t.a(new d.d_2()
                .a(screenName, null)
                .a()
        );
    }

    /**
     * Kept so that screens can pair it with trackScreen.
     */
    public void trackScreenExit(Activity activity, String screenName) {
        // Nothing is sent when a screen is left.
    }

    public void trackScreenWithLabel(Activity activity, String screenName, String labelName) {
        g t = getTracker(activity);
        // Send a screen view.
        t.a(new d.d_2()
                .a(screenName, labelName)
                .a()
        );
    }

    /**
     * Every event goes under the fixed category "Action", with the action name as its action.
     */
    public void trackAction(Context c, String actionName) {
        // Build and send an Event.
        getTracker(c).a(new d.a_2()
                .a("Action")
                .b(actionName)
                .a());
    }

    public void trackActionWithLabel(Context c, String actionName, String labelName) {
        // Build and send an Event.
        getTracker(c).a(new d.a_2()
                .a("Action")
                .b(actionName)
                .c(labelName)
                .a());
    }
}
