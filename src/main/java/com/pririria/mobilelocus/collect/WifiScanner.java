/*
 * Records Wi-Fi access points under the "i" tag. It starts no scans itself; while started, it
 * registers a ScanResultsReceiver that adds records whenever the system broadcasts new scan
 * results.
 */
package com.pririria.mobilelocus.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiScanner extends CollectorBase {
	final WifiManager wifiManager;
	final BroadcastReceiver scanResultsReceiver;

	WifiScanner(Context context) {
		super(context, "i", 60000);
		scanResultsReceiver = new ScanResultsReceiver(this);
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	@Override
	void start() {
		// The receiver reads wifiManager only in onReceive, so it can be created before that field
		// is assigned.
		context.registerReceiver(scanResultsReceiver,
				new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}
	
	@Override
	void stop() {
		// This must follow a start call, because unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		context.unregisterReceiver(scanResultsReceiver);
	}
}
