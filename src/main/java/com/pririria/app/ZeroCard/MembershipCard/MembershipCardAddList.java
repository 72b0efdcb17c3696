package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.model.StoreInfo2;

/**
 * Adds a card of a listed store, given as StoreInfo2 extras: the number is scanned or typed, then
 * MembershipCardAddAutomatic shows it and saves the card. RESULT_OK when a card was added.
 */
public class MembershipCardAddList extends Activity implements View.OnClickListener {

	/**
	 * This is filled from the extras in onCreate. confirmCard adds the number and format before
	 * passing it on.
	 */
	private StoreInfo2 cardData = new StoreInfo2();

	private void loadExtras() {
		cardData.readFromBundle(getIntent().getExtras());
	}

	private void initViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.LinearLayout_AddAutomatic).setOnClickListener(this);
		findViewById(R.id.LinearLayout_AddManual).setOnClickListener(this);
		((TextView) findViewById(R.id.TextView_StoreName)).setText(cardData.storeName);
	}

	/**
	 * MembershipCardAddAutomatic reads the store with the number and the scanner's format name.
	 */
	private void confirmCard(String barcodeNumber, String barcodeFormat) {
		cardData.barcodeNumber = barcodeNumber;
		cardData.barcodeFormat = barcodeFormat;
		Intent intent = new Intent(this, MembershipCardAddAutomatic.class);
		Bundle bundle = new Bundle();
		cardData.writeToBundle(bundle);
		intent.putExtras(bundle);
		// Request 1 is answered in onActivityResult: RESULT_OK from it closes this screen with
		// RESULT_OK too.
		startActivityForResult(intent, 1);
	}

	private void showManualInputDialog() {
		final View view = LayoutInflater.from(this).inflate(R.layout.e_receipt_manual, null);
		final EditText input = (EditText) view.findViewById(R.id.EditText);

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.cards_membership_add_manual_dialog))
				.setView(view)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String number = input.getText().toString();
						// An empty number is refused with a toast. The text is not trimmed.
						if (number.equals("")) {
							Toast.makeText(MembershipCardAddList.this, getString(R.string.add_fail), Toast.LENGTH_SHORT).show();
						} else {
							// Typed numbers are drawn as CODE-128, like the numbers of MembershipCardAddByBD.
							confirmCard(number, "CODE_128");
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// Request 0 is the scanner started from onClick.
		case 0:
			// The scanner answers with the number and its format name.
			if (resultCode == RESULT_OK) {
				confirmCard(intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT"));
			}
			break;
		case 1:
			// On any other result the user stays here and can scan or type again.
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		case R.id.LinearLayout_AddAutomatic:
			// Without autofocus the scanner still opens; the toast only suggests typing the
			// number.
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
				Toast.makeText(this, "您的裝置沒有自動對焦，建議您手動輸入條碼。", Toast.LENGTH_LONG).show();
			}
			startActivityForResult(new Intent(this, CaptureActivity.class), 0);
			break;
		case R.id.LinearLayout_AddManual:
			showManualInputDialog();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membership_card_add_list);

		loadExtras();
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Labelled with the store id, so views of different stores can be told apart.
		AnalyticsTracker.getInstance().trackScreenWithLabel(this, getClass().getName(), cardData.storeId);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
