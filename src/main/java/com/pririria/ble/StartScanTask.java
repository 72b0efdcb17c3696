/*
 * Begins one scan window and schedules StopScanTask after scanWindowMs.
 */
package com.pririria.ble;

class StartScanTask implements Runnable {
  final BluetoothLEMonitor monitor;

  StartScanTask(BluetoothLEMonitor monitor) {
    this.monitor = monitor;
  }

  @Override
  public void run() {
    if (monitor.bluetoothAdapter.isEnabled()) {
      monitor.bluetoothAdapter.startLeScan(monitor.scanCallback);
    }
    // The stop is scheduled even when the adapter is off, so the cycle continues and scanning
    // resumes once Bluetooth is on.
    monitor.workerHandler.removeCallbacks(monitor.stopScanRunnable);
    monitor.workerHandler.postDelayed(monitor.stopScanRunnable, monitor.scanWindowMs);
  }
}
