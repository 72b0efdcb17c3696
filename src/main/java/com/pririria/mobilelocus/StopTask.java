/*
 * Tears the tracker down once per started session, using keyChecked as the flag. Only a true value
 * is cleared and followed by stopping, detaching the location listener from the cell tracker and
 * the resolver, and removing location manager updates.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import android.support.v4.app.ActivityCompat;

class StopTask implements Runnable {
    final LocationTracker owner;

    StopTask(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Locking keyChecked makes the test and the clear a single step, so two StopTask runs
        // cannot both tear down.
        synchronized (this.owner.keyChecked) {
            if (this.owner.keyChecked.get()) {
                this.owner.keyChecked.set(false);
                this.owner.stop();
                if (this.owner.cellTracker != null) {
                    this.owner.cellTracker.removeCallback(this.owner.locationListener);
                }
                this.owner.resolver.removeListener(this.owner.locationListener);

                if (this.owner.locationManager != null) {
                    Context ctx = (Context) this.owner.contextRef.get();
                    // Updates are removed only while the context is reachable and fine or coarse
                    // permission is granted; otherwise they stay registered.
                    if (ctx != null) {
                        boolean permitted = false;
                        if (ActivityCompat.checkSelfPermission(ctx, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                            permitted = true;
                        } else if (ActivityCompat.checkSelfPermission(ctx, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                            permitted = true;
                        }
                        if (permitted) {
                            this.owner.locationManager.removeUpdates(this.owner);
                        }
                    }
                }
            }
        }
    }
}
