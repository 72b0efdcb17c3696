/*
 * Lets the user pick one of four visual themes, s00 to s03, and save it as the layout style. The
 * current theme chooses this screen's layout and drawables, and it sets which option is
 * highlighted at first. selectedStyle holds the pending choice, and only the finish button writes
 * it to AppConfig. A tap on an option clears all four backgrounds and highlights that one. s01 to
 * s03 appear only when the login theme string contains their code, while s00 is always shown.
 * finish is overridden, so each call to it also opens the Setting activity.
 */
package com.pririria.app.ZeroCard.Setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;

public class SettingStyle extends Activity implements View.OnClickListener
{ 
  private RelativeLayout style00View;
  private RelativeLayout style01View;
  private RelativeLayout style02View;
  private RelativeLayout style03View;
  
  private String theme = "s00";
  private String selectedStyle = "s00";
  
  /**
   * Drawable ids come from the current theme prefix, e.g. s01_list_nochose and s01_list_chose, so
   * the highlight keeps the current theme's look even after another style is picked.
   */
  private int unselectedDrawable;
  private int selectedDrawable;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    theme = AppConfig.getLayoutStyle(this);
    int viewID = getResources().getIdentifier(theme + "_setting_style", "layout", getPackageName());
    setContentView(viewID);
    
    selectedStyle = theme;
    unselectedDrawable = getResources().getIdentifier(theme + "_list_nochose", "drawable", getPackageName());
    selectedDrawable = getResources().getIdentifier(theme + "_list_chose", "drawable", getPackageName());
        
    initViews();
  }
  
  private void initViews()
  {
    this.findViewById(R.id.ImageButton_Back).setOnClickListener(this);
    this.findViewById(R.id.Button_Finish).setOnClickListener(this);
    
    style00View = (RelativeLayout) this.findViewById(R.id.RelativeLayout_Style00);
    style01View = (RelativeLayout) this.findViewById(R.id.RelativeLayout_Style01);
    style02View = (RelativeLayout) this.findViewById(R.id.RelativeLayout_Style02);
    style03View = (RelativeLayout) this.findViewById(R.id.RelativeLayout_Style03);
    
    style00View.setOnClickListener(this);
    style01View.setOnClickListener(this);
    style02View.setOnClickListener(this);
    style03View.setOnClickListener(this);
    
    // A theme outside s00 to s03 leaves every option unhighlighted, though selectedStyle holds
    // that theme until a tap.
    resetBackgrounds();
    
    if (theme.equals("s00"))
      style00View.setBackgroundResource(selectedDrawable);
    else if (theme.equals("s01"))
      style01View.setBackgroundResource(selectedDrawable);
    else if (theme.equals("s02"))
      style02View.setBackgroundResource(selectedDrawable);
    else if (theme.equals("s03"))
      style03View.setBackgroundResource(selectedDrawable);
    
    String activeStyle = AppConfig.getLoginZerocardTheme(this);
    
    // contains matches substrings, so a login theme string such as "s01,s03" shows s01 and s03 and
    // hides s02.
    if (activeStyle.contains("s01"))
      style01View.setVisibility(View.VISIBLE);
    else
      style01View.setVisibility(View.GONE);
    
    if (activeStyle.contains("s02"))
      style02View.setVisibility(View.VISIBLE);
    else
      style02View.setVisibility(View.GONE);
    
    if (activeStyle.contains("s03"))
      style03View.setVisibility(View.VISIBLE);
    else
      style03View.setVisibility(View.GONE);
  }
  
  private void resetBackgrounds()
  {
    style00View.setBackgroundResource(unselectedDrawable);
    style01View.setBackgroundResource(unselectedDrawable);
    style02View.setBackgroundResource(unselectedDrawable);
    style03View.setBackgroundResource(unselectedDrawable);
  }
  
  @Override
  public void finish()
  {
    // Starting Setting before super.finish means the back button, the system back key and a save
    // all lead to the settings screen.
    Intent i = new Intent(this, Setting.class);
    this.startActivity(i);
    
    super.finish();
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.ImageButton_Back:
      finish();
      break;
      
    case R.id.Button_Finish:
      // The style is stored before finish runs, so it is saved before Setting is launched.
      AppConfig.setLayoutStyle(this, selectedStyle);
      finish();
      break;

    case R.id.RelativeLayout_Style00:
      // Tapping the already selected option does nothing, which skips resetting all four
      // backgrounds.
      if (!selectedStyle.equals("s00"))
      {
        selectedStyle = "s00";
        resetBackgrounds();
        style00View.setBackgroundResource(selectedDrawable);
      }
      break;
     
    case R.id.RelativeLayout_Style01:
      if (!selectedStyle.equals("s01"))
      {
        selectedStyle = "s01";
        resetBackgrounds();
        style01View.setBackgroundResource(selectedDrawable);
      }
      break;
     
    case R.id.RelativeLayout_Style02:
      if (!selectedStyle.equals("s02"))
      {
        selectedStyle = "s02";
        resetBackgrounds();
        style02View.setBackgroundResource(selectedDrawable);
      }
      break;
      
    case R.id.RelativeLayout_Style03:
      if (!selectedStyle.equals("s03"))
      {
        selectedStyle = "s03";
        resetBackgrounds();
        style03View.setBackgroundResource(selectedDrawable);
      }
      break;
    }
  }
  
  @Override
  public void onStart()
  { 
    super.onStart();
    
    // The screen name here is a fixed string, unlike the class name used by the other setting
    // screens.
    AnalyticsTracker.getInstance().trackScreen(this, "SettingStylePage");
  }

  @Override
  public void onStop()
  {
    super.onStop();
    
    AnalyticsTracker.getInstance().trackScreenExit(this, "SettingStylePage");
  }
}
