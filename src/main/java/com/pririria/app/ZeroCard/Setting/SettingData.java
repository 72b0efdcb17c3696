/*
 * Data-settings menu screen whose layout is chosen by the stored theme prefix. The back button
 * closes it. The print and scan buttons each open their own activity without closing this one, so
 * leaving them returns here. Screen entry and exit are reported to the analytics tracker on start
 * and stop, with the class name as the screen name.
 */
package com.pririria.app.ZeroCard.Setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;

public class SettingData extends Activity implements View.OnClickListener
{
  private String theme = "s00";

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    theme = AppConfig.getLayoutStyle(this);
    // The theme must be read before this lookup; theme "s00" resolves s00_setting_data.
    int viewID = getResources().getIdentifier(theme + "_setting_data", "layout", getPackageName());
    setContentView(viewID);
    
    initViews();
  }
  
  private void initViews()
  {
    // These ids must exist in every themed variant of the layout, or findViewById returns null
    // here.
    findViewById(R.id.ImageButton_Back).setOnClickListener(this);
    findViewById(R.id.Button_Print).setOnClickListener(this);
    findViewById(R.id.Button_Scan).setOnClickListener(this);
  }
  
  @Override
  public void onClick(View view)
  {
    Intent intent = null;
    
    switch (view.getId())
    {
    case R.id.ImageButton_Back:
      finish();
      break;

    case R.id.Button_Print:
      intent = new Intent();
      intent.setClass(this, SettingDataPrint.class);
      startActivity(intent);
      break;
      
    case R.id.Button_Scan:
      intent = new Intent();
      intent.setClass(this, SettingDataScan.class);
      startActivity(intent);
      break;
    }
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
