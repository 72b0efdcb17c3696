package com.pririria.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BluetoothLEMonitorTest {
    /** Flags structure (02 01 06), then company, subtype, 2, flag, version, uuid, major 300, minor 7, tx -59. */
    static final byte[] RECORD = {2, 1, 6, 0x4C, 0x02, 0x15, 0x00, 0x01, 0x02,
            0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC,
            (byte) 0xDD, (byte) 0xEE, (byte) 0xFF, 0x00, 0x01, 0x2C, 0x00, 0x07, (byte) 0xC5};

    private Application app;
    private ShadowBluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Permissions, LE support and an enabled adapter are all needed before start() will scan.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = shadowOf(((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter());
        adapter.setEnabled(true);
    }

    /** Started, the monitor scans and hands each advertisement to its listener; stopped, it scans no more. */
    @Test
    public void reportsAdvertisementsWhileRunning() throws Exception {
        BluetoothLEMonitor monitor = new BluetoothLEMonitor(app);
        final List<String> found = new ArrayList<String>();
        monitor.setListener(new BluetoothLEMonitor.ScanListener() {
            @Override
            public void onDeviceFound(String key, String dataHex, BeaconFrame frame) {
                found.add(key + " " + dataHex);
            }
        });
        assertTrue(monitor.start(false));
        // Runs the worker looper so the scan it posts is registered before a record is delivered.
        shadowOf(monitor.workerHandler.getLooper()).idle();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // Delivered through the one LE callback the monitor registered, with a signal of -59.
        adapter.getSingleLeScanCallback().onLeScan(device, -59, RECORD);
        String hex = BeaconFrame.toHex(RECORD);
        assertEquals(1, found.size());
        // The key is the record's hex, then the signal's magnitude in hex (-59 gives 3B), then the
        // address without colons; the record's hex is passed on as well.
        assertEquals(hex + "3B" + "AABBCCDDEEFF " + hex, found.get(0));

        monitor.stop();
        // Stopping must unregister the scan callback.
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
    }

    /** The cycle scans for the window, pauses for the rest of the duration, then scans again. */
    @Test
    public void scanCycle() throws Exception {
        BluetoothLEMonitor monitor = new BluetoothLEMonitor(app);
        // A 20000 ms cycle with a 5000 ms window: scan from 0 to 5000, pause until 20000, then
        // scan again.
        monitor.setScanDuration(20000, 5000);
        monitor.start(false);
        org.robolectric.shadows.ShadowLooper worker = shadowOf(monitor.workerHandler.getLooper());
        worker.idle();
        assertFalse(adapter.getLeScanCallbacks().isEmpty());
        worker.idleFor(Duration.ofMillis(5000));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        // At 19900 ms the pause still has 100 ms left; scanning resumes exactly at 20000.
        worker.idleFor(Duration.ofMillis(14900));
        assertTrue(adapter.getLeScanCallbacks().isEmpty());
        worker.idleFor(Duration.ofMillis(100));
        assertFalse(adapter.getLeScanCallbacks().isEmpty());
        monitor.stop();
    }

    /** Records too short for a beacon, or with a bad length byte, still reach the listener, unparsed. */
    @Test
    public void passesOnRecordsTooShortToParse() {
        BluetoothLEMonitor monitor = new BluetoothLEMonitor(app);
        final List<String> found = new ArrayList<String>();
        monitor.setListener(new BluetoothLEMonitor.ScanListener() {
            @Override
            public void onDeviceFound(String key, String dataHex, BeaconFrame frame) {
                found.add(dataHex);
            }
        });
        monitor.start(false);
        shadowOf(monitor.workerHandler.getLooper()).idle();
        byte[] negative = RECORD.clone();
        // 0xF0 read as a signed byte is a negative length, which parsing must survive.
        negative[0] = (byte) 0xF0;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
        // The flags structure alone, the beacon record one byte short (29 of 30), and the record
        // with the negative length.
        for (byte[] record : new byte[][] {{2, 1, 6}, Arrays.copyOf(RECORD, 29), negative}) {
            adapter.getSingleLeScanCallback().onLeScan(device, -70, record);
        }
        // Each record reaches the listener inside onLeScan, so no looper run is needed before the
        // check.
        monitor.stop();
        assertEquals(Arrays.asList("020106", BeaconFrame.toHex(Arrays.copyOf(RECORD, 29)), BeaconFrame.toHex(negative)), found);
    }
}
