/*
 * Requests a Wi-Fi scan and, while scanning, reposts itself after scanIntervalMs; removing pending
 * copies first keeps a single repeat scheduled.
 */
package com.pririria.cell;

class ScanRepeatTask implements Runnable {

    final WifiLocator owner;

    ScanRepeatTask(WifiLocator locator) {
        this.owner = locator;
    }

    public void run() {
        owner.requestScan();
        if (owner.scanning) {
            owner.handler.removeCallbacks(owner.scanTask);
            owner.handler.postDelayed(owner.scanTask, owner.scanIntervalMs);
        }
    }
}
