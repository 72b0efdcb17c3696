package com.pririria.app.ZeroCard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.MembershipCard.MembershipCardContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The full-screen barcode, a store's fan page. */
@RunWith(RobolectricTestRunner.class)
public class ZeroCardScreensTest {
	/**
	 * Progress 10 on the brightness bar is stored as 0.9 and applied to the window at once;
	 * progress 30 on the size bar is stored as 0.3.
	 */
	@Test
	public void barcodeKeepsBrightnessAndSize() {
		Application app = Cards.app();
		Barcode barcode = Cards.open(Barcode.class, new android.content.Intent(app, Barcode.class)
				.putExtra("barcodeNumber", "2901010001").putExtra("barcodeFormat", "CODE-128"));
		((SeekBar) barcode.findViewById(R.id.SeekBar)).setProgress(10);
		((SeekBar) barcode.findViewById(R.id.SeekBar_Size)).setProgress(30);
		assertEquals("0.9 0.3", AppConfig.getBarcodeLight(app) + " " + AppConfig.getBarcodeSize(app));
		assertEquals(0.9f, barcode.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	/** The fan-page button of a card's screen opens ZeroCardWebView on the store's page. */
	@Test
	public void fanPageOpensInTheWebView() {
		Cards.app();
		MembershipCardContent content = Cards.open(MembershipCardContent.class, Cards.with(MembershipCardContent.class,
				Cards.insert(Cards.card("A0001", "晨光咖啡", "2901010001"))));
		GridView grid = (GridView) content.findViewById(R.id.GridView);
		((View.OnClickListener) ((Map<?, ?>) grid.getAdapter().getItem(5)).get("BoxTouch")).onClick(grid);
		ZeroCardWebView page = Cards.next(content, ZeroCardWebView.class);
		assertEquals("晨光咖啡", ((TextView) page.findViewById(R.id.TextView_Title)).getText().toString());
		// The page title is the card's store name, and the WebView is loaded with that store's fan
		// page.
		assertEquals("http://zerocard.example/fanpage/101", shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl());
	}
}
