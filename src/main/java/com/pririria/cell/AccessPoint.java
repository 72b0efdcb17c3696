/*
 * Holds one Wi-Fi scan result and gives access points an order: the connected one sorts first, and
 * the rest sort by rising absolute signal level.
 */
package com.pririria.cell;

public class AccessPoint implements Comparable {
	private String ssid;
	private int level = 0;
	private String bssid;
	private int connected;

	/**
	 * For levels -40 and -70 the result is 40 - 70 = -30, so the -40 point sorts ahead of the
	 * weaker one.
	 */
	public int rank(AccessPoint that) {
		if (this.connected == 1)
			return -100000;
		else if (that.connected == 1)
			return 100000;
		return Math.abs(level) - Math.abs(that.level);
	}
    public String getBssid() {
    	return bssid;
    }

	@Override
	public int compareTo(Object another) {
		return rank((AccessPoint) another);
	}

	public void setConnected(int connected) {
		this.connected = connected;
	}
	public void setSsid(String ssid) {
		this.ssid = ssid;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
}
