/*
 * Builds a location estimate from Wi-Fi scans. Each scanned access point is looked up by BSSID in
 * wifiCells, and fresh, in-range entries become samples in a LocationSampleCache; a throttled
 * handler task then computes an estimate and passes it to registered listeners. A missing or stale
 * entry starts a network query on a single-thread executor, and pendingLookups keeps a second
 * query for the same BSSID from being sent while one is recorded. Adding a listener starts
 * resolver and scan listening plus a 15-minute purge of old entries, and removing the last one
 * stops them. Listener deliveries are limited to one per 10 seconds, with later changes deferred.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;
import com.pririria.cell.AccessPoint;
import com.pririria.cell.CellData;
import com.pririria.cell.GeoPoint2;
import com.pririria.cell.ScanListener;
import com.pririria.cell.WifiLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class LocationProvider implements ScanListener, Runnable {
    private Context context;
    private WifiLocator wifiScanner;
    private LocationResolver locationSensor;
    private CachedLocation lastLocation = null;
    private long lastUpdate = 0;
    private int retryCount = 0;
    /**
     * Maps a BSSID to its LocationResult; entries older than 30 minutes count as stale and are
     * dropped by purgeExpired.
     */
    final HashMap wifiCells = new HashMap();
    /**
     * BSSIDs with a query recorded, so repeated scans of the same access point do not send another
     * request while an entry is present.
     */
    final HashMap pendingLookups = new HashMap();
    private volatile boolean started = false;
    private final List listeners = new ArrayList();
    /**
     * Single thread that runs LocationQueryRequest jobs away from the caller's thread.
     */
    private final ScheduledExecutorService scanExecutor = Executors.newScheduledThreadPool(1);
    /**
     * Operator codes of the current cell, read in start and sent with each query; -1 until a cell
     * is known.
     */
    private int cellMcc = -1;
    private int cellMnc = -1;
    /**
     * The no-argument Handler binds to the looper of the constructing thread, so throttled and
     * deferred updates run there.
     */
    private Handler handler = new Handler();
    LocationSampleCache sampleCache = new LocationSampleCache();
    /**
     * Time of the last estimate run; set here by scheduleUpdate and also by LocationUpdateTask.
     */
    long lastPostTime = 0L;
    private final LocationCallback listener = new LocationListenerAdapter(this);
    private final Runnable throttledRunnable = new LocationUpdateTask(this);
    /**
     * Newest location held back by the 10-second limit, left for delayedRunnable to deliver.
     */
    CachedLocation pendingLocation = null;
    private Runnable delayedRunnable = new RefreshTask(this);
    private ScheduledExecutorService refreshExecutor;

    public LocationProvider(Context ctx) {
        this.context = ctx;
        this.wifiScanner = WifiLocator.getInstance(ctx);
        this.locationSensor = LocationResolver.getInstance(this.context);
    }

    /**
     * Returns a location only when the BSSID's entry is valid and the given signal level is inside
     * the entry's range; otherwise null. If building the location throws, the entry's fields are
     * logged and null is returned as well.
     */
    final CachedLocation getLocation(String bssid, int level) {
        LocationResult entry = (LocationResult) this.wifiCells.get(bssid);
        if (entry == null) {
            return null;
        }
        if (entry.isValid()) {
            if (!entry.isInRange(level)) {
                return null;
            }
            try {
                return new CachedLocation(entry.latitude, entry.longitude,
                        entry.accuracy, 0, entry.getRadius());
            } catch (Exception ex) {
                Log.e("err", String.format("mac:%s, loc:%f, %f, acc:%d, clu:%d",
                        entry.queryId, entry.latitude, entry.longitude,
                        entry.accuracy, entry.mode));
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * When offline no query is sent. If no network is even available, processScans(null) still
     * schedules an estimate from the samples already cached.
     */
    private synchronized void requestCellLookup(AccessPoint ap) {
        if (!this.isConnected()) {
            if (!this.isAvailable()) {
                this.processScans(null);
            }
            return;
        }
        // The BSSID is recorded before scheduling, so the request runs at once on scanExecutor
        // only for the first sighting and reports to a QueryResultHandler.
        if (this.pendingLookups.get(ap.getBssid()) == null) {
            this.pendingLookups.put(ap.getBssid(), ap);
            LocationQueryRequest request = new LocationQueryRequest(this.context,
                    new QueryResultHandler(this, ap), ap.getBssid(),
                    ap.getLevel(), this.cellMcc, this.cellMnc);
            this.scanExecutor.schedule(request, 0, TimeUnit.SECONDS);
        }
    }

    /**
     * Keeps only the newest deferred location: any earlier deferred post is cancelled and the
     * 10-second timer restarts from now.
     */
    private synchronized void scheduleDelayedUpdate(CachedLocation result) {
        this.pendingLocation = result;
        this.handler.removeCallbacks(this.delayedRunnable);
        this.handler.postDelayed(this.delayedRunnable, 10000L);
    }

    /**
     * Static bridge that lets helper tasks reach the private updateLocation.
     */
    static void postLocation(LocationProvider provider, CachedLocation location) {
        provider.updateLocation(location);
    }

    /**
     * Static bridge that lets callers reach the private processScans.
     */
    static void deliverScans(LocationProvider provider, AccessPoint[] scans) {
        provider.processScans(scans);
    }

    /**
     * Acts only when the new value differs from the last one, including a change to or from null.
     * Within 10 seconds of the last delivery the value is deferred; for example, a change 4 s
     * after one waits 10 s from now. Otherwise any deferred post is cancelled, the value and time
     * are stored, and each listener is told.
     */
    private synchronized void updateLocation(CachedLocation newLocation) {
        if (newLocation != null && !newLocation.equals(this.lastLocation)
                || this.lastLocation != null && !this.lastLocation.equals(newLocation)) {
            if (System.currentTimeMillis() - this.lastUpdate < 10000L) {
                this.scheduleDelayedUpdate(newLocation);
            } else {
                this.handler.removeCallbacks(this.delayedRunnable);
                if (newLocation == null) {
                    this.retryCount = 0;
                }
                this.lastLocation = newLocation;
                this.lastUpdate = System.currentTimeMillis();
                // A copy, so a listener may remove itself while it is told.
                Iterator it = new ArrayList(this.listeners).iterator();
                while (it.hasNext()) {
                    LocationCallback cb = (LocationCallback) it.next();
                    cb.onLocation(newLocation);
                }
            }
        }
    }

    /**
     * Adds a sample for each access point whose entry is fresh and in range, then always schedules
     * an estimate, even for a null or empty scan list.
     */
    private synchronized void processScans(AccessPoint[] scans) {
        if (scans != null) {
            for (int i = 0; i < scans.length; i++) {
                if (this.isCellFresh(scans[i])) {
                    CachedLocation loc = this.getLocation(scans[i].getBssid(), scans[i].getLevel());
                    if (loc != null) {
                        this.sampleCache.addSample(loc);
                    }
                }
            }
        }
        this.scheduleUpdate();
    }

    /**
     * True only for a valid entry younger than 30 minutes. An invalid entry returns false without
     * a new query, and so does a stale entry with a lookup recorded. A missing entry, or a stale
     * one with no recorded lookup, starts a query and returns false, so its sample waits for a
     * later scan.
     */
    private boolean isCellFresh(AccessPoint ap) {
        LocationResult entry = (LocationResult) this.wifiCells.get(ap.getBssid());
        if (entry != null) {
            if (!entry.isValid()) {
                return false;
            }
            if (System.currentTimeMillis() - entry.time <= 30L * 60000L) {
                return true;
            }
            if (this.pendingLookups.get(ap.getBssid()) != null) {
                return false;
            }
        }
        this.requestCellLookup(ap);
        return false;
    }

    final boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    /**
     * Does nothing while started. Otherwise it listens to the resolver, subscribes to scans
     * passing 30000, computes from cached samples, records the current cell's codes and requests a
     * scan.
     */
    private synchronized void start() {
        if (!this.started) {
            this.locationSensor.addListener(this.listener);
            this.started = true;
            this.wifiScanner.addScanListener(this, 30000);
            this.processScans(null);
            // A new executor is needed on every start because stop shuts the previous one down.
            this.refreshExecutor = Executors.newScheduledThreadPool(1);
            this.refreshExecutor.scheduleAtFixedRate(this, 15L * 60000L,
                    15L * 60000L, TimeUnit.MILLISECONDS);
            CellData cell = this.locationSensor.getProvider().getCurrentCell();
            if (cell != null) {
                this.cellMcc = cell.getMcc();
                this.cellMnc = cell.getMnc();
            }
            this.requestScan();
        }
    }

    /**
     * Undoes start: detaches from the resolver and the scanner and shuts down the purge executor.
     */
    private synchronized void stop() {
        if (this.started) {
            this.locationSensor.removeListener(this.listener);
            this.started = false;
            this.wifiScanner.removeScanListener(this);
            this.refreshExecutor.shutdown();
        }
    }

    /**
     * Runs on the purge executor's thread and is synchronized on the provider, like the methods
     * that read wifiCells.
     */
    private synchronized void purgeExpired() {
        Iterator it = this.wifiCells.values().iterator();
        long now = System.currentTimeMillis();
        while (it.hasNext()) {
            LocationResult entry = (LocationResult) it.next();
            if (now - entry.time > 30L * 60000L) {
                it.remove();
            }
        }
    }

    /**
     * Needs an active network that is both available and connected, while isAvailable accepts one
     * that is only available.
     */
    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isAvailable() || !info.isConnected()) {
            return false;
        }
        return true;
    }

    private boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Coalesces requests. A pending run is cancelled, then the task is posted at once if more than
     * 15 ms passed since the last post, else after 500 ms. For example, with calls 5 ms apart, the
     * second cancels the first if it has not run yet and leaves one run 500 ms later.
     */
    final void scheduleUpdate() {
        synchronized (this.throttledRunnable) {
            this.handler.removeCallbacks(this.throttledRunnable);
            if (System.currentTimeMillis() - this.lastPostTime > 15L) {
                this.handler.post(this.throttledRunnable);
                this.lastPostTime = System.currentTimeMillis();
            } else {
                this.handler.postDelayed(this.throttledRunnable, 500L);
            }
        }
    }

    public void requestScan() {
        this.wifiScanner.requestScan();
    }

    /**
     * Every add calls start, which has no effect after the first.
     */
    public void addListener(LocationCallback l) {
        this.listeners.add(l);
        this.start();
    }

    @Override
    public void onScan(AccessPoint[] aps) {
        this.processScans(aps);
    }

    public GeoPoint2 getCurrentLocation() {
        return this.lastLocation;
    }

    /**
     * When the list ends up empty, scanning and resolver callbacks stop; this also happens when
     * the removed listener was not present.
     */
    public void removeListener(LocationCallback l) {
        this.listeners.remove(l);
        if (this.listeners.size() == 0) {
            this.stop();
        }
    }

    /**
     * Scheduled every 15 minutes by start to drop stale cache entries.
     */
    @Override
    public void run() {
        this.purgeExpired();
    }
}
