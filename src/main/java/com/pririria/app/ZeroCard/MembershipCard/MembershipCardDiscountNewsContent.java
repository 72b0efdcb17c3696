package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.ZeroCardWebView;
import com.pririria.app.ZeroCard.model.MessageInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;

/**
 * One promo message of a store (StoreInfo2 and MessageInfo extras in one bundle): its subject, its
 * picture and content as HTML, and, when it has a URL, a button named by its reftext that opens
 * the page.
 */
public class MembershipCardDiscountNewsContent extends Activity implements View.OnClickListener {

	private StoreInfo2 storeInfo = new StoreInfo2();
	private MessageInfo message = new MessageInfo();

	private void setupViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		((TextView) findViewById(R.id.TextView_StoreName)).setText(storeInfo.storeName);
		((TextView) findViewById(R.id.TextView_Title)).setText(message.subject);

		// The picture markup comes before the content, so it shows above the text.
		WebView webView = (WebView) findViewById(R.id.WebView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Same base URL as the message list uses for the picture.
		webView.loadDataWithBaseURL("http://cards.example/", message.pictureWebview + message.content,
				"text/html", "utf-8", "http://cards.example/");

		Button linkButton = (Button) findViewById(R.id.Button_Link);
		// An empty url hides the button; an empty reftext keeps the layout's own label.
		if (message.url.equals("")) {
			linkButton.setVisibility(View.GONE);
		} else {
			if (!message.refText.equals(""))
				linkButton.setText(message.refText);
			linkButton.setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		case R.id.Button_Link:
			// The link opens in the app's own web view screen, titled with the subject.
			Intent intent = new Intent(this, ZeroCardWebView.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", message.subject);
			bundle.putString("webview", message.url);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.membership_card_discount_content);

		// Both models read the same bundle, so the caller puts their fields side by side.
		Bundle extras = getIntent().getExtras();
		storeInfo.readFromBundle(extras);
		message.readFromBundle(extras);
		setupViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Labelled with the promo id, not the store id.
		AnalyticsTracker.getInstance().trackScreenWithLabel(this, getClass().getName(), message.promoId);
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
