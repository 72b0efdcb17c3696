/*
 * Runnable whose only action is to call verifyKey on its LocationTracker.
 */
package com.pririria.mobilelocus;

class ScheduleTask implements Runnable {
    final LocationTracker owner;

    ScheduleTask(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.verifyKey();
    }
}
