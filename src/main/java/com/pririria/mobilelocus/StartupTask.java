/*
 * Starts the tracker while holding its lock. When PriririaKeys.enabled is set and the context is
 * gone, it clears the shared instance, reschedules and returns without starting. When listeners
 * are waiting, it also attaches the tracker's location listener to a cell tracker before starting.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import com.pririria.cell.PriririaKeys;

class StartupTask implements Runnable {
    final LocationTracker owner;

    StartupTask(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this.owner) {
            if (PriririaKeys.enabled) {
                Context ctx = (Context) this.owner.contextRef.get();
                if (ctx == null) {
                    LocationTracker.instance = null;
                    this.owner.scheduleRefresh();
                    return;
                }
                // Either list being non-empty is enough, as in UploadTask.
                if (this.owner.pendingListeners.size() != 0 || this.owner.updateListeners.size() != 0) {
                    // The cell tracker is created on first need and reused on later runs.
                    if (this.owner.cellTracker == null) {
                        this.owner.cellTracker = new com.pririria.cell.LocationTracker(ctx);
                    }
                    this.owner.cellTracker.addCallback(this.owner.locationListener);
                }
            }
            // Starts even when PriririaKeys.enabled is false, and only the cell tracker setup is
            // skipped.
            this.owner.start();
            // The resolver gets the same listener, so updates can come from both the resolver and
            // the cell tracker.
            this.owner.resolver.addListener(this.owner.locationListener);
        }
    }
}
