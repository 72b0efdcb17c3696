/*
 * Shows the one stored e-receipt: it reads the number and format text from AppConfig, draws the
 * barcode with DialogHelper at 450×100, and shows the number beneath it. Tapping the barcode opens
 * Barcode full screen, and Delete, after a confirmation, clears both stored values and closes.
 * When nothing is stored, or drawing fails, a placeholder image replaces the barcode, the tip
 * views are hidden and the barcode tap is never bound.
 */
package com.pririria.app.ZeroCard.EReceipt;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Barcode;

public class EReceiptContent extends Activity implements View.OnClickListener {
	private String layoutPrefix;

	/**
	 * Default used only until initViews parses the stored format text.
	 */
	private BarcodeFormat barcodeFormat;
	private Bitmap barcodeBitmap;
	private String barcodeNumber;
	/**
	 * Raw stored format text, passed to Barcode as it is, not the parsed enum.
	 */
	private String barcodeFormatText;

	private ImageView barcodeImage;
	private TextView barcodeNumberView;

	public EReceiptContent() {
		layoutPrefix = "s00";
		barcodeFormat = BarcodeFormat.CODE_128;
		barcodeNumber = "";
		barcodeFormatText = "";
	}

	private void initViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.Button_Delete).setOnClickListener(this);

		barcodeImage = (ImageView) findViewById(R.id.ImageView_BarcodePicture);
		barcodeNumber = AppConfig.getEReceiptNumber(this);
		barcodeFormatText = AppConfig.getEReceiptBarcodeFormat(this);

		// An empty stored number means no e-receipt, so no encoding is tried.
		if (!barcodeNumber.equals("")) {
			try {
				// A parse failure and an encode failure both fall through to the catch below.
				barcodeFormat = DialogHelper.parseBarcodeFormat(barcodeFormatText);
				barcodeBitmap = DialogHelper.encodeBarcodeBitmap(barcodeNumber, barcodeFormat, 450, 100);
				// A number that the format cannot draw gives no bitmap: the same failure.
				if (barcodeBitmap == null)
					throw new IllegalArgumentException(barcodeNumber);
				barcodeImage.setImageBitmap(barcodeBitmap);
				// The barcode becomes tappable only once a bitmap is shown.
				findViewById(R.id.LinearLayout_Barcode).setOnClickListener(this);
			} catch (Exception e) {
				barcodeImage.setImageResource(R.drawable.tip_nobarcode);
				// The tips point at the barcode, so they are hidden when there is none to tap.
				findViewById(R.id.ImageView_Tip).setVisibility(ImageView.INVISIBLE);
				findViewById(R.id.TextView_Tip).setVisibility(TextView.INVISIBLE);
				Toast toast = Toast.makeText(this, getString(R.string.e_receipt_fail), Toast.LENGTH_SHORT);
				toast.show();
			}
		} else {
			barcodeImage.setImageResource(R.drawable.tip_nobarcode);
			findViewById(R.id.ImageView_Tip).setVisibility(ImageView.INVISIBLE);
			findViewById(R.id.TextView_Tip).setVisibility(TextView.INVISIBLE);
		}

		barcodeNumberView = (TextView) findViewById(R.id.TextView_BarcodeNumber);
		// Set in every case; shows an empty string when nothing is stored.
		barcodeNumberView.setText(barcodeNumber);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back: {
			finish();
		}
			break;
		case R.id.Button_Delete: {
			// The cancel listener is null, so declining only closes the dialog.
			DialogHelper.showConfirmDialog(this, "", getString(R.string.confirm_delete),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Writing "" for both values makes the next initViews take the no-barcode
					// branch.
					AppConfig.setEReceiptBarcodeFormat(EReceiptContent.this, "");
					AppConfig.setEReceiptNumber(EReceiptContent.this, "");
					finish();
				}
			}, null);
		}
			break;
		case R.id.LinearLayout_Barcode: {
			Intent intent = new Intent(this, Barcode.class);
			Bundle bundle = new Bundle();
			bundle.putString("barcodeNumber", barcodeNumber);
			bundle.putString("barcodeFormat", barcodeFormatText);
			intent.putExtras(bundle);
			startActivity(intent);
		}
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		layoutPrefix = AppConfig.getLayoutStyle(this);
		String pageName = layoutPrefix + "_" + "ereceipt_content";
		int resourceID = getResources().getIdentifier(pageName, "layout", getPackageName());
		setContentView(resourceID);

		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		// Uses a fixed screen name here rather than the class name.
		tracker.trackScreen(this, "EReceiptContentPage");
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		tracker.trackScreenExit(this, "EReceiptContentPage");
	}
}
