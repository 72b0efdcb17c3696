package com.pririria.app.ZeroCard.MembershipCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.location.Location;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.MyApp;
import com.pririria.mobilelocus.LocationTracker;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The card list, and adding a card: a listed store, a partner store's issued number, a store of one's own. */
@RunWith(RobolectricTestRunner.class)
public class MembershipCardAddTest {
	private LocalServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		// Each test gets a fresh local server, so cards and comments written by one test never
		// reach the next.
		server = LocalServer.start();
		app = Cards.app();
	}

	@After
	public void stop() {
		// Stopped after every test, so the next test's start runs against a stopped server.
		server.stop();
	}

	@Test
	public void listShowsTheCardsAndSubmitsTheListedOnes() throws Exception {
		// A0001 is a listed partner store; 10000 is an own store's id, the first one
		// addStoreSavesAStoreOfOnesOwn saves.
		Cards.insert(Cards.card("A0001", "晨光咖啡", "2901010001"));
		Cards.insert(Cards.card("10000", "巷口健身房", "77"));
		// a GPS fix, past the location key check: the list takes the server's smart order
		((MyApp) app).start();
		Location fix = new Location("gps");
		fix.setLatitude(25.04);
		fix.setLongitude(121.53);
		LocationTracker.getInstance(app).onLocationChanged(fix);
		MembershipCardList list = Cards.open(MembershipCardList.class, null);
		// The flag clears once the list has finished its smart reload, so the submit JSON and rows
		// are read only after that.
		Cards.until(() -> !AppConfig.isRestartSmart(app));
		// Only A0001 is submitted; the own store 10000 stays out of the service JSON.
		assertEquals("[\"A0001\"]", AppConfig.getSubmitServiceJson(app));
		ListView cards = (ListView) list.findViewById(R.id.ListView_MembershipList);
		// Rows are read only after the waiting dialog closes.
		Cards.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// the own store stays, after the partner store
		assertEquals("巷口健身房", ((Map<?, ?>) cards.getAdapter().getItem(1)).get("storeName"));
		// After Button_SpecialCard the adapter holds one card, not two.
		list.findViewById(R.id.Button_SpecialCard).performClick();
		assertEquals(1, cards.getAdapter().getCount());
	}

	/** Store picker → MembershipCardAddList → typed number → MembershipCardAddAutomatic → RESULT_OK back. */
	@Test
	public void addListAddsATypedNumberOfAListedStore() throws Exception {
		AppConfig.setCardEditOrNot(app, false);
		AppConfig.setRestartSmart(app, false);
		MembershipCardAddStoreNameList picker = Cards.open(MembershipCardAddStoreNameList.class, null);
		// Picks the row whose "storeName" is 好鄰居藥局 and clicks its RelativeLayout_Select view.
		Cards.clickRow((ListView) picker.findViewById(R.id.ListView_StoreName), "storeName", "好鄰居藥局", R.id.RelativeLayout_Select);
		MembershipCardAddList add = Cards.next(picker, MembershipCardAddList.class);
		assertEquals("好鄰居藥局", ((TextView) add.findViewById(R.id.TextView_StoreName)).getText().toString());

		add.findViewById(R.id.LinearLayout_AddManual).performClick();
		((EditText) Cards.dialog().findViewById(R.id.EditText)).setText("4711");
		Cards.press(AlertDialog.BUTTON_POSITIVE);
		MembershipCardAddAutomatic confirm = Cards.next(add, MembershipCardAddAutomatic.class);
		((EditText) confirm.findViewById(R.id.EditText_Note)).setText("家用");
		confirm.findViewById(R.id.RelativeLayout_Finish).performClick();
		Cards.until(confirm::isFinishing);
		// H0001 is the picked store's id; each saved card reads as id, number and note, closed by
		// "|".
		assertEquals("H0001 4711 家用|", Cards.saved());
		// the list must upload and read the card table again
		assertTrue(AppConfig.isCardEditOrNot(app) && AppConfig.isRestartSmart(app));

		// Hands the confirm screen's result back to the add list, which must answer RESULT_OK in
		// turn.
		Cards.returnTo(add, confirm);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The picker closes on the add list's OK, so Back leads past it.
		Cards.returnTo(picker, add);
		assertTrue(picker.isFinishing());
	}

	/** Join type 2: the server issues the number. */
	@Test
	public void partnerStoreGetsItsNumberFromTheServer() throws Exception {
		// Created with an empty number: the number must come from the server.
		StoreInfo2 store = Cards.card("A0001", "晨光咖啡", "");
		store.joinType = "2";
		final MembershipCardAddByBD add = Cards.open(MembershipCardAddByBD.class, Cards.with(MembershipCardAddByBD.class, store));
		final TextView number = (TextView) add.findViewById(R.id.TextView_BarcodeNumber);
		// Waits until the server's number is on screen; the finish click before that would save no
		// number.
		Cards.until(() -> number.getText().length() > 0);
		add.findViewById(R.id.RelativeLayout_Finish).performClick();
		Cards.until(add::isFinishing);
		// No note was typed, so the number is followed by a space and "|".
		assertEquals("A0001 " + number.getText() + " |", Cards.saved());
	}

	@Test
	public void addStoreSavesAStoreOfOnesOwn() throws Exception {
		MembershipCardAddStoreNameList picker = Cards.open(MembershipCardAddStoreNameList.class, null);
		picker.findViewById(R.id.RelativeLayout_CoustomStore).performClick();
		MembershipCardAddStore add = Cards.next(picker, MembershipCardAddStore.class);
		((EditText) add.findViewById(R.id.EditText_StoreName)).setText("巷口健身房");
		((EditText) add.findViewById(R.id.EditText_StorePhone)).setText("02-2700-0000");
		((EditText) add.findViewById(R.id.EditText_StoreTime)).setText("06:00~23:00");
		add.findViewById(R.id.Button_AddTime).performClick();
		((EditText) add.findViewById(R.id.EditText_BarcodeNumber)).setText("77");
		add.findViewById(R.id.RelativeLayout_Finish).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("10000 77 |", Cards.saved());
		// The own store took 10000, so the counter now holds 10001 for the next one.
		assertEquals(10001, AppConfig.getCustomCardIdNumber(app));
		// one line a filled opening-time row
		assertEquals("巷口健身房 02-2700-0000 06:00~23:00", Cards.first("storeName") + " " + Cards.first("storePhone") + " " + Cards.first("storeTime"));
		Cards.returnTo(picker, add);
		assertTrue(picker.isFinishing());
	}
}
