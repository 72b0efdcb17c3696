/*
 * Sends the scanned BSSIDs for a location lookup. A result becomes one Estimate, which is cached
 * under each access point's BSSID and passed to WifiLocator.updateEstimate.
 */
package com.pririria.cell;

import android.content.Context;

class EstimateQuery extends LocationQuery {

    final CacheMatchTask owner;
    final AccessPoint[] accessPoints;

    EstimateQuery(CacheMatchTask owner, Context context, AccessPoint[] accessPoints, AccessPoint[] aps) {
        super(context, accessPoints);
        this.owner = owner;
        this.accessPoints = aps;
    }

    @Override
    void onDone() {
        // do nothing
    }

    @Override
    void onEstimate(int latitude, int longitude, int accuracy) {
        WifiLocator.Estimate est = owner.owner.new Estimate();
        est.latitude = latitude;
        est.longitude = longitude;
        est.accuracy = accuracy;
        // The timestamp starts the 45-minute window after which CacheMatchTask drops these cache
        // entries.
        est.timestamp = System.currentTimeMillis();

        for (AccessPoint ap : accessPoints) {
            owner.owner.cachedEstimates.put(ap.getBssid(), est);
        }

        owner.owner.updateEstimate(est);
    }
}
