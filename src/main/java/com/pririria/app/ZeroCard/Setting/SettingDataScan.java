/*
 * Restores backed-up data from a scanned QR code. onCreate shows a themed layout and immediately
 * launches the ZXing capture activity with request code 0. Its result, read in onActivityResult,
 * opens a password dialog. Confirming swaps in a loading layout and runs restoreBackup with the
 * scanned text and the password on a background thread, then posts back through the handler to
 * show the restored layout or toast the message and close. A cancelled scan, a cancelled dialog,
 * an unknown request code or no network each end the activity.
 */
package com.pririria.app.ZeroCard.Setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;

public class SettingDataScan extends Activity
{
  AlertDialog.Builder builder;

  private String theme = "s00";
  /**
   * Created while the activity is constructed on the main thread, so Runnables posted from the
   * worker thread run on the main thread, where views and toasts may be touched.
   */
  private Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    theme = AppConfig.getLayoutStyle(this);
    int viewID = getResources().getIdentifier(theme + "_setting_data_scan", "layout", getPackageName());
    setContentView(viewID);
    
    checkCameraAndScan();
  }
  
  private void checkCameraAndScan()
  {
    // This only warns; the scan is still launched on devices without an autofocus camera.
    if (!getPackageManager().hasSystemFeature("android.hardware.camera.autofocus"))
    {
      // warn that this device has no autofocus camera for scanning
      Toast.makeText(SettingDataScan.this, "很抱歉！這台裝置無法掃描QRcode，或是沒有鏡頭可以對焦。", Toast.LENGTH_LONG).show();
    }
    
    Intent intent = new Intent(this, CaptureActivity.class);
    
    try
    {
      // Request code 0 is the case onActivityResult handles; if the launch throws, this screen
      // stays open on its initial layout.
      startActivityForResult(intent, 0);
    }
    catch (Exception ex)
    {}
  }

  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    switch (requestCode)
    {
    case 0:
      if (resultCode == RESULT_OK)
      {
        // SCAN_RESULT is the extra in which the capture activity returns the decoded text.
        final String scanned = intent.getStringExtra("SCAN_RESULT");       
        View editPasswordModule = getLayoutInflater().inflate(R.layout.setting_password_returnbackup, null);        
        final EditText passwordField = (EditText) editPasswordModule.findViewById(R.id.EditText_Password);
        
        builder = new AlertDialog.Builder(this);
        builder.setTitle("").setView(editPasswordModule)
            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                // The loading layout replaces the screen before the worker starts, so progress
                // shows while the network call runs.
                SettingDataScan.this.setContentView(R.layout.setting_scan_loading);
                
                new Thread()
                {
                  public void run()
                  {
                    // The network check runs on the worker thread; the toast and finish are posted
                    // because they must run on the main thread.
                    if (!DialogHelper.isNetworkAvailable(SettingDataScan.this))
                    {
                      handler.post(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          Toast.makeText(SettingDataScan.this, "網路狀態不穩定，無法還原！", Toast.LENGTH_LONG).show();
                          finish();
                        }
                      });
                    }
                    else
                    {
                      final String password = passwordField.getText().toString();
                      // restoreBackup blocks the worker thread and reports its outcome as a
                      // message string rather than a status code.
                      final String result = ZeroCardApi.restoreBackup(SettingDataScan.this, scanned, password);
                      
                      handler.post(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          // Success is recognised only by an exact match with this message; any
                          // other returned text is toasted and closes the screen.
                          if (result.equals("資料還原成功！"))
                            showRestoredLayout();
                          else
                          {
                            Toast.makeText(SettingDataScan.this, result, Toast.LENGTH_LONG).show();
                            finish();
                          }
                        }
                      });
                    }
                  }
                }.start();
              }
            })
            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
            {
              public void onClick(DialogInterface dialog, int which)
              {
                dialog.dismiss();
                finish();
              }
            });
        
        builder.create().show();
      }
      else
      {
        // A cancelled or failed scan closes the screen without asking for a password.
        this.finish();
      }
      break;
      
    default:
      this.finish();
      break;
    }
  }
  
  private void showRestoredLayout()
  {
    // The themed layout is set again because the loading layout replaced it, and its
    // RelativeLayout_Scan panel is then made visible with an OK button that closes the screen.
    int viewID = getResources().getIdentifier(theme + "_setting_data_scan", "layout", getPackageName());
    setContentView(viewID);

    findViewById(R.id.RelativeLayout_Scan).setVisibility(View.VISIBLE);
    
    findViewById(R.id.Button_OK).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finish();
      }
    });
    
    ((TextView) findViewById(R.id.TextView_Title)).setText("");
  }
  

  @Override
  public void onStart()
  { 
    super.onStart();
    
    AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
  }

  @Override
  public void onStop()
  {
    super.onStop();
    
    AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
  }
}
