/*
 * Runnable whose only action is to call verifyKey on its LocationTracker.
 */
package com.pririria.mobilelocus;

class RefreshTask2 implements Runnable {
    final LocationTracker owner;

    RefreshTask2(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        this.owner.verifyKey();
    }
}
