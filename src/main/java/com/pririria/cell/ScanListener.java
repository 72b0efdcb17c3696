/*
 * Receives the access points of each completed Wi-Fi scan from ScanResultsReceiver.
 */
package com.pririria.cell;

public interface ScanListener {
    public void onScan(AccessPoint[] aps);
}
