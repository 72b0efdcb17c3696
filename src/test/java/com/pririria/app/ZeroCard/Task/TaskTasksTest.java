package com.pririria.app.ZeroCard.Task;

import static com.pririria.app.ZeroCard.Task.Points.shows;
import static com.pririria.app.ZeroCard.Task.Points.task;
import static com.pririria.app.ZeroCard.Task.Points.text;
import static com.pririria.app.ZeroCard.Task.Points.withTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.api.TaskDatabase;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The tasks by type, the ad task and the invite task. */
@RunWith(RobolectricTestRunner.class)
public class TaskTasksTest {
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

	private static <T extends Activity> T loaded(T screen) throws Exception {
		Cards.until(() -> screen.findViewById(R.id.RelativeLayout_Bottom).getVisibility() == View.VISIBLE);
		return screen;
	}

	/** Type 9: consents and required answers are checked, the answers redeemed, the result shown and reported back. */
	@Test
	public void questionnaireIsRedeemedAndItsResultShown() throws Exception {
		JSONArray fields = new JSONArray("[{'field_order':1,'field_label':'姓名','field_type':1,'field_requ':1},"
				+ "{'field_order':2,'field_label':'年齡','field_type':4,'field_requ':1,'field_opts':'[\"20-29\",\"30-39\"]'}]");
		points.reply("/cpa/detail 9", task("9", new JSONObject("{'type':9,'privacy_pririria_9':'p','privacy_3rd_9':'q','privacy_link_9':'http://x.example/'}")
				.put("field_json_9", fields.toString())));
		TaskTask9 detail = loaded(Cards.open(TaskTask9.class, withTask(TaskTask9.class, "9")));
		assertEquals("任務9 5 不限名額", text(detail, R.id.TextView_TaskName) + " " + text(detail, R.id.TextView_TaskPoint) + " " + text(detail, R.id.TextView_LimitMember));
		detail.findViewById(R.id.Button_DoTask).performClick();
		TaskTask9_List form = Cards.next(detail, TaskTask9_List.class);

		form.findViewById(R.id.Button_Finish).performClick();
		shows(form.getString(R.string.t_task_9_privacy_3rd_error));
		form.findViewById(R.id.ImageButton_Privacy3rd).performClick();
		form.findViewById(R.id.ImageButton_PriririaPrivacy).performClick();
		form.findViewById(R.id.Button_Finish).performClick();
		shows("「姓名」未填，請填入完整資料。");

		((EditText) form.findViewById(R.id.EditText_A)).setText("王小明");
		points.reply("/cpa/redeem_task", "{'err':0,'state':255,'pt':'5','msg':'謝謝'}").reply("/pnt/pref", "{'err':0,'bonus':'105'}");
		form.findViewById(R.id.Button_Finish).performClick();
		assertEquals("{\"type\":9,\"rslt_json\":[{\"field_order\":1,\"field_type\":1,\"field_input\":\"王小明\",\"field_opt\":[]},"
				+ "{\"field_order\":2,\"field_type\":4,\"field_input\":\"\",\"field_opt\":[\"20-29\"]}]}", points.sent("/cpa/redeem_task").get("opt_json"));
		Cards.until(() -> shadowOf(form).peekNextStartedActivity() != null);
		TaskTaskResult result = Cards.next(form, TaskTaskResult.class);
		Cards.until(() -> text(result, R.id.TextView_ResultContent).length() > 0);
		assertEquals("恭喜您任務執行完成！\n謝謝", text(result, R.id.TextView_ResultContent));
		assertEquals("105", ProfilePrefs.getBonus(app));

		result.findViewById(R.id.Button_Back).performClick();
		Cards.returnTo(form, result);
		Cards.returnTo(detail, form);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	/** Type 3: 開始任務 shares the place on Facebook, with no range check, then redeems the task. */
	@Test
	public void placeTaskIsSharedThenRedeemed() throws Exception {
		points.reply("/cpa/detail 3", task("3", new JSONObject("{'type':3,'fb_place_id':'1','place_name':'星河書店','lat':25.0,'lon':121.5,'fb_place_text':'打卡'}")))
				.reply("/cpa/redeem_task", "{'err':0,'state':255,'pt':'5'}");
		TaskTask2a3_FbPost detail = loaded(Cards.open(TaskTask2a3_FbPost.class, withTask(TaskTask2a3_FbPost.class, "3")));
		detail.findViewById(R.id.Button_DoTask).performClick();
		Cards.returnTo(detail, Cards.next(detail, com.facebook.FacebookActivity.class));
		assertEquals("{\"type\":3}", points.sent("/cpa/redeem_task").get("opt_json"));
		Cards.until(() -> shadowOf(detail).peekNextStartedActivity() != null);
		Cards.next(detail, TaskTaskResult.class);
	}

	/** Type 7: the video screen's watching time is redeemed; "already done" ends the task. */
	@Test
	public void watchedVideoIsRedeemedWithItsTimes() throws Exception {
		points.reply("/cpa/dtask_detail 7", task("7", new JSONObject("{'type':7,'yt_name':'影片','yt_id':'abc123'}")));
		TaskTask7 detail = loaded(Cards.open(TaskTask7.class, withTask(TaskTask7.class, "7")));
		detail.findViewById(R.id.Button_DoTask).performClick();
		TaskTask7_Youtube video = Cards.next(detail, TaskTask7_Youtube.class);
		assertEquals("https://www.youtube.com/embed/abc123", shadowOf((WebView) video.findViewById(R.id.WebView)).getLastLoadedUrl());

		points.reply("/cpa/redeem_task", "{'err':-3}");
		video.findViewById(R.id.Button_Back).performClick();
		Cards.returnTo(detail, video);
		JSONObject sent = new JSONObject(points.sent("/cpa/redeem_task").get("opt_json"));
		JSONObject times = sent.getJSONObject("yt_json");
		assertEquals(7, sent.getInt("type"));
		assertTrue(times.getLong("start_ts") > 0 && times.getLong("end_ts") >= times.getLong("start_ts"));
		shows("您已經執行過這個任務囉！");
		Cards.press(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
	}

	/** The list's rows open the ad task, the invite task and a type-701 task, which runs video, Facebook share and redeem. */
	@Test
	public void listRowsOpenAdInviteAndVideoShareTasks() throws Exception {
		ProfilePrefs.setLastLoginDay(app, DialogHelper.formatDate(System.currentTimeMillis()));
		points.reply("/cpa/detail 10002", task("10002", new JSONObject("{'type':10002,'icode':'AB12CD','icode_name':'小熊'}")))
				.reply("/cpa/detail 10001", task("10001", new JSONObject("{'type':10001}")))
				.reply("/cpa/list_task", "{'err':0,'total':1,'tasks':[{'task_id':'701','name':'看影片分享','pt':'8','type':701,'state':0,'places':10,'join':0}]}")
				.reply("/cpa/dtask_detail 701", task("701", new JSONObject("{'type':701,'yt_name_701':'影片','yt_id_701':'xyz','fb_post_link_701':'http://fb.example/p','fb_post_cnt_701':'好片'}")));
		TaskTaskList list = Cards.open(TaskTaskList.class, new Intent(app, TaskTaskList.class));
		ListView rows = (ListView) list.findViewById(R.id.ListView);
		Cards.until(() -> rows.getAdapter().getCount() == 5);

		Cards.clickRow(rows, "t_name", "任務10001", R.id.RelativeLayout_Listitem);
		TaskTask_10001_CynoMex ad = Cards.next(list, TaskTask_10001_CynoMex.class);
		assertEquals(1900000000L, TaskPrefs.getCynoMexEndTs(app));
		ad.findViewById(R.id.Button_Back).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(ad).getResultCode());
		Cards.returnTo(list, ad);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if ("任務10001".equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("t_name")))
				assertNull("the seen ad loses its news icon", ((Map<?, ?>) rows.getAdapter().getItem(i)).get("t_read_icon"));

		Cards.clickRow(rows, "t_name", "任務10002", R.id.RelativeLayout_Listitem);
		TaskTask_10002_Invite invite = Cards.next(list, TaskTask_10002_Invite.class);
		Bitmap qr = ((BitmapDrawable) ((ImageView) invite.findViewById(R.id.ImageView_QrcodePicture)).getDrawable()).getBitmap();
		int[] px = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		assertEquals("AB12CD", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText());
		invite.findViewById(R.id.Button_Invite).performClick();
		assertTrue(shadowOf(invite).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("『AB12CD』"));

		Cards.clickRow(rows, "t_name", "看影片分享", R.id.RelativeLayout_Listitem);
		TaskTask701 task = loaded(Cards.next(list, TaskTask701.class));
		task.findViewById(R.id.Button_DoTask).performClick();
		TaskTask7_Youtube video = Cards.next(task, TaskTask7_Youtube.class);
		assertEquals("https://www.youtube.com/embed/xyz", shadowOf((WebView) video.findViewById(R.id.WebView)).getLastLoadedUrl());
		video.finish();
		Cards.returnTo(task, video);
		points.reply("/cpa/redeem_task", "{'err':0,'state':255,'pt':'8'}");
		Cards.returnTo(task, Cards.next(task, com.facebook.FacebookActivity.class));
		JSONObject sent = new JSONObject(points.sent("/cpa/redeem_task").get("opt_json"));
		assertEquals(701, sent.getInt("type"));
		assertTrue(sent.getJSONObject("yt_json").getLong("end_ts") > 0);
		Cards.until(() -> shadowOf(task).peekNextStartedActivity() != null);
		TaskTaskResult result = Cards.next(task, TaskTaskResult.class);
		result.finish();
		Cards.returnTo(task, result);
		assertEquals(Activity.RESULT_OK, shadowOf(task).getResultCode());
		assertTrue(task.isFinishing());
	}
	/** The fields of types 1, 2, 5, 7 and 101 for task 7. */
	private static final String FIELDS = "{'and_app_link':'http://x.example/a','app_name':'A','and_pkg_name':'com.example.a',"
			+ "'and_app_link_101':'http://x.example/a','app_name_101':'A','and_pkg_name_101':'com.example.a',"
			+ "'fb_post_cnt':'好文','fb_post_link':'http://fb.example/p','fb_post_title':'文',"
			+ "'fb_post_name_5':'文','fb_post_id_5':'1','fb_post_cnt_5':'http://fb.example/p','yt_name':'影片','yt_id':'abc123'}";
	private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(TaskTask1.class, TaskTask2a3_FbPost.class, TaskTask5.class, TaskTask7.class, TaskTask101.class);
	private static final int[] TYPES = {1, 2, 5, 7, 101};

