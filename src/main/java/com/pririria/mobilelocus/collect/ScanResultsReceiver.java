/*
 * Handles each Wi-Fi scan-results broadcast by reading the scanner's WifiManager and adding one
 * record per access point. The record is keyed by the lowercase BSSID and holds the SSID, the
 * signal level and a flag marking the currently connected network.
 */
package com.pririria.mobilelocus.collect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class ScanResultsReceiver extends BroadcastReceiver {
	
	final WifiScanner scanner;
	
	ScanResultsReceiver(WifiScanner scanner) {
		this.scanner = scanner;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final WifiInfo connectionInfo = scanner.wifiManager.getConnectionInfo();
		// The connected BSSID, compared with each result to set the "t" flag.
		String connectedBssid = connectionInfo == null ? null : connectionInfo
				.getBSSID();
		// Both BSSIDs are lowercased with Locale.US, so the comparison ignores case without
		// depending on the device locale.
		if (connectedBssid != null)
			connectedBssid = connectedBssid.toLowerCase(Locale.US);
		final List<ScanResult> scanResults = scanner.wifiManager.getScanResults();
		if (scanResults != null) {
			for (final ScanResult scanResult : scanResults) {
				final JSONObject jsonRoot = new JSONObject();
				try {
					jsonRoot.put("s", scanResult.SSID);
					jsonRoot.put("r", scanResult.level);
					final String bssid = scanResult.BSSID.toLowerCase(Locale.US);
					jsonRoot.put("b", bssid);
					// When there is no connection, connectedBssid is null, equals returns false
					// and every result gets 0.
					jsonRoot.put("t", bssid.equals(connectedBssid) ? 1 : 0);
					
					// A JSONException skips only this access point; the remaining results are
					// still recorded.
					scanner.addRecord(bssid, jsonRoot);
				} catch (final JSONException e) {
				}
			}
		}		
	}
	
}
