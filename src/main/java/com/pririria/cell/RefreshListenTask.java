/*
 * Re-registers the CellMonitor's cell listener for cell-location changes, but only while its
 * cellInfoRetry flag is set.
 */
package com.pririria.cell;

import android.telephony.PhoneStateListener;

class RefreshListenTask implements Runnable {

    final CellMonitor owner;

    RefreshListenTask(CellMonitor locator) {
        this.owner = locator;
    }

    public void run() {
        if (this.owner.cellInfoRetry) {
            this.owner.telephony.listen(
                    this.owner.cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        }
    }
}
