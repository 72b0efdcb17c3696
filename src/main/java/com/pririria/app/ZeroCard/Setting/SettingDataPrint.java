/*
 * Renders the stored pid as a square QR code bitmap on a theme-selected layout and wires a cancel
 * button that closes the screen. onCreate must set the content view before calling showQrCode,
 * because showQrCode looks up the image view and the button in that layout. Screen entry and exit
 * are tracked on start and stop.
 */
package com.pririria.app.ZeroCard.Setting;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;

public class SettingDataPrint extends Activity
{
  private String theme = "s00";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    theme = AppConfig.getLayoutStyle(this);
    int nViewID = getResources().getIdentifier(theme + "_setting_data_print", "layout", getPackageName());
    setContentView(nViewID);
    
    showQrCode();
  }
  
  private void showQrCode()
  {
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    
    ImageView imageView = (ImageView) this.findViewById(R.id.ImageView_QrcodePicture);
    String source = AppConfig.getPid(this);
    
    // Both sides go through the same 300dp-to-pixel conversion, so the bitmap is square whatever
    // the screen density.
    Bitmap encode = DialogHelper.encodeBarcodeBitmap(source, BarcodeFormat.QR_CODE,
        DialogHelper.dpToPx(this, 300), DialogHelper.dpToPx(this, 300));
    
    imageView.setImageBitmap(encode);
    
    // The cancel button only closes this screen and returns to the activity that opened it.
    findViewById(R.id.Button_Cancel).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        finish();
      }
    });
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
