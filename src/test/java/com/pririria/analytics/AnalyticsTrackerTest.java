package com.pririria.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTrackerTest {

    /** Screens and actions reach the tracker as screen-view and event hits. */
    @Test
    public void tracksScreensAndActions() {
        // Each hit is cut after its first '}', so anything the tracker logs after the field map
        // stays out of the comparison.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AnalyticsTracker.getInstance().trackScreen(activity, "SettingStylePage");
        AnalyticsTracker.getInstance().trackActionWithLabel(activity, "MembershipCardButton", "home");
        List<String> hits = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            hits.add(item.msg.substring(0, item.msg.indexOf('}') + 1));
        }
        // The expected text fixes the hit order and the key order within each map; an action hit
        // carries category Action and the label as &el.
        assertEquals("[hit {&t=screenview, SettingStylePage=null}, "
                + "hit {&ea=MembershipCardButton, &ec=Action, &el=home, &t=event}]", hits.toString());
    }
}
