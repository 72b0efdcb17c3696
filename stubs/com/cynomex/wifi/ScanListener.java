/*
 * Stand-in for the CynoMex ad SDK's wifi.ScanListener (com.cynomex.wifi.ScanListener), told the
 * access points of each Wi-Fi scan.
 */
package com.cynomex.wifi;

public interface ScanListener {
    void onScanResults(AccessPoint[] accessPoints);
}