	/** Task 7 of the type, loaded on its screen. */
	private <T extends Activity> T task7(Class<T> screen, int type) throws Exception {
		String detail = task("7", new JSONObject(FIELDS).put("type", type));
		points.reply("/cpa/detail 7", detail).reply("/cpa/dtask_detail 7", detail);
		return loaded(Cards.open(screen, withTask(screen, "7")));
	}

	/** Task 17 in the stored lists leaves task 7 not started, on each type. */
	@Test
	public void anotherIdEndingInTheSameDigitsLeavesTheTaskNew() throws Exception {
		TaskPrefs.setTaskIdAgain(app, "17,");
		TaskPrefs.setTaskAppDownloadIdStep2(app, "17,");
		for (int i = 0; i < TYPES.length; i++)
			assertEquals(SCREENS.get(i).getSimpleName(), View.VISIBLE, task7(SCREENS.get(i), TYPES[i]).findViewById(R.id.Button_DoTask).getVisibility());
	}

	/** Redeeming task 7 takes only its own entries out of the stored lists, on each type. */
	@Test
	public void redeemLeavesAnotherIdEndingInTheSameDigits() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.a";
		shadowOf(app.getPackageManager()).installPackage(installed);
		points.reply("/cpa/redeem_task", "{'err':0,'state':255,'pt':'5'}");
		for (int i = 0; i < TYPES.length; i++) {
			TaskPrefs.setTaskIdAgain(app, "17,7,");
			TaskPrefs.setTaskAppDownloadIdStep2(app, "17,7,");
			TaskDatabase saved = new TaskDatabase(app).open();
			saved.insertTask("7", "{\"type\":" + TYPES[i] + "}");
			saved.close();
			Activity detail = task7(SCREENS.get(i), TYPES[i]);
			detail.findViewById(R.id.Button_RedoTask).performClick();
			Cards.until(() -> shadowOf(detail).peekNextStartedActivity() != null);
			Cards.next(detail, TaskTaskResult.class);
			assertEquals(SCREENS.get(i).getSimpleName(), "17,", TaskPrefs.getTaskIdAgain(app));
		}
		assertEquals("17,", TaskPrefs.getTaskAppDownloadIdStep2(app));
	}

	/** Redo on a later visit sends the times of the video watched before. */
	@Test
	public void redoOnALaterVisitSendsTheWatchedTimes() throws Exception {
		points.reply("/cpa/redeem_task", "{'err':1}");
		TaskTask7 first = task7(TaskTask7.class, 7);
		first.findViewById(R.id.Button_DoTask).performClick();
		TaskTask7_Youtube video = Cards.next(first, TaskTask7_Youtube.class);
		video.findViewById(R.id.Button_Back).performClick();
		Cards.returnTo(first, video);
		String watched = new JSONObject(points.sent("/cpa/redeem_task").get("opt_json")).getJSONObject("yt_json").toString();
		shows("任務執行失敗！");
		points.got.clear();

		task7(TaskTask7.class, 7).findViewById(R.id.Button_RedoTask).performClick();
		assertEquals(watched, new JSONObject(points.sent("/cpa/redeem_task").get("opt_json")).getJSONObject("yt_json").toString());
	}

	/** Redo with nothing saved for the task says it failed, on the Facebook post and share types. */
	@Test
	public void redoWithNothingSavedSaysItFailed() throws Exception {
		TaskPrefs.setTaskIdAgain(app, "7,");
		task7(TaskTask2a3_FbPost.class, 2).findViewById(R.id.Button_RedoTask).performClick();
		shows("任務執行失敗！");
		task7(TaskTask5.class, 5).findViewById(R.id.Button_RedoTask).performClick();
		shows("任務執行失敗！");
	}

	/** A share that brings back no post id, then fails to upload, says the post failed. */
	@Test
	public void shareWithoutPostIdThatFailsToUploadSaysThePostFailed() throws Exception {
		points.reply("/cpa/redeem_task", "{'err':1}");
		for (int i = 1; i <= 2; i++) {
			Activity detail = task7(SCREENS.get(i), TYPES[i]);
			detail.findViewById(R.id.Button_DoTask).performClick();
			shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
			shows("張貼至Facebook塗鴉牆失敗...");
		}
	}

	/** A stored picture that cannot be read leaves the plain QR code on the invite screen. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void inviteWithAnUnreadablePictureShowsThePlainCode() throws Exception {
		ProfilePrefs.setPhoto(app, "bm90IGEgcGljdHVyZQ==");
		TaskTask_10002_Invite invite = Cards.open(TaskTask_10002_Invite.class, new Intent(app, TaskTask_10002_Invite.class)
				.putExtra("taskName", "邀請好友").putExtra("point", "50").putExtra("endTs", 1900000000L)
				.putExtra("remainingNum", "-1").putExtra("myCode", "AB12CD").putExtra("body", ""));
		assertTrue(((ImageView) invite.findViewById(R.id.ImageView_QrcodePicture)).getDrawable() != null);
	}
}
