package com.pririria.app.ZeroCard.Task;

import static com.pririria.app.ZeroCard.Task.Points.shows;
import static com.pririria.app.ZeroCard.Task.Points.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.profile.GiftInfo;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The daily fortune, the gift exchange and the records. */
@RunWith(RobolectricTestRunner.class)
public class TaskRewardsTest {
	private Points points;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		points = new Points();
	}

	@After
	public void stop() {
		points.stop();
	}

	private static void click(AdapterView<?> grid, int position, int viewId) {
		grid.getAdapter().getView(position, null, grid).findViewById(viewId).performClick();
	}

	private static void shake(ShadowSensorManager sensors, Sensor accelerometer) throws Exception {
		for (float v : new float[] { 1, 40 }) {
			Thread.sleep(100);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { v, v, v }).build());
		}
	}

	/** A shake fast enough draws the fortune (task 10007, signed); 100 points offer the share; a second draw the same day is refused. */
	@Test
	public void shakeDrawsTheDailyFortune() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowSensors.addSensor(accelerometer);
		points.reply("/cpa/redeem_task 10007", "{'err':0,'state':255,'pt':'100'}").reply("/pnt/pref", "{'err':0,'bonus':'200'}");

		TaskGame game = Cards.open(TaskGame.class, new Intent(app, TaskGame.class));
		game.findViewById(R.id.Button_Start).performClick();
		TaskGameStart draw = Cards.next(game, TaskGameStart.class);
		shake(shadowSensors, accelerometer);
		LocalServer.Request sent = points.sent("/cpa/redeem_task");
		assertEquals("{\"type\":10007}", sent.get("opt_json"));
		assertTrue(sent.get("verify").length() > 0);
		Cards.until(() -> shadowOf(draw).peekNextStartedActivity() != null);
		TaskGameResult result = Cards.next(draw, TaskGameResult.class);
		assertEquals(View.VISIBLE, result.findViewById(R.id.LinearLayout_FB_Share_Ok).getVisibility());
		Cards.until(() -> "200".equals(ProfilePrefs.getBonus(app)));

		points.reply("/cpa/redeem_task 10007", "{'err':-3}");
		TaskGameStart again = Cards.open(TaskGameStart.class, new Intent(app, TaskGameStart.class));
		shake(shadowSensors, accelerometer);
		shows("您今天已經求過籤囉！明天再來試試吧！");
	}

	/** The fortune screen, once left for another, no longer draws on a shake; back on it, it does. */
	@Test
	public void shakeWhileAwayDrawsNothing() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		points.reply("/cpa/redeem_task 10007", "{'err':-3}");
		ActivityController<TaskGameStart> draw = Robolectric.buildActivity(TaskGameStart.class, new Intent(app, TaskGameStart.class)).setup();
		draw.pause().stop();
		shake(sensors, accelerometer);
		assertNull(Cards.dialog());
		draw.start().resume();
		shake(sensors, accelerometer);
		shows("您今天已經求過籤囉！明天再來試試吧！");
		assertEquals(1, points.got.stream().filter(r -> r.path.equals("/cpa/redeem_task")).count());
	}

	private GiftInfo gift(String picture) {
		GiftInfo gift = new GiftInfo();
		gift.giftId = "G01";
		gift.giftName = "超商禮券";
		gift.giftHtml = "<p>禮券</p>";
		gift.giftPictureLink = picture;
		gift.point = "100";
		gift.giftType = 1;
		gift.quantity = 5;
		return gift;
	}

	/** A gift picture of a photo's size goes from the detail through the form to the confirmation in an intent of a few KB. */
	@Test
	public void largeGiftPictureReachesTheConfirmation() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(800, 800, BufferedImage.TYPE_INT_ARGB), "png", png);
		points.server.register(r -> new LocalServer.Response(200, "image/png", png.toByteArray()), "rewards.example");
		ProfilePrefs.setBonus(app, "150");
		Bundle b = new Bundle();
		gift("http://rewards.example/big.png").writeToBundle(b);
		TaskGiftDetail detail = Cards.open(TaskGiftDetail.class, new Intent(app, TaskGiftDetail.class).putExtras(b));
		ImageView shown = (ImageView) detail.findViewById(R.id.ImageView_Picture);
		Cards.until(() -> shown.getDrawable() != null);
		detail.findViewById(R.id.Button_Exchange).performClick();
		Parcel parcel = Parcel.obtain();
		shadowOf(detail).peekNextStartedActivity().writeToParcel(parcel, 0);
		assertTrue(parcel.dataSize() < 20000);
		parcel.recycle();
		TaskGiftExchange form = Cards.next(detail, TaskGiftExchange.class);
		assertEquals(800, ((ImageView) form.findViewById(R.id.ImageView_Picture)).getDrawable().getIntrinsicWidth());
		form.findViewById(R.id.Button_Increase).performClick();
		((EditText) form.findViewById(R.id.EditText_Name)).setText("王小明");
		((EditText) form.findViewById(R.id.EditText_Address)).setText("台北市信義路1號");
		((EditText) form.findViewById(R.id.EditText_Phone)).setText("0912345678");
		((EditText) form.findViewById(R.id.EditText_IdNum)).setText("A123456789");
		form.findViewById(R.id.Button_Exchange).performClick();
		TaskGiftExchangeCheck check = Cards.next(form, TaskGiftExchangeCheck.class);
		assertEquals(800, ((ImageView) check.findViewById(R.id.ImageView_Picture)).getDrawable().getIntrinsicWidth());
	}

	/** While the exchange runs and while its save question is asked, back does not close them; saving when the
	 *  profile cannot be read still keeps the recipient. */
	@Test
	public void exchangeDialogsStayAndSaveKeepsTheRecipient() throws Exception {
		Bundle b = new Bundle();
		gift("").writeToBundle(b);
		Intent confirm = new Intent(app, TaskGiftExchangeCheck.class).putExtras(b).putExtra("exchangeNumber", 1).putExtra("exchangePoint", 100)
				.putExtra("name", "王小明").putExtra("address", "台北市信義路1號").putExtra("phone", "0912345678").putExtra("idNum", "A123456789");
		points.reply("/cpa/redeem_gift", "{'err':0}").reply("/pnt/pref", "{'err':0,'bonus':'50'}").reply("/pnt/setpref", "{'err':0}");
		TaskGiftExchangeCheck check = Cards.open(TaskGiftExchangeCheck.class, confirm);
		check.findViewById(R.id.Button_Exchange).performClick();
		Cards.dialog().onBackPressed();
		assertTrue(Cards.dialog().isShowing());
		shows("本次資料儲存並更新至個人資料(身分證字號將只儲存在手機)");
		Cards.dialog().onBackPressed();
		assertTrue(Cards.dialog().isShowing());

		points.reply("/pnt/pref", "{'err':-1}");
		Cards.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, check.findViewById(R.id.RelativeLayout_Success).getVisibility());
		Cards.until(() -> "A123456789".equals(ProfilePrefs.getReceiveId(app)));
		assertEquals("王小明 0912345678", ProfilePrefs.getReceiveName(app) + " " + ProfilePrefs.getReceivePhone(app));
	}

	/** Gift grid to detail to form: count within the points, the form's checks, then the server's "not enough points" and "sold out". */
	@Test
	public void giftExchangeChecksTheFormAndReportsRefusals() throws Exception {
		ProfilePrefs.setBonus(app, "150");
		points.reply("/cpa/list_gift", "{'err':0,'total':1,'gifts':[{'gift_id':'G01','gift_pic':'http://rewards.example/g01.png','gift_body':'<p>禮券</p>','iname':'超商禮券','end_ts':1900000000,'pt':'100','gift_type':1,'qty':5}]}");
		TaskGift gifts = Cards.open(TaskGift.class, new Intent(app, TaskGift.class));
		GridView grid = (GridView) gifts.findViewById(R.id.GridView);
		Cards.until(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		click(grid, 0, R.id.LinearLayout_Griditem);
		TaskGiftDetail detail = Cards.next(gifts, TaskGiftDetail.class);
		ImageView picture = (ImageView) detail.findViewById(R.id.ImageView_Picture);
		Cards.until(() -> picture.getDrawable() != null);
		assertEquals(96, picture.getDrawable().getIntrinsicWidth());
		detail.findViewById(R.id.Button_Exchange).performClick();
		TaskGiftExchange form = Cards.next(detail, TaskGiftExchange.class);

		form.findViewById(R.id.Button_Exchange).performClick();
		shows("兌換數量至少為1");
		form.findViewById(R.id.Button_Increase).performClick();
		form.findViewById(R.id.Button_Increase).performClick();
		assertEquals("1 100", text(form, R.id.TextView_GiftExchangeNum) + " " + text(form, R.id.TextView_ExchangePoint));
		((EditText) form.findViewById(R.id.EditText_Name)).setText("王小明");
		((EditText) form.findViewById(R.id.EditText_Address)).setText("台北市信義路1號");
		((EditText) form.findViewById(R.id.EditText_Phone)).setText("0912345678");
		((EditText) form.findViewById(R.id.EditText_IdNum)).setText("A123456788");
		form.findViewById(R.id.Button_Exchange).performClick();
		shows("請輸入正確的稅務ID(身分證字號)");
		((EditText) form.findViewById(R.id.EditText_IdNum)).setText("A123456789");
		form.findViewById(R.id.Button_Exchange).performClick();
		Intent confirm = shadowOf(form).peekNextStartedActivity();
		TaskGiftExchangeCheck check = Cards.next(form, TaskGiftExchangeCheck.class);

		points.reply("/cpa/redeem_gift", "{'err':-2}");
		check.findViewById(R.id.Button_Exchange).performClick();
		Cards.until(() -> "您的點數不夠喔！".equals(text(check, R.id.TextView_FailNote)));
		LocalServer.Request sent = points.sent("/cpa/redeem_gift");
		assertEquals("G01 1 王小明 A123456789", sent.get("gift_id") + " " + sent.get("qty") + " " + sent.get("name") + " " + sent.get("tax_id"));

		points.reply("/cpa/redeem_gift", "{'err':-3}");
		TaskGiftExchangeCheck soldOut = Cards.open(TaskGiftExchangeCheck.class, confirm);
		soldOut.findViewById(R.id.Button_Exchange).performClick();
		Cards.until(() -> "此項目已經被兌換完了！".equals(text(soldOut, R.id.TextView_FailNote)));
		soldOut.findViewById(R.id.Button_GoToGift).performClick();
		Cards.returnTo(form, soldOut);
		Cards.returnTo(detail, form);
		assertEquals(1002, shadowOf(detail).getResultIntent().getIntExtra("gitfResult", 0));
	}

	/** Task records with the point totals and a task's outcome; a gift record's detail masks the ID and, once read, reloads the list. */
	@Test
	public void recordsShowTotalsAndDetails() throws Exception {
		points.reply("/cpa/list_dtasks", "{'err':0,'total':1,'curr_pts':'120','all_pts':'300','redeem_pts':'180','tasks':[{'task_id':'9','name':'問卷','pt':'5','type':9,'state':255,'exec_ts':1700000000}]}")
				.reply("/cpa/dtask_detail 9", new JSONObject(Points.task("9", new JSONObject("{'type':9}"))).put("state", 255).toString())
				.reply("/pnt/query", "{'err':0,'total':1,'curr_pts':'120','all_pts':'300','redeem_pts':'180','txn':[{'txn_id':'T1','iname':'超商禮券','pt':'100','txn_ts':1700000000,'sent':0,'new':1,'qty':'1'}]}")
				.reply("/pnt/query_detail", "{'err':0,'txn_id':'T1','tax_id':'A123456789','name':'王小明','pt':'100','qty':'1','txn_ts':1700000000,'sent':0,'gift':{'gift_id':'G01','iname':'超商禮券','gift_pt':'100'}}");
		TaskRecord records = Cards.open(TaskRecord.class, new Intent(app, TaskRecord.class));
		ListView list = (ListView) records.findViewById(R.id.ListView);
		Cards.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// the header holds no point figure of its own
		assertNull(records.findViewById(R.id.TextView_MyPoint));
		assertEquals("120 300 180", text(records, R.id.TextView_NowPoint) + " " + text(records, R.id.TextView_TotalPoint) + " " + text(records, R.id.TextView_TotalExchangePoint));
		click(list, 0, R.id.RelativeLayout_Listitem);
		TaskRecordTaskDetail task = Cards.next(records, TaskRecordTaskDetail.class);
		Cards.until(() -> text(task, R.id.TextView_ResultContent).length() > 0);
		assertEquals("任務9 恭喜您，任務執行成功！", text(task, R.id.TextView_TaskName) + " " + text(task, R.id.TextView_ResultContent));

		records.findViewById(R.id.Button_GiftTab).performClick();
		Cards.until(() -> points.got.stream().anyMatch(r -> r.path.equals("/pnt/query")) && list.getAdapter().getCount() == 1
				&& ((java.util.Map<?, ?>) list.getAdapter().getItem(0)).containsKey("g_listTouch"));
		click(list, 0, R.id.RelativeLayout_Listitem);
		TaskRecordGiftDetail gift = Cards.next(records, TaskRecordGiftDetail.class);
		Cards.until(() -> text(gift, R.id.TextView_IdNum).length() > 0);
		assertEquals("A12****789 超商禮券 1份", text(gift, R.id.TextView_IdNum) + " " + text(gift, R.id.TextView_GiftName) + " " + text(gift, R.id.TextView_Number));
		gift.findViewById(R.id.Button_Back).performClick();
		int queries = (int) points.got.stream().filter(r -> r.path.equals("/pnt/query")).count();
		Cards.returnTo(records, gift);
		Cards.until(() -> points.got.stream().filter(r -> r.path.equals("/pnt/query")).count() > queries);
	}
}
