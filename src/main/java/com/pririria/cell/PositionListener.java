/*
 * Receives an estimate's latitude, longitude and accuracy as integers from
 * WifiLocator.updateEstimate.
 */
package com.pririria.cell;

public interface PositionListener {
	void onPosition(int lat, int lon, int acc);
}
