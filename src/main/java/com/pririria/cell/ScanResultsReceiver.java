/*
 * Handles finished Wi-Fi scans for WifiLocator. It schedules the next periodic scan and stores the
 * fresh access points and scan time. It then hands the access points to every scan listener, and
 * queues CacheMatchTask on the scheduler when position listeners exist.
 */
package com.pririria.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class ScanResultsReceiver extends BroadcastReceiver {

    final WifiLocator owner;

    ScanResultsReceiver(WifiLocator locator) {
        super();
        this.owner = locator;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {

            // schedule another scan (if there are interval listeners registered)
            if (owner.scanning && owner.wifiPermitted && owner.hasIntervalListeners) {
                // Removing first replaces any pending scanTask, so a result that arrives early
                // does not leave two repeats queued.
                owner.handler.removeCallbacks(owner.scanTask);
                owner.handler.postDelayed(owner.scanTask, owner.scanIntervalMs);
            }

            owner.accessPoints = owner.scanAccessPoints();
            owner.lastScanTime = System.currentTimeMillis();

            // A copy, so a listener may remove itself in onScan.
            for (ScanListener listener :
                    new ArrayList<ScanListener>((Set<ScanListener>) owner.scanListeners.keySet())) {
                listener.onScan(owner.accessPoints);
            }

            if (owner.fixListeners.size() != 0) {
                // A zero delay runs the cache match at once on the scheduler's single thread, off
                // the handler thread.
                owner.scheduler.schedule(owner.processTask, 0, TimeUnit.SECONDS);
            }

        }
    }
}
