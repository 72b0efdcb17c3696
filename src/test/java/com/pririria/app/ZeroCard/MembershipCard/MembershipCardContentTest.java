package com.pririria.app.ZeroCard.MembershipCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Barcode;
import com.pririria.app.ZeroCard.database.StoreDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A card's screen, and editing and deleting a card. */
@RunWith(RobolectricTestRunner.class)
public class MembershipCardContentTest {
	private LocalServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		server = LocalServer.start();
		app = Cards.app();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Row i of the grid as its map: "BoxNum" holds the badge, "BoxTouch" the click listener.
	 */
	private static Map<?, ?> button(GridView grid, int i) {
		return (Map<?, ?>) grid.getAdapter().getItem(i);
	}

	/** The store's buttons come from its config, the coupon count from the server; share and long press. */
	@Test
	public void cardScreenOffersTheStoresFunctions() throws Exception {
		StoreInfo2 card = Cards.insert(Cards.card("A0001", "晨光咖啡", "2901010001"));
		MembershipCardContent content = Cards.open(MembershipCardContent.class, Cards.with(MembershipCardContent.class, card));
		final GridView grid = (GridView) content.findViewById(R.id.GridView);
		// A0001's config gives seven buttons; the share button is the last, at index 6.
		assertEquals(7, grid.getAdapter().getCount());
		// The coupon count at index 1 comes from the server later; the clicks wait for it.
		Cards.until(() -> button(grid, 1).get("BoxNum") != null);

		((View.OnClickListener) button(grid, 6).get("BoxTouch")).onClick(grid);
		Intent share = shadowOf(content).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text ends in ":" and the card's number.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(":2901010001"));

		content.findViewById(R.id.ImageView_CardPicture).performLongClick();
		Barcode barcode = Cards.next(content, Barcode.class);
		assertEquals("2901010001", barcode.getIntent().getStringExtra("barcodeNumber"));
		// the size bar, which shares its row, resizes the picture on screen
		View picture = barcode.findViewById(R.id.ImageView_BarcodePicture), bar = barcode.findViewById(R.id.SeekBar_Size);
		((SeekBar) bar).setProgress(50);
		// Runs the layout pass; without it the picture's width is not yet updated.
		shadowOf(Looper.getMainLooper()).idle();
		int half = picture.getWidth();
		((SeekBar) bar).setProgress(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(picture.getWidth() > half && bar.getWidth() > ((View) bar.getParent()).getWidth() / 2);
	}

	/** A function the app does not know, listed first: the promo badge clears on its own button. */
	@Test
	public void badgeClearsOnItsButtonPastAnUnknownFunction() throws Exception {
		// The store database file is named after the store-name db version; a different name would
		// open an empty database.
		StoreDatabase stores = new StoreDatabase(app, AppConfig.getStoreNameDbVersion(app) + ".db");
		stores.open();
		// "lottery" is listed first and the app skips it, so promo lands at index 0 and coupon at
		// 1.
		stores.updateStoreConfig("A0001", "{\"func\":[\"lottery\",\"promo_list\",\"coupon\"]}");
		stores.close();
		StoreInfo2 card = Cards.card("A0001", "晨光咖啡", "2901010001");
		// 0 means the promos are unread, so the promo button starts with a badge.
		card.isReadDiscount = 0;
		MembershipCardContent content = Cards.open(MembershipCardContent.class, Cards.with(MembershipCardContent.class, card));
		final GridView grid = (GridView) content.findViewById(R.id.GridView);
		// promo, coupon, share
		assertEquals(3, grid.getAdapter().getCount());
		Cards.until(() -> button(grid, 1).get("BoxNum") != null);
		((View.OnClickListener) button(grid, 0).get("BoxTouch")).onClick(grid);
		// Answers the promo screen with RESULT_OK, as coming back from reading it.
		shadowOf(content).receiveResult(shadowOf(content).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		// Only the promo badge clears; the coupon count at index 1 stays "2".
		assertEquals(null, button(grid, 0).get("BoxNum"));
		assertEquals("2", button(grid, 1).get("BoxNum"));
	}

	@Test
	public void editChangesTheCardThenShowsTheList() throws Exception {
		StoreInfo2 card = Cards.card("10000", "巷口健身房", "4710088620019");
		// An EAN-13 number; "78" typed later cannot be drawn in that format.
		card.barcodeFormat = "EAN-13";
		Cards.insert(card);
		MembershipCardContent content = Cards.open(MembershipCardContent.class, Cards.with(MembershipCardContent.class, card));
		content.findViewById(R.id.Button_Edit).performClick();
		// The card's screen closes as the edit opens, so after Finish the list shows, not the
		// card.
		assertTrue(content.isFinishing());
		MembershipCardEdit edit = Cards.next(content, MembershipCardEdit.class);
		assertEquals("4710088620019", ((EditText) edit.findViewById(R.id.EditText_BarcodeNumber)).getText().toString());
		((EditText) edit.findViewById(R.id.EditText_BarcodeNumber)).setText("78");
		((EditText) edit.findViewById(R.id.EditText_Note)).setText("三樓");
		edit.findViewById(R.id.RelativeLayout_Finish).performClick();
		assertEquals("10000 78 三樓|", Cards.saved());
		// a changed number is typed: CODE-128, which can draw it
		assertEquals("CODE-128", Cards.first("barcodeFormat"));
		Cards.next(edit, MembershipCardList.class);
	}

	/** A card the list read from its smart table carries that table's row id; the right card goes. */
	@Test
	public void deleteRemovesTheCardAndItsPushedShop() throws Exception {
		Cards.insert(Cards.card("10000", "巷口健身房", "77"));
		StoreInfo2 card = Cards.insert(Cards.card("A0001", "晨光咖啡", "2901010001"));
		// Inserting a partner card adds its id to the push JSON; the delete must take it out
		// again.
		assertTrue(AppConfig.getSubmitPushJson(app).contains("A0001"));
		// 99 is not the card's position; the delete must still remove A0001 and leave 10000.
		card.rowId = 99;
		MembershipCardEdit edit = Cards.open(MembershipCardEdit.class, Cards.with(MembershipCardEdit.class, card));
		edit.findViewById(R.id.Button_Delete).performClick();
		Cards.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("10000 77 |", Cards.saved());
		assertFalse(AppConfig.getSubmitPushJson(app).contains("A0001"));
		assertTrue(edit.isFinishing());
	}
}
