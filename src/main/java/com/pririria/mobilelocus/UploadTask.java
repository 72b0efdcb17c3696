/*
 * Runnable that acts when either listener list of its LocationTracker is non-empty. It creates the
 * cell tracker on first need with the given context and registers the tracker's location listener
 * with it.
 */
package com.pririria.mobilelocus;

import android.content.Context;

class UploadTask implements Runnable {
    final LocationTracker owner;
    final Context context;

    UploadTask(LocationTracker owner, Context ctx) {
        this.owner = owner;
        this.context = ctx;
    }

    @Override
    public void run() {
        // Either list being non-empty is enough, as in StartupTask.
        if (this.owner.updateListeners.size() != 0 || this.owner.pendingListeners.size() != 0) {
            if (this.owner.cellTracker == null) {
                this.owner.cellTracker = new com.pririria.cell.LocationTracker(this.context);
            }
            this.owner.cellTracker.addCallback(this.owner.locationListener);
        }
    }
}
