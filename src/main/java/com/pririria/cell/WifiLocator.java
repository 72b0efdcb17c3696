/*
 * Runs Wi-Fi scanning and position estimates behind a single instance. Scan listeners register
 * with an interval, from which a shared scan period is computed. StartScanTask, ScanRepeatTask and
 * ScanResultsReceiver drive scans on the main-looper handler, and CacheMatchTask with
 * EstimateQuery turn the results into Estimates. Estimates are cached per BSSID and sent to
 * position listeners only when they change. Scanning stops once no scan or position listeners
 * remain.
 */
package com.pririria.cell;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class WifiLocator {

	private static WifiLocator instance = null;

	private WifiManager wifiManager = null;
	/**
	 * Maps each ScanListener to its requested interval in ms, where -1 asks for no periodic scans.
	 */
	HashMap scanListeners = new HashMap();
	HashSet fixListeners = new HashSet();
	volatile boolean scanning = false;
	long lastScanTime = 0;
	int scanIntervalMs = 120 * 1000;
	boolean wifiPermitted = false;
	boolean hasIntervalListeners = false;
	private Estimate lastEstimate;
	HashMap<String, Estimate> cachedEstimates = new HashMap<String, Estimate>();
	AccessPoint[] accessPoints;
	private AccessPoint firstAp;
	private String firstBssid;

	WeakReference<Context> contextRef;

	ScheduledExecutorService scheduler =
			Executors.newScheduledThreadPool(1);
	Runnable scanTask = new ScanRepeatTask(this);
	BroadcastReceiver scanReceiver = new ScanResultsReceiver(this);
	final Runnable processTask = new CacheMatchTask(this);
	final Handler handler;

	private WifiLocator(Context context) {
		// The handler always uses the main looper; Looper.prepare only gives the calling thread a
		// looper when it had none.
		if (Looper.myLooper() == null) {
			Looper.prepare();
			this.handler = new Handler(context.getMainLooper());
		} else {
			this.handler = new Handler(context.getMainLooper());
		}
		contextRef = new WeakReference(context.getApplicationContext());
		wifiPermitted = hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static WifiLocator getInstance(Context context) {
		// A new instance is made once the weakly held application context has been collected.
		if (instance == null || instance.contextRef.get() == null) {
			instance = new WifiLocator(context.getApplicationContext());
		}
		return instance;
	}

	synchronized void updateEstimate(Estimate est) {
		// Only a change in the formatted latitude, longitude and accuracy is reported, so a new
		// lookup at the same spot notifies nobody.
		if (lastEstimate == null || lastEstimate.hashCode() != est.hashCode()) {
			lastEstimate = est;
			for (PositionListener cb: (HashSet<PositionListener>) fixListeners) {
				cb.onPosition(est.latitude, est.longitude, est.accuracy);
			}
		}
	}

	private static boolean hasPermission(Context ctx, String permission) {
		int res = ctx.checkCallingOrSelfPermission(permission);
		return res == PackageManager.PERMISSION_GRANTED;
	}

	final AccessPoint[] scanAccessPoints() {
		AccessPoint[] aps = null;
		WifiInfo connected = wifiManager.getConnectionInfo();
		List<ScanResult> scanResults = wifiManager.getScanResults();

		if (scanResults != null) {
			int i = 0;
			ListIterator<ScanResult> wifiList = scanResults.listIterator();
			aps = new AccessPoint[scanResults.size()];
			AccessPoint first = null;
			while(wifiList.hasNext()) {
				ScanResult res = wifiList.next();
				AccessPoint ap = new AccessPoint();
				ap.setSsid(res.SSID);
				// BSSIDs are lower-cased so that cache keys and request BSSIDs share one form;
				// firstBssid keeps the raw value.
				ap.setBssid(res.BSSID.toLowerCase(Locale.US));
				ap.setLevel(res.level);
				if (ap.getBssid().equals(connected.getBSSID())) {
					ap.setConnected(1);
				} else {
					ap.setConnected(0);
				}
				aps[i++] = ap;
				if (first == null) {
					firstBssid = res.BSSID;
					firstAp = ap;
					first = ap;
				}
			}
		}

		// Null when the platform returned no scan result list.
		return aps;
	}

	private void updateScanInterval() {
		boolean hasInterval = false;
		Integer minInterval = Integer.MAX_VALUE;
		for (Integer i: (Collection<Integer>) scanListeners.values()) {
			// For example, intervals -1, 5000 and 30000 give a minimum of 5000, which is raised to
			// the 8000 floor; with only -1 entries and some position listeners, 120000 is used.
			if (i != -1) {
				minInterval = Math.min(minInterval, i);
				hasInterval = true;
			}
		}
		if (!hasInterval && fixListeners.size() != 0) {
			minInterval = 120 * 1000;
			hasInterval = true;
		}
		hasIntervalListeners = hasInterval;
		scanIntervalMs = minInterval < 8000 ? 8000 : minInterval;
	}

	private synchronized void postScanStart() {
		handler.post(new StartScanTask(this));
	}

	private synchronized void stopScanning() {
		if (scanning) {
			scanning = false;
			handler.removeCallbacks(scanTask);
			Context ctx = contextRef.get();
			if (ctx == null) {
				// With the context gone the receiver cannot be unregistered, so the instance is
				// cleared for getInstance to replace.
				instance = null;
			} else {
				ctx.unregisterReceiver(scanReceiver);
			}
		}
	}

	public void requestScan() {
		if (wifiPermitted) {
			wifiManager.startScan();
		}
	}


	public synchronized void removeScanListener(ScanListener listener) {
		scanListeners.remove(listener);
		updateScanInterval();
		if (scanListeners.size() == 0 && fixListeners.size() == 0) {
			stopScanning();
		}
	}

	public synchronized void addScanListener(final ScanListener listener, int interval) {
		// Re-adding a listener replaces its interval; the posted StartScanTask returns at once
		// when scanning is already on.
		scanListeners.put(listener, interval);
		updateScanInterval();
		postScanStart();
	}

	class Estimate {
		int latitude, longitude, accuracy;
		long timestamp;

		boolean isExpired() {
			// Estimates expire after 45 minutes, which is 2,700,000 ms.
			return System.currentTimeMillis() - timestamp > 45 * 60 * 1000;
		}

		@Override
		public int hashCode() {
			return String.format(Locale.US, "%d,%d,%d", latitude, longitude, accuracy).hashCode();
		}
	}
}
