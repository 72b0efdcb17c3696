/*
 * Adds a membership card whose number comes from the store data rather than from a scan. For
 * joinType "1" the card's cardString is the number; for "2" a serial is fetched from ZeroCardApi
 * on a worker thread while a progress dialog shows. Both are drawn and saved as CODE-128. Finish
 * inserts the card on a worker thread and returns RESULT_OK through the handler, as the automatic
 * flow does.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;

public class MembershipCardAddByBD extends Activity implements View.OnClickListener {

	private String layoutPrefix;
	private StoreInfo2 cardData;
	private Handler handler;
	private ProgressDialog progressDialog;

	private EditText noteEdit;
	private RelativeLayout finishLayout;
	/**
	 * Set when the loading dialog is cancelled; read in the posted runnable to drop the result.
	 */
	private boolean cancelled;

	public MembershipCardAddByBD() {
		layoutPrefix = "s00";
		cardData = new StoreInfo2();
		handler = new Handler();
		cancelled = false;
	}

	private void loadExtras() {
		Bundle bundle = getIntent().getExtras();
		cardData.readFromBundle(bundle);
	}

	private void initViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);

		TextView storeName = (TextView) findViewById(R.id.TextView_StoreName);
		storeName.setText(cardData.storeName);

		noteEdit = (EditText) findViewById(R.id.EditText_Note);

		finishLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_Finish);
		finishLayout.setOnClickListener(this);
	}

	// 讀取各卡片的會員卡號
	private void loadCardBarcode() {
		// A joinType other than "1" or "2" draws no barcode, and barcodeNumber keeps whatever the
		// extras held.
		if (cardData.joinType.equals("1")) {
			// 使用既有卡號
			cardData.barcodeNumber = cardData.cardString;
			showBarcode();
		} else if (cardData.joinType.equals("2")) {
			// 由伺服器取得卡號
			progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling hides the dialog but does not stop the fetch; the posted runnable
					// then skips every UI step.
					cancelled = true;
				}
			});

			Thread loadCardThread = new Thread() {
				public void run() {
					final String serial = ZeroCardApi.getSerial(MembershipCardAddByBD.this, cardData.storeId);
					// An empty serial counts as failure and leaves barcodeNumber as it was.
					if (!serial.equals("")) {
						cardData.barcodeNumber = serial;
					}

					handler.post(new Runnable() {
						public void run() {
							// With the flag set, a cancelled load shows neither the barcode nor
							// the error alert.
							if (cancelled == false) {
								progressDialog.dismiss();
								if (serial.equals("")) {
									DialogHelper.showAlertDialog(MembershipCardAddByBD.this, "", "無法取得會員卡號，請稍候再試。", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// Closing after a failed fetch still returns RESULT_OK
											// to the caller.
											setResult(Activity.RESULT_OK);
											finish();
										}
									});
								} else {
									showBarcode();
								}
							}
						}
					});
				}
			};

			loadCardThread.start();
		}
	}

	private void showBarcode() {
		// Always CODE_128; the matching name is written so the saved card records "CODE-128".
		BarcodeFormat format = BarcodeFormat.CODE_128;
		cardData.barcodeFormat = "CODE-128";

		// Same 450×100 size as the other card screens.
		Bitmap barcode = DialogHelper.encodeBarcodeBitmap(cardData.barcodeNumber, format, 450, 100);
		ImageView barcodeImage = (ImageView) findViewById(R.id.ImageView_BarcodePicture);
		TextView barcodeNumber = (TextView) findViewById(R.id.TextView_BarcodeNumber);
		barcodeImage.setImageBitmap(barcode);
		barcodeNumber.setText(cardData.barcodeNumber);
	}

	private void addCard() {
		// Cancelling this dialog does nothing, and the insert below still runs.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.waiting), false, true, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		Thread thread = new Thread() {
			public void run() {
				// Read on the worker thread just before the insert, so the note typed before
				// Finish is saved.
				cardData.note = noteEdit.getText().toString();
				MembershipCardDatabase database = new MembershipCardDatabase(MembershipCardAddByBD.this);
				database.open();
				final long result = database.insertCard(MembershipCardAddByBD.this, cardData);
				database.close();

				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						// -1 from insertCard is treated as failure; any other value as success.
						if (result == -1) {
							DialogHelper.showAlertDialog(MembershipCardAddByBD.this, "", getString(R.string.add_card_fail), null);
						} else {
							AppConfig.setCardEditOrNot(MembershipCardAddByBD.this, true);
							AppConfig.setRestartSmart(MembershipCardAddByBD.this, true);
							Intent intent = new Intent();
							// Set before finish so the caller sees RESULT_OK once the card is
							// saved.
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

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back: {
			finish();
		}
		break;
		case R.id.RelativeLayout_Finish: {
			addCard();
		}
		break;
		}
	}

	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		layoutPrefix = AppConfig.getLayoutStyle(this);
		// Layout name comes from the theme prefix, e.g. "s00_membership_add_by_db".
		String pageName = layoutPrefix + "_" + "membership_add_by_db";
		int resourceID = getResources().getIdentifier(pageName, "layout", getPackageName());
		setContentView(resourceID);

		// Extras must load first: initViews shows the store name and loadCardBarcode reads
		// joinType, cardString and storeId.
		loadExtras();
		initViews();
		loadCardBarcode();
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
