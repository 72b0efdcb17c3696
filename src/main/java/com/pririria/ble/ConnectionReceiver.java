/*
 * Restarts the monitor's scan cycle whenever a Bluetooth connection reaches the connected state.
 */
package com.pririria.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ConnectionReceiver extends BroadcastReceiver {

  final BluetoothLEMonitor monitor;

  ConnectionReceiver(BluetoothLEMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
      // A missing extra gives -1, which matches no state and is ignored.
      int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
      if (state == BluetoothAdapter.STATE_CONNECTED) {
        // Restart the scan cycle
        monitor.bluetoothAdapter.stopLeScan(monitor.scanCallback);
        monitor.workerHandler.removeCallbacks(monitor.startScanRunnable);
        monitor.workerHandler.post(monitor.startScanRunnable);
      }
    }
  }
}
