/*
 * Ignores the point it receives and forwards the tracker's own pickLocation result to
 * onPickedLocation instead.
 */
package com.pririria.mobilelocus;

import com.pririria.cell.GeoPoint2;

class ResultListener implements LocationCallback {
    final LocationTracker owner;

    ResultListener(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onLocation(GeoPoint2 point) {
        LocationTracker.onPickedLocation(this.owner, this.owner.pickLocation());
    }
}
