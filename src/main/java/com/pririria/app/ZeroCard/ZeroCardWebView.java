package com.pririria.app.ZeroCard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;

/**
 * Shows one web page under a title. Extras: "title" for the header, "webview" for the URL, and
 * "from", the screen that opened it (1: a card's content screen).
 */
public class ZeroCardWebView extends Activity implements View.OnClickListener {

	private int from;
	private String title;
	private String url;

	private void readExtras() {
		Bundle bundle = getIntent().getExtras();
		// 0 when "from" is missing. Missing extras altogether make getExtras() null.
		from = bundle.getInt("from");
		title = bundle.getString("title");
		url = bundle.getString("webview");
	}

	private void setupViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		((TextView) findViewById(R.id.TextView_Title)).setText(title);

		WebView webView = (WebView) findViewById(R.id.WebView);
		// Links open inside this page rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zc_webview);

		// Must run before setupViews, which reads title and url.
		readExtras();
		setupViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The opener is sent as the screen label, for example "1" for a card's content screen.
		AnalyticsTracker.getInstance().trackScreenWithLabel(this, getClass().getName(), String.valueOf(from));
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
