/*
 * Runnable whose only action is to ask its LocationTracker to schedule a refresh.
 */
package com.pririria.mobilelocus;

class FallbackTask implements Runnable {
    final LocationTracker owner;

    FallbackTask(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.scheduleRefresh();
    }
}
