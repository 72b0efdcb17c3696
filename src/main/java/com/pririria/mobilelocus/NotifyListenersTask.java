/*
 * Under the tracker's lock, delivers the current location once to each pending listener and
 * removes each one right after its call. It then calls removeListener(null) outside the lock.
 */
package com.pririria.mobilelocus;

import java.util.Iterator;

class NotifyListenersTask implements Runnable {
    final LocationTracker owner;

    NotifyListenersTask(LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (this.owner) {
            Iterator it = this.owner.pendingListeners.iterator();
            while (it.hasNext()) {
                ((LocationCallback) it.next()).onLocation(this.owner.currentLocation);
                it.remove();
            }
        }
        this.owner.removeListener(null);
    }
}
