/*
 * Stand-in for the CynoMex ad SDK's wifi.AccessPoint (com.cynomex.wifi.AccessPoint): one access
 * point of a Wi-Fi scan, as WifiScanner builds it.
 */
package com.cynomex.wifi;

public class AccessPoint {
    private String ssid;
    private String bssid;
    private int level;
    private int connectionState;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getBssid() {
        return bssid;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }
}
