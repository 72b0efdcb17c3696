package com.cynomex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InterstitialVideoReqTest {
    private LocalServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** J39: the video ad is asked for as a full-screen video; an ad server with no ad means no fill. */
    @Test
    public void asksForVideoAdAndReportsNoFill() throws Exception {
        server = LocalServer.start();
        final List<String> asked = new ArrayList<String>();
        server.register(request -> {
            asked.add(request.path + "?vdo=" + request.get("vdo") + "&fs=" + request.get("fs"));
            return new LocalServer.Response(404, "text/plain", "no ad".getBytes(StandardCharsets.UTF_8));
        }, "ad.cynomex.example");
        final List<String> events = new ArrayList<String>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialVideoReq ad = new InterstitialVideoReq(activity, "KEY", new VideoAdListener() {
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
        ad.load();
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[/dev_html5/ad?vdo=1&fs=1]", asked.toString());
        assertEquals("[nofill]", events.toString());
    }
}
