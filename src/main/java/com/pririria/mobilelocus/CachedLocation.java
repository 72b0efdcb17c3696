/*
 * Wraps a GeoPoint2 so the resolver and tracker can build one either from raw numbers or from
 * another point. It reads quality straight from the inherited field and formats the coordinates as
 * their two E6 integers.
 */
package com.pririria.mobilelocus;

import com.pririria.cell.GeoPoint2;

import java.util.Locale;

class CachedLocation extends GeoPoint2 {

	public CachedLocation(double latitude, double longitude, int accuracy, int altitude, int quality) {
		super(latitude, longitude, accuracy, altitude, quality);
	}

	public CachedLocation(GeoPoint2 location) {
		super(location.getLatitude(), location.getLongitude(), location.getSource(), location.getAltitude(), location.getQuality());
	}

	@Override
	public int getQuality() {
		return this.quality;
	}

	@Override
	public boolean isNetworkSource() {
		return super.isNetworkSource();
	}

	@Override
	public boolean isCellSource() {
		return super.isCellSource();
	}

	/**
	 * Produces "lat,lon" from the E6 getters, using Locale.US so the digits stay ASCII whatever
	 * the device locale is.
	 */
	public String toText() {
		return String.format(Locale.US, "%d,%d", getLatitudeE6(), getLongitudeE6());
	}
}
