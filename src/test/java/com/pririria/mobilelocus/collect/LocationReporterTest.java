package com.pririria.mobilelocus.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import localserver.LocalServer;
import localserver.LocationBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.util.Collections;

/**
 * Runs under Robolectric so the test can set the Wi-Fi scan results and drive the main looper
 * through shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationReporterTest {
    private LocalServer server;
    private final LocationBackend backend = new LocationBackend();

    @Before
    public void startServer() throws Exception {
        server = LocalServer.start();
        // Requests to the backend's HOSTS are served by this in-process backend, whose collected
        // map the test checks.
        server.register(backend, LocationBackend.HOSTS);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A Wi-Fi scan seen by the collectors is stored, then uploaded to the collect server. */
    @Test
    public void collectsStoresAndUploadsScans() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScanResult result = new ScanResult();
        result.SSID = "Cafe";
        result.BSSID = "00:11:22:AA:BB:CC";
        result.level = -61;
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(result));

        LocationReporter reporter = new LocationReporter(new WeakReference(app));
        reporter.start();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Delivers the queued broadcast on the main looper. Without this, stop would come before
        // any scan is seen.
        shadowOf(Looper.getMainLooper()).idle();
        reporter.stop();
        LocationReporter.flushStored(app);
        LocationReporter.uploadPending(app);

        // The upload may finish after uploadPending returns, so wait up to 500 × 20 ms (about 10
        // s) for "stored" to be cleared.
        for (int i = 0; i < 500 && app.getSharedPreferences("pririria_c", Context.MODE_PRIVATE).contains("stored"); i++) {
            Thread.sleep(20);
        }
        assertFalse(app.getSharedPreferences("pririria_c", Context.MODE_PRIVATE).contains("stored"));
        synchronized (backend) {
            // The record is keyed by the BSSID in lower case, though the scan gave it in upper
            // case.
            JSONObject record = backend.collected.get("i").getJSONObject("00:11:22:aa:bb:cc");
            assertEquals("Cafe", record.getString("s"));
            assertEquals(-61, record.getInt("r"));
            assertEquals(0, record.getInt("t"));
        }
    }
}
