/*
 * Callback that wraps each non-null point from the resolver in a CachedLocation and adds it to the
 * provider's sample cache unless its quality is 128. When Wi-Fi is off it also asks the provider
 * to recompute its estimate.
 */
package com.pririria.mobilelocus;

import com.pririria.cell.GeoPoint2;

class LocationListenerAdapter implements LocationCallback {
    final LocationProvider owner;

    LocationListenerAdapter(LocationProvider owner) {
        this.owner = owner;
    }

    @Override
    public void onLocation(GeoPoint2 result) {
        if (result == null) return;
        CachedLocation loc = new CachedLocation(result);
        if (loc.getQuality() != 128) {
            this.owner.sampleCache.addSample(loc);
        }
        if (!this.owner.isWifiEnabled()) {
            this.owner.scheduleUpdate();
        }
    }
}
