/*
 * Runnable whose only action is to call verifyKey on its LocationTracker.
 */
package com.pririria.mobilelocus;

class StartTask implements Runnable {
    final LocationTracker owner;

    StartTask(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.verifyKey();
    }
}
