/*
 * Ends one scan window and schedules the next start after the pause.
 */
package com.pririria.ble;

class StopScanTask implements Runnable {
  final BluetoothLEMonitor monitor;

  StopScanTask(BluetoothLEMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void run() {
    // Stop scan
    monitor.bluetoothAdapter.stopLeScan(monitor.scanCallback);
    monitor.workerHandler.removeCallbacks(monitor.startScanRunnable);
    // The pause is duration minus window: 15000 - 14900 = 100 ms by default.
    monitor.workerHandler.postDelayed(monitor.startScanRunnable, monitor.scanDurationMs - monitor.scanWindowMs);
  }
}
