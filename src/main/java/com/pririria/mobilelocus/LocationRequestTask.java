/*
 * Runnable that registers its LocationTracker for network-provider location updates, with a
 * minimum interval of 1000 ms and a minimum distance of 10 m. It does so only when the context
 * holds fine or coarse location permission.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

class LocationRequestTask implements Runnable {
    final LocationTracker owner;
    final Context context;

    LocationRequestTask(LocationTracker owner, Context ctx) {
        this.owner = owner;
        this.context = ctx;
    }

    @Override
    public void run() {
        // Any exception from the permission checks or the request is printed and swallowed, so the
        // task itself never throws.
        try {
            if (this.owner.locationManager != null) {
                boolean permitted = false;
                // 0 is PackageManager.PERMISSION_GRANTED. Fine permission is checked first, with
                // coarse as the fallback.
                if (ActivityCompat.checkSelfPermission(this.context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    permitted = true;
                } else if (ActivityCompat.checkSelfPermission(this.context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                    permitted = true;
                }
                if (permitted) {
                    this.owner.locationManager.requestLocationUpdates("network", 1000, 10.0f, this.owner);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
