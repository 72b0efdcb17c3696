package com.pririria.app.ZeroCard.MembershipCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.database.CouponDatabase;
import com.pririria.app.ZeroCard.model.CouponInfo;
import com.pririria.app.ZeroCard.model.ShopInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import localserver.LocalServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The store's functions on a card's screen, against the local card backend. */
@RunWith(RobolectricTestRunner.class)
public class MembershipCardStoreTest {
	private LocalServer server;
	private Application app;
	private StoreInfo2 cafe;

	@Before
	public void start() throws Exception {
		server = LocalServer.start();
		app = Cards.app();
		// the account the screens before these ones made
		DialogHelper.getDeviceId(app);
		cafe = Cards.card("A0001", "晨光咖啡", "2901010001");
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Cancels the waiting dialog and goes back; the worker's late end then shows no new dialog. */
	private static void cancelAndLeaveShowsNoAlert(Activity screen) throws Exception {
		// The waiting dialog is kept so the end can check that no other dialog came after it.
		Dialog waiting = ShadowDialog.getLatestDialog();
		waiting.cancel();
		screen.findViewById(R.id.ImageButton_Back).performClick();
		Cards.awhile();
		// Still the same latest dialog: the worker ended without showing an alert on the closed
		// screen.
		assertEquals(waiting, ShadowDialog.getLatestDialog());
	}

	private static int rows(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		// -1 while the list has no adapter, so a wait for a count keeps waiting instead of
		// failing.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	@Test
	public void branchesListAndShowOneWithItsPhones() throws Exception {
		// The location passed in is what the branch info's distance is measured from.
		Intent intent = Cards.with(MembershipCardBranchs.class, cafe).putExtra("myLocationLat", 25.04).putExtra("myLocationLon", 121.53);
		MembershipCardBranchs branchs = Cards.open(MembershipCardBranchs.class, intent);
		// The local server gives A0001 two branches.
		Cards.until(() -> rows(branchs, R.id.ListView_MembershipPhoneList) == 2);
		ListView list = (ListView) branchs.findViewById(R.id.ListView_MembershipPhoneList);
		Cards.clickRow(list, "name", "西門店", R.id.RelativeLayout_MembershipPhoneList);
		MembershipCardBranchInfo info = Cards.next(branchs, MembershipCardBranchInfo.class);
		// One row per phone of the branch; 西門店 has two.
		assertEquals(2, ((LinearLayout) info.findViewById(R.id.LinearLayout_Phone)).getChildCount());
		assertTrue(((TextView) info.findViewById(R.id.TextView_Distance)).getText().toString().matches("距離您約[0-9.]+公里遠"));
		branchs.findViewById(R.id.Button_Map).performClick();
		Cards.next(branchs, MembershipCardBranchsMap.class);
	}

	/** A phone the branch data gives as a JSON number shows too. */
	@Test
	public void branchPhoneGivenAsANumberShows() throws Exception {
		ShopInfo shop = new ShopInfo();
		shop.shopName = "晨光咖啡";
		// The phone is an int in the JSON array, not a string.
		shop.phones = new JSONArray().put(227200101);
		Bundle b = new Bundle();
		shop.writeToBundle(b);
		MembershipCardBranchInfo info = Cards.open(MembershipCardBranchInfo.class, new Intent(app, MembershipCardBranchInfo.class).putExtras(b));
		assertEquals(1, ((LinearLayout) info.findViewById(R.id.LinearLayout_Phone)).getChildCount());
	}

	/** A post that fails after the screen was closed shows no alert on it. */
	@Test
	public void commentFailingAfterLeavingShowsNoAlert() throws Exception {
		MembershipCardCommentWrite write = Cards.open(MembershipCardCommentWrite.class, Cards.with(MembershipCardCommentWrite.class, cafe));
		((EditText) write.findViewById(R.id.EditText_Nickname)).setText("小明");
		// only spaces: the server refuses it
		((EditText) write.findViewById(R.id.EditText_Content)).setText("  ");
		write.findViewById(R.id.RelativeLayout_Finish).performClick();
		cancelAndLeaveShowsNoAlert(write);
	}

	/** A new comment shows once in all comments, also after a look at one's own. */
	@Test
	public void commentWrittenShowsOnceInAllComments() throws Exception {
		MembershipCardComment comments = Cards.open(MembershipCardComment.class, Cards.with(MembershipCardComment.class, cafe));
		// One comment on the server before this test writes one.
		Cards.until(() -> rows(comments, R.id.ListView_Comment) == 1);
		comments.findViewById(R.id.Button_LeaveMessage).performClick();
		MembershipCardCommentWrite write = Cards.next(comments, MembershipCardCommentWrite.class);
		((EditText) write.findViewById(R.id.EditText_Nickname)).setText("小明");
		((EditText) write.findViewById(R.id.EditText_Content)).setText("拿鐵很好喝");
		write.findViewById(R.id.RelativeLayout_Finish).performClick();
		Cards.until(write::isFinishing);
		Cards.returnTo(comments, write);
		// Two after the write: the new one appears once, not twice.
		Cards.until(() -> rows(comments, R.id.ListView_Comment) == 2);

		comments.findViewById(R.id.Button_MyMsg).performClick();
		// "Mine" shows only the comment written here.
		Cards.until(() -> rows(comments, R.id.ListView_Comment) == 1);
		comments.findViewById(R.id.Button_AllMsg).performClick();
		Cards.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Back to all: still two, the earlier "mine" load does not add a copy.
		assertEquals(2, rows(comments, R.id.ListView_Comment));
	}

	@Test
	public void couponTakenIsSavedAsMine() throws Exception {
		MembershipCardCoupon coupons = Cards.open(MembershipCardCoupon.class, Cards.with(MembershipCardCoupon.class, cafe));
		// none taken yet: the notice leads to the coupons on offer
		Cards.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Cards.press(AlertDialog.BUTTON_POSITIVE);
		// The two coupons the server offers for A0001.
		Cards.until(() -> rows(coupons, R.id.ListView) == 2);
		Cards.clickRow((ListView) coupons.findViewById(R.id.ListView), "text2", "拿鐵買一送一", R.id.RelativeLayout_TopView);
		MembershipCardCouponDetail detail = Cards.next(coupons, MembershipCardCouponDetail.class);
		assertEquals("領取好康券", ((TextView) detail.findViewById(R.id.Button_Coupon)).getText().toString());
		detail.findViewById(R.id.Button_Coupon).performClick();
		CouponDatabase db = new CouponDatabase(app);
		db.open();
		// The take is saved in the background; the wait ends on the first saved row.
		Cards.until(() -> db.queryAll().getCount() == 1);
		Cursor mine = db.queryAll();
		mine.moveToFirst();
		assertEquals("101", mine.getString(mine.getColumnIndex("couponId")));
		mine.close();
		db.close();
	}

	/** Taking a coupon past its dates fails; after the screen was closed no alert shows. */
	@Test
	public void couponFailingAfterLeavingShowsNoAlert() throws Exception {
		CouponInfo coupon = new CouponInfo();
		// The local server refuses coupon 401 as past its dates.
		coupon.couponId = "401";
		coupon.couponState = 1;
		Bundle b = new Bundle();
		coupon.writeToBundle(b);
		// "from" and "storeName" go in next to the coupon's own extras, as the detail screen reads
		// them.
		b.putInt("from", 1);
		b.putString("storeName", "小巷麵包坊");
		MembershipCardCouponDetail detail = Cards.open(MembershipCardCouponDetail.class, new Intent(app, MembershipCardCouponDetail.class).putExtras(b));
		detail.findViewById(R.id.Button_Coupon).performClick();
		cancelAndLeaveShowsNoAlert(detail);
	}

	/** The promo list, then one message on MembershipCardDiscountNewsContent. */
	@Test
	public void promoMessageOpensFromTheList() throws Exception {
		MembershipCardDiscountNews news = Cards.open(MembershipCardDiscountNews.class, Cards.with(MembershipCardDiscountNews.class, cafe));
		Cards.until(() -> rows(news, R.id.ListView_MembershipDiscountList) == 2);
		Cards.clickRow((ListView) news.findViewById(R.id.ListView_MembershipDiscountList), "title", "秋季新品上市", R.id.RelativeLayout_MembershipDiscountList);
		MembershipCardDiscountNewsContent message = Cards.next(news, MembershipCardDiscountNewsContent.class);
		assertEquals("晨光咖啡", ((TextView) message.findViewById(R.id.TextView_StoreName)).getText().toString());
		assertEquals("秋季新品上市", ((TextView) message.findViewById(R.id.TextView_Title)).getText().toString());
		// no URL: no link
		assertEquals(View.GONE, message.findViewById(R.id.Button_Link).getVisibility());
	}

	/** A store without promos, its list closed while it loads: nothing of the load shows. */
	@Test
	public void promoListDestroyedWhileLoadingShowsNothing() throws Exception {
		// Created but never resumed, then destroyed while the promo load for A0002 still runs.
		ActivityController<MembershipCardDiscountNews> news = Robolectric.buildActivity(MembershipCardDiscountNews.class, Cards.with(MembershipCardDiscountNews.class, Cards.card("A0002", "綠野超市", "1"))).create();
		Dialog waiting = ShadowDialog.getLatestDialog();
		news.destroy();
		Cards.awhile();
		// The waiting dialog is still the latest: the load's end showed nothing.
		assertEquals(waiting, ShadowDialog.getLatestDialog());
	}

	@Test
	public void starGivenChangesTheStoresAverage() throws Exception {
		Intent intent = new Intent(app, MembershipCardStoreIntroduction.class).putExtra("storeId", "A0001").putExtra("storeName", "晨光咖啡").putExtra("introHtml", "<p>咖啡</p>");
		MembershipCardStoreIntroduction intro = Cards.open(MembershipCardStoreIntroduction.class, intent);
		final TextView average = (TextView) intro.findViewById(R.id.TextView_StoreStar);
		// The intro asks the server for the average; 4.0 before the new star.
		Cards.until(() -> average.getText().toString().equals("4.0"));
		// relative links of the intro resolve against the shop's address
		assertEquals("http://shop.example/", shadowOf((WebView) intro.findViewById(R.id.WebView)).getLastLoadDataWithBaseURL().baseUrl);
		intro.findViewById(R.id.Button_LeaveStar).performClick();
		MembershipCardStoreStar star = Cards.next(intro, MembershipCardStoreStar.class);
		star.findViewById(R.id.ImageButton_Star1).performClick();
		star.findViewById(R.id.Button_OK).performClick();
		Cards.until(star::isFinishing);
		Cards.returnTo(intro, star);
		// (8 + 10 + 6 + 2) / 4 = 6.5 → 7 of 10
		Cards.until(() -> average.getText().toString().equals("3.5"));
	}

	@Test
	public void partnerCardsNotYetAddedAreOffered() throws Exception {
		Cards.insert(Cards.card("A0002", "綠野超市", "1"));
		// a partner store of the local database that the server does not offer
		SQLiteDatabase stores = SQLiteDatabase.openDatabase(app.getDatabasePath(AppConfig.getStoreNameDbVersion(app) + ".db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// One value for each column of the store table, in its order; a change to that table
		// breaks this insert.
		stores.execSQL("INSERT INTO store VALUES ('A0009', '老街茶行', '2', '', '1', '3', '', 1, '{}', '')");
		stores.close();
		MembershipCardSpecialDes offers = Cards.open(MembershipCardSpecialDes.class, null);
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) offers.findViewById(R.id.ViewPager);
		Cards.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
		// A0001, A0003 and A0004, the ones the server offers
		assertEquals(3, pager.getAdapter().getCount());
		offers.findViewById(R.id.Button_AddCard).performClick();
		Intent add = shadowOf(offers).getNextStartedActivity();
		// A0002 is already a card, so the first offer is not it.
		assertNotEquals("A0002", add.getStringExtra("storeId"));
		assertTrue(add.getStringExtra("storeId").startsWith("A"));
	}

	/** The cards come before the screen's first layout: the add button still shows. */
	@Test
	public void addButtonShowsWhenTheCardsComeBeforeLayout() throws Exception {
		// create() only: no resume and no layout, so the cards arrive before the first layout
		// pass.
		MembershipCardSpecialDes offers = Robolectric.buildActivity(MembershipCardSpecialDes.class).create().get();
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) offers.findViewById(R.id.ViewPager);
		Cards.until(() -> pager.getAdapter() != null);
		assertEquals(View.VISIBLE, offers.findViewById(R.id.Button_AddCard).getVisibility());
	}
}
