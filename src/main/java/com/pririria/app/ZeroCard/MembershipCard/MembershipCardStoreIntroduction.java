/*
 * Shows one store's introduction HTML in a WebView, with the store name as the title and the
 * average rating fetched from the server. The intent extras supply the HTML, name and id. onCreate
 * sets the themed layout, then reads the extras, builds the views and starts the rating fetch. The
 * rate button opens MembershipCardStoreStar under request 1000, and a successful result triggers a
 * fresh fetch.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.model.KeyValue;

public class MembershipCardStoreIntroduction extends Activity implements View.OnClickListener {

	private WebView webView;
	private String introHtml;
	private String storeId;
	private String storeName;
	/**
	 * Both values come from the server's comments reply. myStar is passed to the rating screen as
	 * its starting value.
	 */
	private String averageStar = "";
	private String myStar = "";
	private TextView starText;
	private ProgressDialog loadingDialog;
	/**
	 * Created on the main thread, so posted work updates views there.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Requires extras to be present; a missing key leaves its field null.
	 */
	private void readExtras() {
		Bundle bundle = getIntent().getExtras();
		introHtml = bundle.getString("introHtml");
		storeName = bundle.getString("storeName");
		storeId = bundle.getString("storeId");
	}

	private void setupViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.Button_LeaveStar).setOnClickListener(this);
		
		starText = (TextView)findViewById(R.id.TextView_StoreStar);
		webView = (WebView)findViewById(R.id.WebView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
		// Progress bar changes are posted to the main-thread handler rather than made inline.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				super.onPageStarted(view, url, favicon);
			}
			
			// mailto: links become an email intent built from the parsed address, subject, body
			// and cc. Every other URL loads inside this WebView. Returning true in both cases
			// stops the WebView from handling the URL itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d("ZeroCard", "shouldOverrideUrlLoading:"+url);
				if(url.startsWith("mailto:")) {
					// 郵件連結交給郵件程式處理
					MailTo mailTo = MailTo.parse(url);
					Intent intent =
							TaskHelper.createEmailIntent(
								MembershipCardStoreIntroduction.this,
									mailTo.getTo(),
									mailTo.getSubject(),
									mailTo.getBody(),
									mailTo.getCc());
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				return true;
			}
		});
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		
		((TextView)findViewById(R.id.TextView_Title)).setText(storeName);
		// The base URL lets relative links and resources in the HTML resolve against that host.
		webView.loadDataWithBaseURL("http://shop.example/", introHtml, "text/html", "utf-8", "http://shop.example/");
	}
	
	/**
	 * Fetches ratings on a worker thread. Element 1 of the reply is a KeyValue whose key is the
	 * average and whose value is the user's own rating. The average is halved for display, so 7
	 * becomes 3.5, matching the rating screen's two points per star.
	 */
	private void loadStar() {
		// The cancel listener does nothing, so backing out only closes the dialog while the fetch
		// continues.
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		new Thread() {
			@Override
			public void run() {
				// Get star
				String deviceId = DialogHelper.getDeviceId(MembershipCardStoreIntroduction.this);
				Object[] keyValues =
						ZeroCardApi.getComments(deviceId, storeId, "3");
				KeyValue stars = (KeyValue)keyValues[1];
				averageStar = stars.key;
				myStar = stars.value;
				final float averageShown = Integer.valueOf(averageStar).intValue() / 2.0f;
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						starText.setText(String.valueOf(averageShown));
					}
				});
			};
		}.start();
	}
	
	/**
	 * Request 1000 returns the rating just sent. loadStar then refetches both values from the
	 * server.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 1000: {
					myStar = data.getStringExtra("myStar");
					loadStar();
					break;
				}
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ImageButton_Back: {
				finish();
				break;
			}
			case R.id.Button_LeaveStar: {
				Intent intent = new Intent(this, MembershipCardStoreStar.class);
				Bundle bundle = new Bundle();
				bundle.putString("storeId", storeId);
				bundle.putString("myStar", myStar);
				intent.putExtras(bundle);
				startActivityForResult(intent, 1000);
				break;
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String themePrefix = AppConfig.getLayoutStyle(this);
        String layout = themePrefix + "_membership_card_store_intro";
        int layoutId = getResources().getIdentifier(layout, "layout", getPackageName());
        setContentView(layoutId);
        
		// Extras must be read before setupViews, which uses the title and HTML. loadStar runs last
		// because it needs storeId and starText.
		readExtras();
		setupViews();
		loadStar();
    }
	
	@Override
	public void onStart() {
		super.onStart();

		AnalyticsTracker.getInstance().trackScreen(this,getClass().getName());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this,getClass().getName());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
