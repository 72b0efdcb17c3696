/*
 * Shows a screen with a bear image for the user's login day count and a button that closes it. The
 * image is picked from the stored count in a five-day cycle.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

public class TaskLoginBear extends Activity
{

    ///////////////////////////////////////////////////////////////////////////////
    // Private Methods

    private void setupViews() {
        // Close dialog
        findViewById(R.id.Button_ColseLogin).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Set login day image
        int loginDay = ProfilePrefs.getLoginDay(this);
        int image = 0;
        // Counts cycle through five images: days 1 to 4 map to images 01 to 04, and every multiple
        // of 5 maps to image 05. For example, day 7 gives 7 % 5 = 2 and image 02. A negative count
        // gives a negative remainder and falls to the default, image 01.
        switch (loginDay % 5) {
            case 0:
                image = R.drawable.login_day05;
                break;
            case 1:
                image = R.drawable.login_day01;
                break;
            case 2:
                image = R.drawable.login_day02;
                break;
            case 3:
                image = R.drawable.login_day03;
                break;
            case 4:
                image = R.drawable.login_day04;
                break;
            default:
                image = R.drawable.login_day01;
                break;
        }
        ((ImageView) findViewById(R.id.ImageView_LoginBear)).setImageResource(image);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Activity Methods & Overrides

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_login_bear);
        setupViews();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
    }

}
