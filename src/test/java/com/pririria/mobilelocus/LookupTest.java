package com.pririria.mobilelocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.pririria.cell.AccessPoint;
import com.pririria.cell.CellData;
import com.pririria.cell.CellMonitor;
import com.pririria.cell.EstimateListener;
import com.pririria.cell.GeoPoint2;
import com.pririria.cell.ScanListener;
import com.pririria.cell.WifiLocator;

import localserver.LocalServer;
import localserver.LocationBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The cell (query/c) and Wi-Fi (query/w) lookups against the local location server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LookupTest {
    private LocalServer server;
    private final LocationBackend backend = new LocationBackend();
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        server.register(backend, LocationBackend.HOSTS);
        app = RuntimeEnvironment.getApplication();
        // Clears the resolver singleton so no cached cells carry over between tests.
        clear(LocationResolver.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static CellData cell(int cid) {
        CellData cell = new CellData();
        cell.setMcc(466);
        cell.setMnc(92);
        cell.setLac(4660);
        cell.setCid(cid);
        cell.setRssi(-80);
        return cell;
    }

    private int asked(String path) {
        synchronized (backend) {
            // backend.asked is filled from server threads, so it is read under the backend's lock.
            return Collections.frequency(backend.asked, path);
        }
    }

    private void awaitAsked(String path, int count) throws InterruptedException {
        // Waits up to 10 s for the count, then 100 ms more so any extra request would also arrive.
        for (int i = 0; i < 500 && asked(path) < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }

    /** A known cell gives its position; an unknown one gives none, is not cached, and is asked again. */
    @Test
    public void cellLookup() throws Exception {
        LocationResolver resolver = LocationResolver.getInstance(app);
        final BlockingQueue<GeoPoint2> fixes = new LinkedBlockingQueue<GeoPoint2>();
        resolver.addListener(fixes::add);

        // Cell 1 is unknown; its lookup is awaited before the known cell is asked.
        resolver.maybeQuery(cell(1));
        awaitAsked("/query/c", 1);
        resolver.maybeQuery(cell(43981));
        // Only the known cell 43981 yields a fix, with quality 32 and source 800.
        GeoPoint2 fix = fixes.poll(10, TimeUnit.SECONDS);
        assertEquals(25.033964, fix.getLatitude(), 1e-9);
        assertEquals(121.564472, fix.getLongitude(), 1e-9);
        assertEquals(32, fix.getQuality());
        assertEquals(800, fix.getSource());

        // The unknown cell was not cached, so asking again sends a third /query/c.
        resolver.maybeQuery(cell(1));
        awaitAsked("/query/c", 3);
        assertEquals(3, asked("/query/c"));
        // Neither lookup of the unknown cell gives a fix.
        assertTrue(fixes.isEmpty());
    }

    /** Two copies of one cell are one entry of a hash set. */
    @Test
    public void copiesOfACellHashAlike() {
        // Equal fields must give equal hash codes and equals, or the set would hold two.
        assertEquals(1, new HashSet<CellData>(Arrays.asList(cell(1), cell(1))).size());
    }

    /**
     * A GSM signal of unknown strength (ASU 99) on the cell location path counts as -110 dBm; it
     * reaches each of three listeners that remove themselves when told.
     */
    @Test
    public void unknownGsmSignalIsTheFloor() throws Exception {
        // Samsung devices take the cell location path.
        ShadowBuild.setManufacturer("samsung");
        // Cleared after the manufacturer is set, so the new monitor takes the cell location path.
        clear(CellMonitor.class);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Operator 46692 and LAC 4660 match the cell() helper.
        shadowOf(telephony).setNetworkOperator("46692");
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(4660, 43981);
        shadowOf(telephony).setCellLocation(location);
        final List<Integer> estimates = new ArrayList<Integer>();
        final CellMonitor monitor = CellMonitor.getInstance(app);
        for (int i = 0; i < 3; i++) {
            monitor.addListener(new EstimateListener() {
                @Override
                public void onEstimate(CellData cell) {
                    estimates.add(cell.getRssi());
                    // Each listener removes itself while being told; all three must still be told.
                    monitor.removeListener(this);
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Told straight, as Robolectric's telephony cannot drop listeners while it tells them.
        Field signal = CellMonitor.class.getDeclaredField("signalStrengthListener");
        signal.setAccessible(true);
        ((PhoneStateListener) signal.get(monitor)).onSignalStrengthsChanged(new SignalStrength());
        assertEquals("[-110, -110, -110]", estimates.toString());
    }

    private static void clear(Class<?> singleton) throws Exception {
        Field instance = singleton.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The Wi-Fi locator first asked for on a worker thread without a looper comes back. */
    @Test
    public void wifiLocatorOnWorkerThread() throws Exception {
        clear(WifiLocator.class);
        // getInstance on a thread with no Looper must return rather than block; the join waits at
        // most 5 s.
        Thread worker = new Thread(() -> WifiLocator.getInstance(app));
        worker.setDaemon(true);
        worker.start();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    /** Scan and location listeners that remove themselves when told all get told. */
    @Test
    public void oneShotListenersAllGetTold() throws Exception {
        clear(WifiLocator.class);
        final WifiLocator locator = WifiLocator.getInstance(app);
        final List<AccessPoint[]> scans = new ArrayList<AccessPoint[]>();
        for (int i = 0; i < 2; i++) {
            locator.addScanListener(new ScanListener() {
                @Override
                public void onScan(AccessPoint[] aps) {
                    scans.add(aps);
                    locator.removeScanListener(this);
                }
            }, -1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // One scan-results broadcast tells each scan listener once.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, scans.size());

        final LocationProvider provider = new LocationProvider(app);
        final List<GeoPoint2> fixes = new ArrayList<GeoPoint2>();
        for (int i = 0; i < 3; i++) {
            provider.addListener(new LocationCallback() {
                @Override
                public void onLocation(GeoPoint2 fix) {
                    fixes.add(fix);
                    provider.removeListener(this);
                }
            });
        }
        LocationProvider.postLocation(provider, new CachedLocation(25.04, 121.51, 300, 0, 2));
        assertEquals(3, fixes.size());
    }

    private static AccessPoint ap(String bssid, int level) {
        AccessPoint ap = new AccessPoint();
        ap.setBssid(bssid);
        ap.setLevel(level);
        return ap;
    }

    /**
     * A known access point gives a position, an unknown one is remembered as unknown, and one
     * whose lookup failed is released to be asked again.
     */
    @Test
    public void wifiLookup() throws Exception {
        LocationProvider provider = new LocationProvider(app);
        // One known and one unknown access point; each is looked up once.
        provider.onScan(new AccessPoint[] {ap("00:11:22:33:44:55", -50), ap("00:00:00:00:00:01", -60)});
        awaitAsked("/query/w", 2);
        // Lookup results are applied on the main looper; one second of its time runs them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(25.033612, provider.getCurrentLocation().getLatitude(), 1e-9);
        // A Wi-Fi fix has quality 512.
        assertEquals(512, provider.getLocation("00:11:22:33:44:55", -50).getQuality());
        // The unknown point gives no location but is remembered as unknown.
        assertNull(provider.getLocation("00:00:00:00:00:01", -60));

        provider.onScan(new AccessPoint[] {ap("00:11:22:33:44:55", -50), ap("00:00:00:00:00:01", -60)});
        Thread.sleep(300);
        // The second scan asks nothing new: known and unknown answers are both remembered.
        assertEquals(2, asked("/query/w"));

        server.stop();
        // The server is stopped but the setting still points at its URL, so the next lookup fails.
        System.setProperty(LocalServer.SETTING, server.url);
        provider.onScan(new AccessPoint[] {ap("66:77:88:99:aa:bb", -50)});
        // Waits up to 10 s for the failed lookup to leave pendingLookups.
        for (int i = 0; i < 500 && !provider.pendingLookups.isEmpty(); i++) {
            Thread.sleep(20);
        }
        // A failed lookup is neither cached nor left pending, so a later scan can ask again.
        assertFalse(provider.wifiCells.containsKey("66:77:88:99:aa:bb"));
        assertTrue(provider.pendingLookups.isEmpty());
    }
}
