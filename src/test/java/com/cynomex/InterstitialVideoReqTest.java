package com.cynomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pririria.app.ZeroCard.MembershipCard.Cards;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterstitialVideoReqTest {
    private LocalServer server;
    private final List<String> events = new ArrayList<String>();
    private InterstitialVideoReq ad;
    private Activity activity;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new InterstitialVideoReq(activity, "KEY", new VideoAdListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onNofill() {
                events.add("nofill");
            }

            @Override
            public void onClose() {
                events.add("close");
            }
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The full-screen video ad's page is loaded, the ad shown; its close button ends the page's video and the ad. */
    @Test
    public void videoAdIsShownThenClosed() throws Exception {
        ad.load();
        WebView page = (WebView) field(field(ad, "ad"), "webView");
        Cards.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().historyUrl.endsWith("/dev_html5/ad?vdo=1&fs=1&key=KEY&scr="
                + screen.widthPixels + "x" + screen.heightPixels + "&cls=" + activity.getLocalClassName()));
        // Robolectric's WebView renders nothing: the test reports the page loaded, as the engine does
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ad.show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ((ViewGroup) page.getParent()).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, close]", events.toString());
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("function end_ad()"));
        assertEquals("javascript:if(typeof(end_ad)=='function') end_ad()", shadowOf(page).getLastLoadedUrl());
    }

    /** A tapped https link in the ad opens outside it, as an http link does, and is no failed ad. */
    @Test
    public void httpsLinkOpensOutside() throws Exception {
        WebView page = (WebView) field(field(ad, "ad"), "webView");
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://shop.example/sale"));
        assertEquals("https://shop.example/sale", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(events.isEmpty());
    }

    /** An ad server with no ad means no fill. */
    @Test
    public void noAdIsNoFill() throws Exception {
        server.register(request -> new LocalServer.Response(404, "text/plain", "no ad".getBytes(StandardCharsets.UTF_8)), "ad.cynomex.example");
        ad.load();
        Cards.until(() -> !events.isEmpty());
        assertEquals("[nofill]", events.toString());
    }
}
