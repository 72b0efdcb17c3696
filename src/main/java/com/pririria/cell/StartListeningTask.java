/*
 * Starts CellMonitor's cell listening once. Under the monitor's lock it refreshes cell data. Then,
 * while the context is still held, it marks the monitor started and chooses how to listen.
 */
package com.pririria.cell;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;

class StartListeningTask implements Runnable {

    final CellMonitor owner;

    StartListeningTask(CellMonitor locator) {
        owner = locator;
    }

    public void run() {
        synchronized (this.owner) {
            if (owner.started) {
                return;
            }
            // Runs even if the context is gone; in that case started stays false and a later run
            // tries again.
            owner.refreshCellData();
            Context ctx = (Context) owner.contextRef.get();
            if (ctx != null) {
                owner.started = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && owner.useCellInfo) {
                    owner.startListening(ctx);
                } else {
                    owner.telephony.listen(owner.cellListener,
                            PhoneStateListener.LISTEN_SERVICE_STATE |
                            PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                            PhoneStateListener.LISTEN_CELL_LOCATION);
                }
            }
        }
    }
}
