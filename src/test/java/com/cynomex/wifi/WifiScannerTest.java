package com.cynomex.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiScannerTest {

    private static ScanResult result(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = "AP";
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    /** The scanner starts a scan and reports the first access point of the results. */
    @Test
    public void reportsFirstAccessPoint() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setScanResults(Arrays.asList(result("00:AA:BB:CC:DD:01", -70), result("00:AA:BB:CC:DD:02", -40)));
        WifiScanner scanner = WifiScanner.getInstance(app);
        assertEquals("00:AA:BB:CC:DD:01", scanner.getFirstBssid());
        assertEquals("00:aa:bb:cc:dd:01", scanner.getFirstAccessPoint().getBssid());
    }
}
