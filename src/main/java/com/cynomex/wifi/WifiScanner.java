/*
 * Wraps the system wifi manager as a lazily created singleton that requests scans and turns their
 * results into AccessPoint arrays. startScan asks for a scan, but only with change-wifi-state
 * permission and at most once per 8 seconds. When the scan-results broadcast arrives, the receiver
 * rebuilds the array, stamps the time and hands it to each listener, and it schedules scanRunnable
 * again if scanning is started, enabled and permitted. buildAccessPoints also records the first
 * result, which the two getters return.
 */
package com.cynomex.wifi;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Provides access to the device's wifi radio. Provides listener mechanism for updates.
 */
public final class WifiScanner {
	private final Context context;
	private final HashMap<ScanListener, Integer> listeners = new HashMap<ScanListener, Integer>();
	private WifiManager wifiManager = null;
	private volatile boolean started = false;
	private long lastScanTime = 0;
	/**
	 * 2 * 60 * 1000 = 120000 ms, so repeated scans are two minutes apart.
	 */
	private int scanIntervalMs = 2 * 60 * 1000;
	private AccessPoint[] accessPoints;
	private static WifiScanner instance;
	private final Handler handler = new Handler();
	private String firstBssid;
	private AccessPoint firstAccessPoint;
	private boolean canChangeWifiState = false;
	private boolean scanEnabled = false;

	private final Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			startScan();
			if (!started)
				return;

			// Removing pending copies first keeps at most one scanRunnable queued, so the repeat
			// never doubles up.
			handler.removeCallbacks(scanRunnable);
			handler.postDelayed(scanRunnable, scanIntervalMs);
		}
	};

	private WifiScanner(Context context) {
		this.context = context;
		canChangeWifiState = hasChangeWifiStatePermission(this.context);
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
	}

	public static WifiScanner getInstance(Context context) {
		if (instance == null)
			instance = new WifiScanner(context.getApplicationContext());
		return instance;
	}

	private static boolean hasChangeWifiStatePermission(Context context) {
		int hasPerm = context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_WIFI_STATE);
		return (hasPerm == PackageManager.PERMISSION_GRANTED);
	}

	private static boolean hasCoarseLocationPermission(Context context) {
		int hasPerm = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		return (hasPerm == PackageManager.PERMISSION_GRANTED);
	}

	private final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

				// All three flags must be true for the receiver to keep the scan cycle going.
				if (started && canChangeWifiState && scanEnabled) {
					//Start another scan
					handler.removeCallbacks(scanRunnable);
					handler.postDelayed(scanRunnable, scanIntervalMs);
				}

				accessPoints = buildAccessPoints();
				lastScanTime = System.currentTimeMillis();
				for (ScanListener listener : listeners.keySet()) {
					listener.onScanResults(accessPoints);
				}
			}
		}
	};

	/**
	 * Returns null without coarse location permission or when the system has no results; otherwise
	 * it returns one entry per result, in list order. An empty list gives an empty array and
	 * leaves the earlier first-result fields as they were.
	 */
	private AccessPoint[] buildAccessPoints() {
		if (hasCoarseLocationPermission(context)) {
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();

			List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults == null)
				return null;

			ListIterator<ScanResult> iter = scanResults.listIterator();
			AccessPoint[] accessPoints = new AccessPoint[scanResults.size()];
			int i = 0;
			boolean hasFirst = false;
			while (iter.hasNext()) {
				ScanResult scanResult = iter.next();
				AccessPoint ap = new AccessPoint();
				ap.setSsid(scanResult.SSID);
				// The BSSID is lowercased before it is compared with the connection BSSID, while
				// firstBssid keeps the raw case.
				ap.setBssid(scanResult.BSSID.toLowerCase());
				ap.setLevel(scanResult.level);
				// 1 marks the access point the device is currently connected to
				if (ap.getBssid().equals(connectionInfo.getBSSID())) {
					ap.setConnectionState(1);
				} else {
					ap.setConnectionState(0);
				}
				accessPoints[i++] = ap;
				if (!hasFirst) {
					hasFirst = true;
					firstBssid = scanResult.BSSID;
					firstAccessPoint = ap;
				}
			}
			return accessPoints;
		}
		else {
			return null;
		}
	}

	public String getFirstBssid() {
		// When scanning is not started, the method rebuilds from the system's cached results. The
		// scan request may be throttled, so the value can come from an earlier scan.
		if (!started) {
			startScan();
			buildAccessPoints();
		}
		return firstBssid;
	}

	public AccessPoint getFirstAccessPoint() {
		if (!started) {
			startScan();
			buildAccessPoints();
		}
		return firstAccessPoint;
	}

	private long lastStartScanTime = 0;

	public void startScan() {
		if (canChangeWifiState) {
			//Throttle scan requests to at most one every 8 seconds
			long timeSinceLastStartScan = System.currentTimeMillis() - lastStartScanTime;
			// lastStartScanTime starts at 0, so the first call always passes. A call 5000 ms after
			// a request is skipped, and one 9000 ms after it proceeds and resets the time.
			if (timeSinceLastStartScan > 8000) {
				lastStartScanTime = System.currentTimeMillis();
				wifiManager.startScan();
			}
		}
	}
}
