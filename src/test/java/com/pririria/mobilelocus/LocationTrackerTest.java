package com.pririria.mobilelocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.os.Looper;

import com.pririria.cell.GeoPoint2;

import localserver.LocalServer;
import localserver.LocationBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationTrackerTest {
    private LocalServer server;
    private final LocationBackend backend = new LocationBackend();
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start();
        server.register(backend, LocationBackend.HOSTS);
        app = RuntimeEnvironment.getApplication();
        // Resets the singleton so each test gets a new tracker and a new key check.
        LocationTracker.instance = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The tracker asks the key server first; its refusal (-105) keeps every lookup off. */
    @Test
    public void refusedKeyKeepsLocationOff() throws Exception {
        final List<GeoPoint2> fixes = Collections.synchronizedList(new ArrayList<GeoPoint2>());
        LocationTracker tracker = LocationTracker.getInstance(app);
        tracker.addUpdateListener(fixes::add);
        // The key check runs off the main thread; wait up to 10 s (500 × 20 ms) for its log line,
        // then drain the main looper.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("MoblieLocus").isEmpty(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Only the key query is made; no cell or Wi-Fi lookup follows the refusal.
        assertEquals(Collections.singletonList("/query/k"), backend.asked);
        assertFalse(tracker.keyChecked.get());
        assertTrue(fixes.isEmpty());
        // Nothing is written to the pririria_v preferences after a refusal.
        assertTrue(app.getSharedPreferences("pririria_v", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /** A GPS fix wins over a network fix, which wins over the provider's estimate. */
    @Test
    public void picksGpsThenNetworkThenEstimate() {
        LocationTracker tracker = LocationTracker.getInstance(app);
        CachedLocation estimate = new CachedLocation(25.04, 121.51, 300, 0, 2);
        // With no GPS or network fix, the provider's estimate itself is returned, the same object.
        LocationProvider.postLocation(tracker.resolver, estimate);
        assertSame(estimate, tracker.pickLocation());

        tracker.onLocationChanged(location(25.03, 121.56));
        assertEquals(25.03, tracker.pickLocation().getLatitude(), 1e-9);
        // A network fix comes back with quality 8.
        assertEquals(8, tracker.pickLocation().getQuality());

        tracker.cellTracker = new com.pririria.cell.LocationTracker(app);
        tracker.cellTracker.onLocationChanged(location(25.02, 121.55));
        // The GPS tracker's fix is passed over until it reports a first fix.
        assertEquals(25.03, tracker.pickLocation().getLatitude(), 1e-9);
        tracker.cellTracker.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        assertEquals(25.02, tracker.pickLocation().getLatitude(), 1e-9);
    }

    /** One-shot callbacks that remove themselves on the fix, of the GPS and of the location tracker, all get it. */
    @Test
    public void oneShotCallbacksAllGetTheFix() {
        final com.pririria.cell.LocationTracker gps = new com.pririria.cell.LocationTracker(app);
        final List<GeoPoint2> fixes = new ArrayList<GeoPoint2>();
        for (int i = 0; i < 3; i++) {
            // Each callback removes itself while being told; all three must still hear the fix, so
            // removal during delivery must not skip a callback or break the loop.
            gps.addCallback(new LocationCallback() {
                @Override
                public void onLocation(GeoPoint2 fix) {
                    fixes.add(fix);
                    gps.removeCallback(this);
                }
            });
        }
        gps.onLocationChanged(location(25.03, 121.56));
        assertEquals(3, fixes.size());

        final LocationTracker tracker = LocationTracker.getInstance(app);
        for (int i = 0; i < 3; i++) {
            tracker.addUpdateListener(new LocationCallback() {
                @Override
                public void onLocation(GeoPoint2 fix) {
                    fixes.add(fix);
                    tracker.removeListener(this);
                }
            });
        }
        tracker.onLocationChanged(location(25.02, 121.55));
        assertEquals(6, fixes.size());
    }

    private static Location location(double latitude, double longitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(30);
        return location;
    }
}
