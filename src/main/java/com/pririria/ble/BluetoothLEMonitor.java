/*
 * Runs a repeating Bluetooth LE scan on its own worker thread and reports each scan record to a
 * listener. start checks permissions and hardware, creates the thread and posts StartScanTask.
 * That task scans for scanWindowMs, then StopScanTask pauses for the rest of scanDurationMs and
 * posts the start task again. ConnectionReceiver restarts the cycle when a connection comes up,
 * and stop ends it. lock guards running so that start and stop pair up.
 */
package com.pririria.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLEMonitor {

  public static final String[] PERMISSIONS = new String[]{
      Manifest.permission.BLUETOOTH,
      Manifest.permission.BLUETOOTH_ADMIN,
  };
  protected static final char[] HEX_DIGITS =
      "0123456789ABCDEF".toCharArray();
  private final Object lock = new Object();
  BluetoothAdapter bluetoothAdapter;
  /**
   * Full cycle length, covering scan window plus pause; the defaults give 14900 ms of scanning and
   * a 100 ms pause.
   */
  int scanDurationMs = 15000;
  int scanWindowMs = 14900;
  Handler workerHandler;
  BluetoothAdapter.LeScanCallback scanCallback;
  private ScanListener listener;
  /**
   * Combined key of the most recent record passed to the listener.
   */
  private String lastKey;
  // Currently running flag
  private boolean running = false;
  private Context context;
  /**
   * Listen Bluetooth status change.
   */
  private BroadcastReceiver stateReceiver = new ConnectionReceiver(this);
  /**
   * Created once per monitor, so removeCallbacks finds the same instances that the tasks post.
   */
  Runnable startScanRunnable = new StartScanTask(this);
  Runnable stopScanRunnable = new StopScanTask(this);

  public BluetoothLEMonitor(Context context) {
    this.context = context;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      this.scanCallback = new BluetoothLEMonitor.ScanCallback();
    }
  }

  public static void requestEnable(Activity activity) {
    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    // The outcome reaches the activity's onActivityResult with this request code.
    int REQUEST_ENABLE_BT = 12304;
    activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
  }

  /**
   * Check if these is all necessary permission. Add them to your <uses-permission> at Manifest.xml
   */
  public static boolean hasPermissions(Context context) {
    boolean permission = true;
    // Every permission is checked and each missing one is logged, rather than stopping at the
    // first.
    for (String p : PERMISSIONS) {
      if (context.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
        permission = false;
        Log.e("BluetoothLEMonitor", "Has no permission : " + p);
      }
    }
    return permission;
  }

  private BluetoothAdapter getAdapter() {
    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    return bluetoothManager.getAdapter();
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public static boolean isBleSupported(Context context) {
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  /**
   * Check all requirements to using Bluetooth LE.
   *
   * @return whether all requirements are met.
   */
  private boolean checkRequirements(Context context) {
    boolean requirementsMet = false;
    // Permissions are checked before hardware support, and only the first failing check is logged.
    if (!hasPermissions(context)) {
      Log.e("BluetoothLEMonitor", "Please add permission at Manifest.xml.");
    } else if (!isBleSupported(context)) {
      Log.e("BluetoothLEMonitor", "This device is not support Bluetooth LE.");
    } else {
      requirementsMet = true;
    }
    return requirementsMet;
  }

  public void stop() {
    synchronized (lock) {
      if (running) {
        running = false;
        // Stop scan
        context.unregisterReceiver(stateReceiver);
        if (bluetoothAdapter != null) {
          bluetoothAdapter.stopLeScan(scanCallback);
        }
        if (workerHandler != null) {
          workerHandler.removeCallbacks(startScanRunnable);
          workerHandler.removeCallbacks(stopScanRunnable);
          // Quitting the looper ends the worker thread, so a later start builds a new thread and
          // handler.
          workerHandler.getLooper().quit();
        }

        Log.v("BluetoothLEMonitor", "Bluetooth LE monitor is off.");
      } else {
        Log.w("BluetoothLEMonitor", "Bluetooth LE monitor is already off.");
      }
    }
  }

  /**
   * When the duration is shorter than the window, it becomes the window plus 100 ms so the pause
   * stays positive. Otherwise it is the duration given.
   */
  public void setScanDuration(int durationMillis, int windowMillis) {
    // For (10000, 12000) the duration becomes 12100 and the pause 100 ms; for (20000, 5000) the
    // pause is 15000 ms. The tasks read these fields on each run, so new values apply from the
    // next step.
    if (durationMillis < windowMillis) {
      scanDurationMs = windowMillis + 100;
    } else {
      scanDurationMs = durationMillis;
    }
    scanWindowMs = windowMillis;
  }

  public void setListener(ScanListener listener) {
    this.listener = listener;
  }

  /**
   * Start to scan surrounding Bluetooth LE device.
   *
   * @param withEnableDialog show enable Bluetooth dialog while Bluetooth is off.
   * @return running or not.
   */
  public boolean start(boolean withEnableDialog) {
    synchronized (lock) {
      if (!running) {
        // Set first and cleared again when the requirements fail, which makes start return false.
        running = true;
        if (!checkRequirements(context)) {
          running = false;
          return running;
        }
        // Bluetooth being off does not stop the start; StartScanTask skips scanning until the
        // adapter is enabled.
        checkBluetoothEnabled(withEnableDialog, this.context);
        HandlerThread thread = new HandlerThread("BTLEWorkingThread");
        thread.start();
        // The handler and adapter are set before the start task is posted and before the receiver
        // is registered, since both use them.
        workerHandler = new Handler(thread.getLooper());
        bluetoothAdapter = getAdapter();
        // Start scan task.
        workerHandler.post(startScanRunnable);
        // Bluetooth status broadcast listener.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));

        Log.v("BluetoothLEMonitor", "Bluetooth LE monitor is on.");
      }
      return running;
    }
  }

  /**
   * Check if Bluetooth is open.
   *
   * @param withEnableDialog show enable dialog while Bluetooth is turn off.
   * @param context          context of request.
   * @return Bluetooth is enabled or not.
   */
  public boolean checkBluetoothEnabled(boolean withEnableDialog, Context context) {
    BluetoothAdapter adapter = getAdapter();
    boolean enabled = true;
    // A null adapter counts as disabled.
    if (adapter == null || !adapter.isEnabled()) {
      enabled = false;
      Log.w("BluetoothLEMonitor", "Bluetooth is not open yet.");
      // The dialog is shown only when the given context is an Activity.
      if (withEnableDialog && context instanceof Activity) {
        BluetoothLEMonitor.requestEnable((Activity) context);
      }
    }
    return enabled;
  }

  public interface ScanListener {
    /**
     * address receives the combined key from buildKeys, not the bare device address.
     * frameTypeAndDataHex is the hex of up to 30 record bytes.
     */
    void onDeviceFound(String address, String frameTypeAndDataHex, BeaconFrame frame);
  }

  /**
   * Callback of scan device Bluetooth LE.
   */
  private class ScanCallback implements BluetoothAdapter.LeScanCallback {
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
      if (listener != null) {
        // A frame is built even for short records, leaving its parsed fields at their defaults.
        BeaconFrame frame = new BeaconFrame(device, rssi, scanRecord);
        String[] keys = BeaconFrame.buildKeys(scanRecord, device.getAddress(), rssi);
        lastKey = keys[0];
        String frameTypeAndDataHex = keys[1];
        // Listener exceptions are printed and swallowed, so scanning continues.
        try {
          listener.onDeviceFound(lastKey, frameTypeAndDataHex, frame);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
