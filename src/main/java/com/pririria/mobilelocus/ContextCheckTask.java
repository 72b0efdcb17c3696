/*
 * Runnable bound to a LocationTracker. If the tracker's context is still reachable, it flushes
 * stored reports and then uploads pending ones. If not, it clears the shared instance and asks for
 * a refresh.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import com.pririria.mobilelocus.collect.LocationReporter;

class ContextCheckTask implements Runnable {
    final LocationTracker owner;

    ContextCheckTask(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Context ctx = (Context) this.owner.contextRef.get();
        if (ctx == null) {
            LocationTracker.instance = null;
            this.owner.scheduleRefresh();
        } else {
            LocationReporter.flushStored(ctx);
            LocationReporter.uploadPending(ctx);
        }
    }
}
