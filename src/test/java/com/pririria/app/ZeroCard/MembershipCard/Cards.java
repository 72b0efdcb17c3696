package com.pririria.app.ZeroCard.MembershipCard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.database.StoreDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

/** What the card screen tests share: cards in the card table, the store database, started screens. */
public class Cards {
	/**
	 * Copies the store database before any screen queries it.
	 */
	public static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		new StoreDatabase(app, "").ensureDatabaseCopied();
		return app;
	}

	public static StoreInfo2 card(String storeId, String storeName, String number) {
		StoreInfo2 card = new StoreInfo2();
		card.storeId = storeId;
		card.storeName = storeName;
		card.barcodeNumber = number;
		// Uses the hyphenated name, which parseBarcodeFormat also accepts.
		card.barcodeFormat = "CODE-128";
		return card;
	}

	/** Saves the card and gives it its row id, as the list hands it on. */
	public static StoreInfo2 insert(StoreInfo2 card) {
		MembershipCardDatabase db = new MembershipCardDatabase(RuntimeEnvironment.getApplication());
		db.open();
		// The long row id is narrowed to int.
		card.rowId = (int) db.insertCard(RuntimeEnvironment.getApplication(), card);
		db.close();
		return card;
	}

	/** "storeId number note|..." of the card table. */
	public static String saved() {
		MembershipCardDatabase db = new MembershipCardDatabase(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.queryAll();
		String rows = "";
		// Every row ends with "|", so an empty table gives "".
		while (c.moveToNext())
			rows += c.getString(c.getColumnIndex("cardId")) + " " + c.getString(c.getColumnIndex("barcodeNumber")) + " " + c.getString(c.getColumnIndex("storeNote")) + "|";
		c.close();
		db.close();
		return rows;
	}

	/** One column of the first card. */
	public static String first(String column) {
		MembershipCardDatabase db = new MembershipCardDatabase(RuntimeEnvironment.getApplication());
		db.open();
		Cursor c = db.queryAll();
		// Needs at least one card: on an empty table moveToFirst returns false and reading the
		// column fails.
		c.moveToFirst();
		String value = c.getString(c.getColumnIndex(column));
		c.close();
		db.close();
		return value;
	}

	public static Intent with(Class<?> screen, StoreInfo2 card) {
		Bundle b = new Bundle();
		card.writeToBundle(b);
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(b);
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() runs the screen through create, start and resume.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen the activity started last, opened with the intent it was given. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		// The intent is peeked first, so it is taken off the queue only when it matches.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(screen.getName()))
			throw new AssertionError("did not start " + screen.getSimpleName() + ": " + intent);
		return open(screen, shadowOf(from).getNextStartedActivity());
	}

	/** Hands the screen's result to the screen that started it for that result. */
	public static void returnTo(Activity caller, Activity screen) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		// This takes the request off the queue. The caller must have started a screen for a
		// result, or the request is null.
		shadowOf(caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** Clicks the row's view that holds the listener under the row's key. */
	public static void clickRow(ListView list, String key, Object value, int viewId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (value.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get(key))) {
				// A fresh row view is built for the click, so the listener comes from the row's
				// map.
				list.getAdapter().getView(i, null, list).findViewById(viewId).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + value);
	}

	public static AlertDialog dialog() {
		// Only the latest dialog is reachable here.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Runs the main looper until the screens' worker threads have posted what the test waits for. */
	public static void until(Callable<Boolean> done) throws Exception {
		// At most 400 rounds with a 25 ms sleep each, about ten seconds, before giving up.
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One last check after the loop, so a condition met during the final round still passes.
		if (!done.call())
			throw new AssertionError("timed out");
	}

	/** Runs the main looper a while, for a worker whose end a closed screen must not show. */
	public static void awhile() throws Exception {
		// Runs until the clock passes 1500 ms from now.
		final long end = System.currentTimeMillis() + 1500;
		until(() -> System.currentTimeMillis() > end);
	}

	/** Presses a button of the latest dialog; its listener runs from the main looper. */
	public static void press(int button) {
		dialog().getButton(button).performClick();
		// The click's listener work is posted to the main looper, so the looper is idled before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
