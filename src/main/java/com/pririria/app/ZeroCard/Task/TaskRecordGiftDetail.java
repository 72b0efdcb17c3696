/*
 * Shows the details of one redeemed gift, chosen by the tradeId and isRead extras that TaskRecord
 * supplies. onCreate reads the extras and prepares the WebView, then loadGift fetches the detail
 * and its picture on a worker thread and fills every field on the UI thread through the handler.
 * readFlag decides the result: finish() returns RESULT_OK only while it is 1, which makes
 * TaskRecord clear and reload its gift list, and a failed load sets it to 0 first so no reload
 * follows.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.GiftDetail;

/*
 * 此頁面為顯示兌換禮券的詳細資訊
 */

public class TaskRecordGiftDetail extends Activity implements OnClickListener {

	private ProgressDialog loadingDialog;
	private WebView webView;
	private String tradeId; // 要顯示的TradeId
	private Handler handler = new Handler();
	/**
	 * Starts as the isRead extra; only the value 1 makes finish() report a change to the caller.
	 */
	private int readFlag; // 已讀或未讀
	/**
	 * Written by the worker thread before the UI runnable is posted, and read only inside that
	 * runnable.
	 */
	private Bitmap picture;

	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();
		tradeId = extras.getString("tradeId");
		readFlag = extras.getInt("isRead");
	}// readIntentExtras

	private void initViews() {
		findViewById(R.id.Button_Back).setOnClickListener(this);

		final ProgressBar progressBar = ((ProgressBar) findViewById(R.id.ProgressBar));
		webView = ((WebView) findViewById(R.id.WebView));
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {
			// The progress bar stays visible from page start to page finish, and both changes are
			// posted through the handler onto the UI thread.
			public void onPageFinished(WebView view, String url) {
				handler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
				super.onPageFinished(view, url);
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				handler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				super.onPageStarted(view, url, favicon);
			}
		});
	}// initViews

	private void loadGift() {
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.reading),
				false, true, new DialogInterface.OnCancelListener() {

					// Cancelling only closes the dialog; the fetch continues and its runnable
					// still fills the page.
					public void onCancel(DialogInterface dialogInterface) {
					}
				});
		new Thread() {
			public void run() {
				final GiftDetail detail = ZeroCardApi.getTradeRecordDetail(
						TaskRecordGiftDetail.this, tradeId);
				// The picture is loaded only when the detail and its picture field both exist;
				// otherwise picture stays null and the image view keeps its layout default.
				if (detail != null && detail.giftPic != null) {
					picture = TaskHelper.loadImage(detail.giftPic);
				}
				handler.post(new Runnable() {
					public void run() {
						loadingDialog.dismiss();
						if (detail != null) {
							// 獎品圖片處理
							if (picture != null) {
								ImageView pictureView = ((ImageView) findViewById(R.id.ImageView_Picture));
								pictureView.setImageBitmap(picture);
							}

							// 獎品名稱
							TextView nameView = ((TextView) findViewById(R.id.TextView_GiftName));
							nameView.setText(detail.giftName);

							// 兌換數量
							TextView numberView = ((TextView) findViewById(R.id.TextView_Number));
							numberView.setText(detail.qty + "份");

							// 獎品點數
							TextView pointView = ((TextView) findViewById(R.id.TextView_Point));
							pointView.setText(detail.pt + "點");

							// 兌換點數
							TextView gPointView = ((TextView) findViewById(R.id.TextView_GiftPoint));
							gPointView.setText(detail.giftPt);

							// 收件姓名
							TextView nameTxtView = ((TextView) findViewById(R.id.TextView_Name));
							nameTxtView.setText(detail.name);

							// 收件地址
							TextView addressView = ((TextView) findViewById(R.id.TextView_Address));
							addressView.setText(detail.address);

							// 收件電話
							TextView phoneView = ((TextView) findViewById(R.id.TextView_Phone));
							phoneView.setText(detail.tel);

							// 兌換日期
							TextView dateView = ((TextView) findViewById(R.id.TextView_Date));
							dateView.setText(DialogHelper
									.formatDate(detail.txnTs * 1000L));

							// 身分證字號
							if (detail.taxId != null
									&& detail.taxId.length() > 9) {
								// The length check above guarantees at least 10 characters so
								// substring(7, 10) stays in range; the result keeps characters 0-2
								// and 7-9 and puts four asterisks in place of 3-6, so any
								// character past index 9 is dropped, and a shorter id leaves the
								// view untouched.
								String idMask = detail.taxId.substring(0, 3)
										+ "****"
										+ detail.taxId.substring(7, 10);
								TextView idView = ((TextView) findViewById(R.id.TextView_IdNum));
								idView.setText(idMask);
							}

							// LineId
							if (detail.lineId != null
									&& !detail.lineId.equals("")) {
								// The LineId and Email rows appear only for non-empty values;
								// otherwise their layouts keep the visibility set in the layout
								// file.
								findViewById(R.id.LinearLayout_LineId)
										.setVisibility(View.VISIBLE);
								TextView lineIdView = ((TextView) findViewById(R.id.TextView_LineId));
								lineIdView.setText(detail.lineId);
							}

							// Email
							if (detail.email != null && !detail.email.equals("")) {
								findViewById(R.id.LinearLayout_Email)
										.setVisibility(View.VISIBLE);
								TextView emailView = ((TextView) findViewById(R.id.TextView_Email));
								emailView.setText(detail.email);
							}

							// 讀取頁面內容
							webView.loadDataWithBaseURL("http://app.example/",
									detail.giftBody, "text/html", "utf-8",
									"http://app.example/");

							// 是否顯示發送相關內容
							if (detail.sent == 0) { // 未發送
								// INVISIBLE hides the sent block but keeps its space, so the rest
								// of the layout does not move.
								findViewById(R.id.RelativeLayout_Sent)
										.setVisibility(View.INVISIBLE);
							} else { // 已發送
								findViewById(R.id.RelativeLayout_Sent)
										.setVisibility(View.VISIBLE);
								TextView sentDateView = ((TextView) findViewById(R.id.TextView_SendDate));
								sentDateView.setText(DialogHelper
										.formatDate(detail.sentTs * 1000L));
							}// if
						} else {
							// 顯示讀取失敗
							DialogHelper
									.showAlertDialog(
											TaskRecordGiftDetail.this,
											"",
											getString(R.string.t_read_fail),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Cleared so finish() sets no OK result and
													// TaskRecord does not reload for a detail that never
													// loaded.
													readFlag = 0;
													finish();
												}
											});
						}// if
					}// run
				});
			}// run
		}.start();
	}// loadGift

	/** 離開 */
	@Override
	public void finish() {
		// 如果本頁面有更新獎品的狀態，則回傳訊號給Parent
		if (readFlag == 1) {
			// The intent carries no data, because the caller checks only the result code.
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}// if
		super.finish();
	}// finish

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.Button_Back:
			// Goes through the overridden finish() so the read result is still sent back.
			finish();
			break;
		}// switch
	}// onClick

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_record_gift_detail);
		readIntentExtras();
		initViews();
		loadGift();
	}// onCreate

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the exit call in onStop to track each visible period of this screen.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}// onStart

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}// onStop
}// TaskRecordGiftDetail
