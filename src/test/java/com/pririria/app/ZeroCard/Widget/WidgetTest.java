package com.pririria.app.ZeroCard.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.MembershipCard.Cards;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The one-card widget, the e-receipt and three-card widget with its tabs and re-pick. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private final Application app = Cards.app();
	/**
	 * Robolectric's manager keeps each created widget's last views; getViewFor builds them for
	 * reading.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private <T extends Activity> T configure(Class<T> screen, int widgetId) throws Exception {
		T activity = Cards.open(screen, new Intent(app, screen).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		// Rows can be clicked only once the list adapter is set. Before that, clickRow has nothing
		// to find.
		Cards.until(() -> ((ListView) activity.findViewById(R.id.ListView)).getAdapter() != null);
		return activity;
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	@Test
	public void oneCardWidgetShowsThePickedCard() throws Exception {
		Cards.insert(Cards.card("A0001", "晨光咖啡", "2901010001"));
		int id = widgets.createWidget(Widget_1.class, R.layout.zc_widget_1);
		WidgetConfigure_1 configure = configure(WidgetConfigure_1.class, id);
		Cards.clickRow((ListView) configure.findViewById(R.id.ListView), "storeName", "晨光咖啡", R.id.RelativeLayout_MembershipList);
		// The launcher keeps a configured widget only on RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		assertEquals("晨光咖啡 2901010001", text(id, R.id.TextView_Name) + " " + text(id, R.id.TextView_Barcode));
	}

	@Test
	public void threeCardWidgetSwitchesTabsAndRepicks() throws Exception {
		// The "/" and "+" check that the number reaches the widget exactly as stored.
		AppConfig.setEReceiptNumber(app, "/ABC+123");
		Cards.insert(Cards.card("A0001", "晨光咖啡", "2901010001"));
		Cards.insert(Cards.card("H0001", "好鄰居藥局", "88001"));
		// A0002 and A0003 are the third and fourth cards, picked later in the edit screen.
		Cards.insert(Cards.card("A0002", "綠野超市", "1"));
		Cards.insert(Cards.card("A0003", "星河書店", "2"));
		int id = widgets.createWidget(Widget_2.class, R.layout.zc_widget_2);
		WidgetConfigure_2 configure = configure(WidgetConfigure_2.class, id);
		ListView list = (ListView) configure.findViewById(R.id.ListView);
		Cards.clickRow(list, "storeName", "晨光咖啡", R.id.RelativeLayout_MembershipList);
		Cards.clickRow(list, "storeName", "好鄰居藥局", R.id.RelativeLayout_MembershipList);
		configure.findViewById(R.id.Button_Finish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The first tab shows the e-receipt number as its barcode, and the card labels follow the
		// pick order.
		assertEquals("/ABC+123 晨光咖啡 好鄰居藥局", text(id, R.id.TextView_Barcode) + " " + text(id, R.id.TextView_Card1) + " " + text(id, R.id.TextView_Card2));

		// Sent straight to the provider, as tapping the second tab would send it. The barcode then
		// switches to that card's number.
		new Widget_2().onReceive(app, new Intent("ACTION_Card2").putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		assertEquals("88001", text(id, R.id.TextView_Barcode));

		// The edit screen opens with the two cards already picked.
		WidgetConfigure_2Edit edit = configure(WidgetConfigure_2Edit.class, id);
		list = (ListView) edit.findViewById(R.id.ListView);
		// four picked are refused; the re-pick of one keeps none of them
		Cards.clickRow(list, "storeName", "綠野超市", R.id.RelativeLayout_MembershipList);
		Cards.clickRow(list, "storeName", "星河書店", R.id.RelativeLayout_MembershipList);
		edit.findViewById(R.id.Button_Finish).performClick();
		// Four picked cards are refused, and the screen stays open.
		assertFalse(edit.isFinishing());
		// Clicking a picked row again unpicks it. These three clicks leave only 好鄰居藥局.
		for (String name : new String[] {"晨光咖啡", "綠野超市", "星河書店"})
			Cards.clickRow(list, "storeName", name, R.id.RelativeLayout_MembershipList);
		edit.findViewById(R.id.Button_Finish).performClick();
		// The one card left fills the first slot and the second is empty, hence the trailing
		// space.
		assertEquals("好鄰居藥局 ", text(id, R.id.TextView_Card1) + " " + text(id, R.id.TextView_Card2));
	}
}
