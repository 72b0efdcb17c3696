package com.pririria.app.ZeroCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.About.About;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.EReceipt.EReceiptAdd;
import com.pririria.app.ZeroCard.Illustration.Illustration;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.MembershipCard.MembershipCardAddList;
import com.pririria.app.ZeroCard.MembershipCard.MembershipCardList;
import com.pririria.app.ZeroCard.Setting.Setting;
import com.pririria.app.ZeroCard.TaskLogin.TaskLogin;
import com.pririria.app.ZeroCard.database.StoreDatabase;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The launch, the home menu, the store database update, card suggestions, a pushed text, help. */
@RunWith(RobolectricTestRunner.class)
public class ZeroCardMenuTest {
	private LocalServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		server = LocalServer.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The menu as the first page opens it, once its store database check has answered. */
	private ZeroCardMenu launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher intent starts the first page as the home screen would.
		ZeroCardFirstPage first = Robolectric.buildActivity(ZeroCardFirstPage.class, launcher).setup().get();
		Cards.until(() -> shadowOf(first).peekNextStartedActivity() != null);
		ZeroCardMenu menu = Cards.next(first, ZeroCardMenu.class);
		// The store database check shows a ProgressDialog while it runs. The menu is ready once
		// none is showing.
		Cards.until(() -> !checking());
		return menu;
	}

	private static boolean checking() {
		// Dismissed dialogs stay in this list, so only the showing ones count.
		for (Object d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && ((ProgressDialog) d).isShowing())
				return true;
		return false;
	}

	/** Presses OK on the latest dialog and waits for what it starts. */
	private static void ok() throws Exception {
		Cards.press(DialogInterface.BUTTON_POSITIVE);
		Cards.until(() -> !checking());
	}

	@Test
	public void launchCopiesTheStoreDatabaseAndOpensTheMenu() throws Exception {
		ZeroCardMenu menu = launch();
		// The copied database file is named after the kept version plus ".db".
		StoreDatabase stores = new StoreDatabase(app, AppConfig.getStoreNameDbVersion(app) + ".db");
		stores.open();
		Cursor c = stores.queryStoreById("A0001");
		assertTrue(c.moveToFirst());
		assertEquals("晨光咖啡", c.getString(c.getColumnIndex("store_name")));
		c.close();
		stores.close();
		// the check answers: the server offers the database the app has
		assertEquals(AppConfig.getStoreNameDbVersion(app), ZeroCardApi.getUpgradeInfo().storeDbName);
		// No cards are inserted, so the count reads 0 followed by the unit.
		assertEquals("0" + app.getString(R.string.membership_card_unit), ((TextView) menu.findViewById(R.id.TextView_MembershipNumber)).getText().toString());
	}

	@Test
	public void tilesOpenTheirScreensAndBackTwiceExits() throws Exception {
		ZeroCardMenu menu = launch();
		// The first visit asks about tasks, and OK starts TaskLogin.
		assertEquals(app.getString(R.string.zerocard_to_task_1), shadowOf(Cards.dialog()).getMessage().toString());
		ok();
		assertEquals(TaskLogin.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.homeTeach).getVisibility());
		menu.findViewById(R.id.Button_Menu_Start).performClick();
		assertEquals(View.GONE, menu.findViewById(R.id.homeTeach).getVisibility());
		// Tiles and screens pair by index, so both arrays must keep the same order.
		int[] tiles = {R.id.RelativeLayout_MembershipCard, R.id.RelativeLayout_Task, R.id.RelativeLayout_EReceipt, R.id.RelativeLayout_Illustration, R.id.RelativeLayout_About};
		Class<?>[] screens = {MembershipCardList.class, TaskLogin.class, EReceiptAdd.class, Illustration.class, About.class};
		for (int i = 0; i < tiles.length; i++) {
			menu.findViewById(tiles[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each click is checked
			// against its own start.
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		Illustration help = Cards.open(Illustration.class, new Intent(app, Illustration.class));
		assertEquals("http://service.example/api/faq/", shadowOf((WebView) help.findViewById(R.id.WebView)).getLastLoadedUrl());
		// The first finish only shows the toast and keeps the menu open. The second one closes it.
		menu.finish();
		assertFalse(menu.isFinishing());
		assertEquals(app.getString(R.string.touch_again_to_close), ShadowToast.getTextOfLatestToast());
		menu.finish();
		assertTrue(menu.isFinishing());
		ZeroCardMenu again = Cards.open(ZeroCardMenu.class, new Intent(app, ZeroCardMenu.class));
		again.findViewById(R.id.RelativeLayout_Setting).performClick();
		assertEquals(Setting.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		// Opening Setting also finishes the menu.
		assertTrue(again.isFinishing());
	}

	/** A newer store database on the server is downloaded, checked and used; then its partner stores are offered. */
	@Test
	public void newStoreDatabaseThenSuggestedCardsByJoinType() throws Exception {
		// Works on a copy under target so the packaged asset stays as it is. REPLACE_EXISTING lets
		// reruns overwrite it.
		File newer = new File("target/stores-v2.db");
		Files.copy(new File("target/assets/a39da1442e34d59acda3f2ad8de9855c014346bc.db.mp3").toPath(), newer.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty("zerocard.storedb", newer.getPath());
		try {
			ZeroCardMenu menu = launch();
			assertEquals(app.getString(R.string.download_storename_choose), shadowOf(Cards.dialog()).getMessage().toString());
			ok();
			// The kept version is the file's name without ".db", matching the naming used to open
			// the database.
			assertEquals("stores-v2", AppConfig.getStoreNameDbVersion(app));
			assertTrue(shadowOf(Cards.dialog()).getMessage().toString().startsWith(app.getString(R.string.download_db_message_new_1) + " 1 " + app.getString(R.string.download_db_message_new_2)));
			ok();
			// Only showing dialogs with a positive button and a title starting 建立 are pressed.
			// Older dialogs remain in the shown list.
			for (Object d : ShadowDialog.getShownDialogs())
				if (((AlertDialog) d).isShowing() && ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE) != null && shadowOf((AlertDialog) d).getTitle().toString().startsWith("建立"))
					((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// saved() is "|"-separated, so two entries mean both offered cards were created.
			Cards.until(() -> Cards.saved().split("\\|").length == 2);
			assertTrue(Cards.saved(), Cards.saved().startsWith("A0001 2901010001"));
			assertTrue(Cards.saved(), Cards.saved().contains("A0002 "));
			assertEquals(MembershipCardAddList.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		} finally {
			// Cleared in finally, so later tests get the default database even when this one
			// fails.
			System.clearProperty("zerocard.storedb");
		}
	}

	@Test
	public void pushedTextShowsAsADialog() throws Exception {
		Cards.app();
		AppConfig.setCheckDb(app, true);
		// The same "pushtext" extra that DeviceInfo's notifications carry.
		Cards.open(ZeroCardMenu.class, new Intent(app, ZeroCardMenu.class).putExtra("pushtext", "週末會員日，全店九折"));
		assertEquals("週末會員日，全店九折", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}
}
