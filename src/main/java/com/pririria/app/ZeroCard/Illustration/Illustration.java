/*
 * Shows a help page in a WebView, with the page title copied into the header and a home button
 * that closes the screen. onCreate sets the URL before initViews, because initViews starts loading
 * at once. When each page finishes loading, its title is posted through the handler to the title
 * view.
 */
package com.pririria.app.ZeroCard.Illustration;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;

public class Illustration extends Activity implements View.OnClickListener {

	/**
	 * Created with the activity, so it posts to the thread the activity was built on, which is the
	 * UI thread.
	 */
	private Handler handler = new Handler();
	private WebView webView;
	private TextView titleView;
	private String url;
	private String layoutPrefix;

	public Illustration() {
		layoutPrefix = "s00";
		// Stays empty until onCreate assigns the page address.
		url = "";
	}

	private void initViews() {
		findViewById(R.id.ImageButton_Home).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.TextView_Title);

		webView = (WebView) findViewById(R.id.WebView);

		WebViewClient viewClient = new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d("ZeroCard", "WebView:onPageStarted:" + url);
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				Log.d("ZeroCard", "WebView:onPageFinished:" + url);
				// Read from the field, which is the same WebView this client is set on; a null
				// title keeps the header's existing text.
				final String title = webView.getTitle();

				handler.post(new Runnable() {
					public void run() {
						if (title != null) titleView.setText(title);
					}
				});

				super.onPageFinished(view, url);
			}
		};

		webView.setWebViewClient(viewClient);
		webView.loadUrl(url);

		WebSettings settings = webView.getSettings();
		// Zoom controls and JavaScript are enabled on the view's settings.
		settings.setBuiltInZoomControls(true);
		settings.setJavaScriptEnabled(true);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Home: {
			finish();
		}
		break;
		}
	}

	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		layoutPrefix = AppConfig.getLayoutStyle(this);
		String pageName = layoutPrefix + "_" + "illustration";
		int resourceID = getResources().getIdentifier(pageName, "layout", getPackageName());
		setContentView(resourceID);

		// Must be set before initViews, which passes it to loadUrl.
		url = "http://service.example/api/faq/";

		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		tracker.trackScreen(this, "IllustrationContentPage");
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker tracker = AnalyticsTracker.getInstance();
		tracker.trackScreenExit(this, "IllustrationContentPage");
	}
}
