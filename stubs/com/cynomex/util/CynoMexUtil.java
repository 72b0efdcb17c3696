/*
 * Stand-in for the CynoMex ad SDK's util.CynoMexUtil (com.cynomex.util.CynoMexUtil): the ad server's
 * address, the mark of links to open outside the ad, the SDK's button images, and the helpers the
 * ad request uses. The images are plain placeholders: a solid circle, lighter when pressed.
 */
package com.cynomex.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;

import com.cynomex.CynoMexTargeting;
import com.cynomex.net.HttpFetcher;

public class CynoMexUtil {
    public static String AD_URL = "http://ad.cynomex.example/dev_html5/ad";
    public static String EXTERNAL_URL_MARK = "cmx_external=1";

    public static Drawable getAssetsDrawable(Context context, String name) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(name.endsWith("_click") ? 0xFF9E9E9E : 0xFF424242);
        return drawable;
    }

    public static int convertToScreenPixels(int dp, float density) {
        return (int) (dp * density + 0.5f);
    }

    /** The screen size in pixels, "WIDTHxHEIGHT". */
    public static String getScreen(Activity activity, int kind) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static void setRequestParameters(Activity activity, HttpFetcher fetcher, String adKey, String screen,
                                            String className, CynoMexTargeting targeting) {
        fetcher.addParameter("key", adKey);
        fetcher.addParameter("scr", screen);
        fetcher.addParameter("cls", className);
    }
}
