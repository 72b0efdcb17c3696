/*
 * Starts Wi-Fi scanning once under WifiLocator's lock. It registers the result receiver and
 * requests the first scan at once. It posts the repeating scan only when some listener wants an
 * interval.
 */
package com.pririria.cell;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

class StartScanTask implements Runnable {

    final WifiLocator owner;

    StartScanTask(WifiLocator locator) {
        owner = locator;
    }

    public void run() {
        synchronized(this.owner) {
            // Also guards against the several copies posted by repeated addScanListener calls.
            if (owner.scanning)
                return;
            Context ctx = owner.contextRef.get();
            if (ctx == null)
                return;
            owner.scanning = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            ctx.registerReceiver(owner.scanReceiver, intentFilter);
            owner.requestScan();
            if (owner.hasIntervalListeners) {
                owner.handler.postDelayed(owner.scanTask, owner.scanIntervalMs);
            }
        }
    }
}
