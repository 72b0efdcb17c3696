/*
 * Confirms a scanned membership card for a store and saves it. The store and scan data arrive in
 * the intent extras as a StoreInfo2; showScannedBarcode turns the scanner's format name into a
 * hyphenated one and draws the barcode, and Scan Again replaces the number and format and redraws.
 * Finish stores the note and inserts the card on a worker thread, then returns to the UI thread
 * through the handler to report failure or to set flags, return RESULT_OK and close.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;

public class MembershipCardAddAutomatic extends Activity implements View.OnClickListener {

	private String layoutPrefix;
	/**
	 * Single card record shared by the UI thread and the save thread; filled from extras, rescans
	 * and the note.
	 */
	private StoreInfo2 cardData;
	private Handler handler;
	private ProgressDialog progressDialog;

	private ImageView barcodeImage;
	private TextView barcodeNumberView;
	private EditText noteEdit;
	private RelativeLayout finishLayout;

	public MembershipCardAddAutomatic() {
		layoutPrefix = "s00";
		cardData = new StoreInfo2();
		handler = new Handler();
	}

	private void loadExtras() {
		Bundle bundle = getIntent().getExtras();
		cardData.readFromBundle(bundle);
	}

	private void initViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		barcodeImage = (ImageView) findViewById(R.id.ImageView_BarcodePicture);
		barcodeNumberView = (TextView) findViewById(R.id.TextView_BarcodeNumber);
		findViewById(R.id.RelativeLayout_ScanAgain).setOnClickListener(this);

		TextView storeName = (TextView) findViewById(R.id.TextView_StoreName);
		storeName.setText(cardData.storeName);

		noteEdit = (EditText) findViewById(R.id.EditText_Note);

		finishLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_Finish);
		finishLayout.setOnClickListener(this);
	}

	/**
	 * Example: "EAN_13" parses to EAN_13 and is saved as "EAN-13". A format outside the six
	 * listed, say PDF_417, is drawn and saved as CODE-128, with a toast.
	 */
	private void showScannedBarcode() {
		BarcodeFormat format = DialogHelper.parseBarcodeFormat(cardData.barcodeFormat);
		Log.d("ci.barcodeFormat", cardData.barcodeFormat);

		if (format == BarcodeFormat.CODE_128) {
			cardData.barcodeFormat = "CODE-128";
		} else if (format == BarcodeFormat.EAN_8) {
			cardData.barcodeFormat = "EAN-8";
		} else if (format == BarcodeFormat.EAN_13) {
			cardData.barcodeFormat = "EAN-13";
		} else if (format == BarcodeFormat.QR_CODE) {
			cardData.barcodeFormat = "QR-CODE";
		} else if (format == BarcodeFormat.CODE_39) {
			cardData.barcodeFormat = "CODE-39";
		} else if (format == BarcodeFormat.CODE_93) {
			cardData.barcodeFormat = "CODE-93";
		} else {
			// Unsupported formats fall back to CODE-128
			format = BarcodeFormat.CODE_128;
			cardData.barcodeFormat = "CODE-128";

			Toast toast = Toast.makeText(this, getString(R.string.cannot_add_barcode_auto), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}

		// Drawn at 450×100 in the format chosen above, which after a fallback differs from what
		// the scanner reported.
		Bitmap barcode = DialogHelper.encodeBarcodeBitmap(cardData.barcodeNumber, format, 450, 100);
		barcodeImage.setImageBitmap(barcode);
		barcodeNumberView.setText(cardData.barcodeNumber);
	}

	private void addCard() {
		// Cancelable, but the cancel listener does nothing, so cancelling only hides the dialog
		// and the save goes on.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.waiting), false, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		Thread thread = new Thread() {
			public void run() {
				// Copies the note just before the insert, so the saved card has the text at the
				// moment Finish was tapped.
				cardData.note = noteEdit.getText().toString();
				MembershipCardDatabase database = new MembershipCardDatabase(MembershipCardAddAutomatic.this);
				database.open();
				// A return of -1 is treated as failure; any other value counts as success.
				final long result = database.insertCard(MembershipCardAddAutomatic.this, cardData);
				database.close();

				// The dialog and the navigation below touch the UI, so they run on the handler's
				// thread, not this worker.
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						if (result == -1) {
							DialogHelper.showAlertDialog(MembershipCardAddAutomatic.this, "", getString(R.string.add_card_fail), null);
						} else {
							AppConfig.setCardEditOrNot(MembershipCardAddAutomatic.this, true);
							AppConfig.setRestartSmart(MembershipCardAddAutomatic.this, true);
							Intent intent = new Intent();
							// The result is set before finish so the caller receives RESULT_OK.
							setResult(Activity.RESULT_OK, intent);
							overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							finish();
						}
					}
				});
			}
		};

		thread.start();
	}

	/**
	 * Only a successful scan replaces the number and format; a cancelled scan keeps the card
	 * already shown.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				cardData.barcodeNumber = intent.getStringExtra("SCAN_RESULT");
				cardData.barcodeFormat = intent.getStringExtra("SCAN_RESULT_FORMAT");
				showScannedBarcode();
			}
			break;
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back: {
			finish();
		}
		break;
		case R.id.RelativeLayout_ScanAgain: {
			// Without autofocus this only warns; the scanner is still launched.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				Toast.makeText(this, "您的裝置沒有自動對焦，建議您手動輸入條碼。", Toast.LENGTH_LONG).show();
			}

			try {
				Intent intent = new Intent(this, CaptureActivity.class);
				startActivityForResult(intent, 0);
			} catch (Exception e) {

			}
		}
		break;
		case R.id.RelativeLayout_Finish: {
			addCard();
		}
		break;
		default:
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		layoutPrefix = AppConfig.getLayoutStyle(this);
		String pageName = layoutPrefix + "_" + "membership_add_automatic";
		int resourceID = getResources().getIdentifier(pageName, "layout", getPackageName());
		setContentView(resourceID);

		// Extras load first because initViews shows the store name and showScannedBarcode uses the
		// views that initViews finds.
		loadExtras();
		initViews();
		showScannedBarcode();
	}

	@Override
	public void onStart() {
		super.onStart();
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
