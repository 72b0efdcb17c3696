package com.pririria.app.ZeroCard.About;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;

/**
 * Shows the app's name and version.
 */
public class About extends Activity implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		// The back button is the only view registered with this listener, in onCreate.
		switch (v.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		// The name is the application label of the manifest.
		((TextView) findViewById(R.id.TextView_AppName)).setText(getApplicationInfo().loadLabel(getPackageManager()));
		((TextView) findViewById(R.id.TextView_Version)).setText(getString(R.string.cards_about_version, DialogHelper.getVersionName(this)));
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart and onStop pair up, so the screen is tracked again each time it returns to the
		// front, not only when it is created.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
