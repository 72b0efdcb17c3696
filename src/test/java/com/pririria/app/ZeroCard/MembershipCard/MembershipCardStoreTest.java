package com.pririria.app.ZeroCard.MembershipCard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.database.CouponDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The store's functions on a card's screen, against the local card backend: J13 to J17, J19. */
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

	private static int rows(Activity screen, int listId) {
		ListView list = (ListView) screen.findViewById(listId);
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	@Test
	public void branchesListAndShowOneWithItsPhones() throws Exception {
		Intent intent = Cards.with(MembershipCardBranchs.class, cafe).putExtra("myLocationLat", 25.04).putExtra("myLocationLon", 121.53);
		MembershipCardBranchs branchs = Cards.open(MembershipCardBranchs.class, intent);
		Cards.until(() -> rows(branchs, R.id.ListView_MembershipPhoneList) == 2);
		ListView list = (ListView) branchs.findViewById(R.id.ListView_MembershipPhoneList);
		Cards.clickRow(list, "name", "西門店", R.id.RelativeLayout_MembershipPhoneList);
		MembershipCardBranchInfo info = Cards.next(branchs, MembershipCardBranchInfo.class);
		assertEquals(2, ((LinearLayout) info.findViewById(R.id.LinearLayout_Phone)).getChildCount());
		assertTrue(((TextView) info.findViewById(R.id.TextView_Distance)).getText().toString().matches("距離您約[0-9.]+公里遠"));
		branchs.findViewById(R.id.Button_Map).performClick();
		Cards.next(branchs, MembershipCardBranchsMap.class);
	}

	/** A new comment shows once in all comments, also after a look at one's own (cards.md 4.6). */
	@Test
	public void commentWrittenShowsOnceInAllComments() throws Exception {
		MembershipCardComment comments = Cards.open(MembershipCardComment.class, Cards.with(MembershipCardComment.class, cafe));
		Cards.until(() -> rows(comments, R.id.ListView_Comment) == 1);
		comments.findViewById(R.id.Button_LeaveMessage).performClick();
		MembershipCardCommentWrite write = Cards.next(comments, MembershipCardCommentWrite.class);
		((EditText) write.findViewById(R.id.EditText_Nickname)).setText("小明");
		((EditText) write.findViewById(R.id.EditText_Content)).setText("拿鐵很好喝");
		write.findViewById(R.id.RelativeLayout_Finish).performClick();
		Cards.until(write::isFinishing);
		Cards.returnTo(comments, write);
		Cards.until(() -> rows(comments, R.id.ListView_Comment) == 2);

		comments.findViewById(R.id.Button_MyMsg).performClick();
		Cards.until(() -> rows(comments, R.id.ListView_Comment) == 1);
		comments.findViewById(R.id.Button_AllMsg).performClick();
		Cards.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, rows(comments, R.id.ListView_Comment));
	}

	@Test
	public void couponTakenIsSavedAsMine() throws Exception {
		MembershipCardCoupon coupons = Cards.open(MembershipCardCoupon.class, Cards.with(MembershipCardCoupon.class, cafe));
		// none taken yet: the notice leads to the coupons on offer
		Cards.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		Cards.press(AlertDialog.BUTTON_POSITIVE);
		Cards.until(() -> rows(coupons, R.id.ListView) == 2);
		Cards.clickRow((ListView) coupons.findViewById(R.id.ListView), "text2", "拿鐵買一送一", R.id.RelativeLayout_TopView);
		MembershipCardCouponDetail detail = Cards.next(coupons, MembershipCardCouponDetail.class);
		assertEquals("領取好康券", ((TextView) detail.findViewById(R.id.Button_Coupon)).getText().toString());
		detail.findViewById(R.id.Button_Coupon).performClick();
		CouponDatabase db = new CouponDatabase(app);
		db.open();
		Cards.until(() -> db.queryAll().getCount() == 1);
		Cursor mine = db.queryAll();
		mine.moveToFirst();
		assertEquals("101", mine.getString(mine.getColumnIndex("couponId")));
		mine.close();
		db.close();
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

	@Test
	public void starGivenChangesTheStoresAverage() throws Exception {
		Intent intent = new Intent(app, MembershipCardStoreIntroduction.class).putExtra("storeId", "A0001").putExtra("storeName", "晨光咖啡").putExtra("introHtml", "<p>咖啡</p>");
		MembershipCardStoreIntroduction intro = Cards.open(MembershipCardStoreIntroduction.class, intent);
		final TextView average = (TextView) intro.findViewById(R.id.TextView_StoreStar);
		Cards.until(() -> average.getText().toString().equals("4.0"));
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
		MembershipCardSpecialDes offers = Cards.open(MembershipCardSpecialDes.class, null);
		final android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) offers.findViewById(R.id.ViewPager);
		Cards.until(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
		offers.findViewById(R.id.Button_AddCard).performClick();
		Intent add = shadowOf(offers).getNextStartedActivity();
		assertNotEquals("A0002", add.getStringExtra("storeId"));
		assertTrue(add.getStringExtra("storeId").startsWith("A"));
	}
}
