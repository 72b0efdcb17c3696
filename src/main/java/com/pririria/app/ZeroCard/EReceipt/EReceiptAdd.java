/*
 * Lets the user add the single stored e-receipt barcode, either by scanning it with
 * CaptureActivity or by typing it into a dialog. Both paths save the number and a format name
 * through AppConfig, then open EReceiptContent with a fade and finish this screen, so Back skips
 * past it. onCreate picks a themed layout by name before binding clicks, and onStart and onStop
 * report screen entry and exit to AnalyticsTracker.
 */
package com.pririria.app.ZeroCard.EReceipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;

public class EReceiptAdd extends Activity implements View.OnClickListener {

	/**
	 * Theme prefix read from AppConfig, used only to build the layout resource name.
	 */
	private String layoutPrefix;

	public EReceiptAdd() {
		// Default prefix, replaced in onCreate by the configured layout style before any layout is
		// chosen.
		layoutPrefix = "s00";
	}

	/**
	 * Must run after setContentView, because findViewById looks only in the content view; each of
	 * the three views sends its clicks to onClick below.
	 */
	private void bindClickListeners() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.LinearLayout_AddAutomatic).setOnClickListener(this);
		findViewById(R.id.LinearLayout_AddManual).setOnClickListener(this);
	}

	/**
	 * Builds a one-field dialog each time it is called; a typed number is always saved as CODE_39,
	 * since there is no scanner to report a format.
	 */
	private void showManualInputDialog() {
		final LayoutInflater inflater = LayoutInflater.from(this);
		// A null root means the inflated view gets no parent layout params; the dialog supplies
		// its parent through setView.
		final View view = inflater.inflate(R.layout.e_receipt_manual, null);
		final EditText input = (EditText) view.findViewById(R.id.EditText);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(getString(R.string.e_receipt_add_2_dialog));
		dialogBuilder.setView(view);
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				String strInput = input.getText().toString();
				// An empty entry saves nothing and shows add_fail; the text is not trimmed, so a
				// string of spaces is saved as a number.
				if (strInput.equals("")) {
					dialog.cancel();
					Toast toast = Toast.makeText(EReceiptAdd.this, getString(R.string.add_fail), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					AppConfig.setEReceiptNumber(EReceiptAdd.this, strInput);
					AppConfig.setEReceiptBarcodeFormat(EReceiptAdd.this, "CODE_39");
					dialog.cancel();
					// Saving comes before the start, so EReceiptContent reads the new values;
					// finish() afterwards removes this screen from the back stack.
					startActivity(new Intent(EReceiptAdd.this, EReceiptContent.class));
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			}
		});
		dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Request code 0 is the scanner launched from onClick; the number and format come from the
	 * SCAN_RESULT and SCAN_RESULT_FORMAT extras.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				String barcodeNumber = intent.getStringExtra("SCAN_RESULT");
				String barcodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
				Log.d("ZeroCard", barcodeFormat);
				AppConfig.setEReceiptNumber(this, barcodeNumber);
				AppConfig.setEReceiptBarcodeFormat(this, barcodeFormat);
				startActivity(new Intent(this, EReceiptContent.class));
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			} else if (resultCode == RESULT_CANCELED) {
				Toast toast = Toast.makeText(this, getString(R.string.add_fail), Toast.LENGTH_SHORT);
				toast.show();
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back: {
			finish();
		}
			break;
		case R.id.LinearLayout_AddAutomatic: {
			// A device without autofocus only gets a warning toast; the scanner is still launched
			// below.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				Toast.makeText(this, "您的裝置沒有自動對焦，建議您手動輸入條碼。", Toast.LENGTH_LONG).show();
			}

			try {
				Intent intent = new Intent(this, CaptureActivity.class);
				// Request code 0 routes the scan back to case 0 in onActivityResult.
				startActivityForResult(intent, 0);
			} catch (Exception e) {

			}
		}
			break;
		case R.id.LinearLayout_AddManual: {
			showManualInputDialog();
		}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		// Read at creation, so a style change takes effect the next time this screen opens.
		layoutPrefix = AppConfig.getLayoutStyle(this);
		// The layout is looked up by name per theme, e.g. prefix "s00" gives "s00_ereceipt_add"; a
		// missing layout yields id 0 and setContentView fails.
		String pageName = layoutPrefix + "_" + "ereceipt_add";
		int resourceID = getResources().getIdentifier(pageName, "layout", getPackageName());
		setContentView(resourceID);

		bindClickListeners();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Uses the class name as the screen name, paired with trackScreenExit in onStop.
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		tracker.trackScreen(this, this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		tracker.trackScreenExit(this, this.getClass().getName());
	}
}
