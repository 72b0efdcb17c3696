package com.pririria.app.ZeroCard.Task;

import static com.pririria.app.ZeroCard.Task.Points.shows;
import static com.pririria.app.ZeroCard.Task.Points.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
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

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The task settings. */
@RunWith(RobolectricTestRunner.class)
public class TaskSettingTest {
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

	/** The settings list opens the profile (only changed fields are sent), the intro pager and the Q&A page. */
	@Test
	public void settingsOpenProfileIntroAndQa() throws Exception {
		points.reply("/pnt/pref", "{'err':0,'name':'小熊','gender':2,'married':1,'rece_name':'王小明','rece_phn':'0912345678','rece_addr':'台北市','mobilephn':'','email':'','live':''}")
				.reply("/pnt/setpref", "{'err':0}")
				.reply("/cpa/detail 90001", Points.task("90001", new JSONObject("{'type':90001}")));
		TaskSetting setting = Cards.open(TaskSetting.class, new Intent(app, TaskSetting.class));

		setting.findViewById(R.id.Button_EditProfile).performClick();
		TaskSettingProfile profile = Cards.next(setting, TaskSettingProfile.class);
		Cards.until(() -> text(profile, R.id.TextView_Name).equals("小熊"));
		assertEquals(ProfilePrefs.genderLabels[1], text(profile, R.id.TextView_Gender));
		((EditText) profile.findViewById(R.id.EditText_ReceiveAddress)).setText("高雄市");
		profile.findViewById(R.id.Button_Save).performClick();
		shows(profile.getString(R.string.t_edit_success));
		JSONObject sent = new JSONObject(points.sent("/pnt/setpref").get("pref_json"));
		assertEquals("高雄市", sent.getString("rece_addr"));
		assertTrue(!sent.has("rece_name"));
		assertEquals("高雄市", ProfilePrefs.getReceiveAddress(app));
		Cards.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(profile.isFinishing());

		setting.findViewById(R.id.Button_What).performClick();
		TaskSettingWhat what = Cards.next(setting, TaskSettingWhat.class);
		assertEquals(5, ((ViewPager) what.findViewById(R.id.ViewPager)).getAdapter().getCount());

		setting.findViewById(R.id.Button_QA).performClick();
		TaskWebView qa = Cards.next(setting, TaskWebView.class);
		WebView page = (WebView) qa.findViewById(R.id.WebView);
		Cards.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertEquals("<p>說明</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
	}

	/** Holds the points server's answers until the latch opens (10 s at most), then answers them with the reply. */
	private CountDownLatch holdReplies(String json) {
		CountDownLatch latch = new CountDownLatch(1);
		points.server.register(r -> {
			points.got.add(r);
			latch.await(10, TimeUnit.SECONDS);
			return LocalServer.Response.json(json.replace('\'', '"'));
		}, "points.example");
		return latch;
	}

	/** A screen left while its request runs shows nothing of the answer: the Q&A page closed, the import left with back
	 *  (the imported points are still kept). */
	@Test
	public void leftScreensIgnoreLateAnswers() throws Exception {
		CountDownLatch latch = holdReplies("{'err':-1}");
		ActivityController<TaskWebView> qa = Robolectric.buildActivity(TaskWebView.class, new Intent(app, TaskWebView.class).putExtra("taskWebView", 900)).setup();
		points.sent("/cpa/detail");
		qa.pause().stop().destroy();
		latch.countDown();
		Cards.awhile();
		assertNotEquals("暫時無法取得資料，請稍候再試...", Points.message());
		assertFalse(Cards.dialog().isShowing());

		latch = holdReplies("{'err':0,'rslt':'已轉入120點','bonus':'220'}");
		TaskSettingChangePoint change = Cards.open(TaskSettingChangePoint.class, new Intent(app, TaskSettingChangePoint.class));
		((EditText) change.findViewById(R.id.EditText_Id)).setText("zc-member-01");
		((EditText) change.findViewById(R.id.EditText_Password)).setText("pass");
		change.findViewById(R.id.Button_Exchange).performClick();
		points.sent("/pnt/import_zc");
		change.findViewById(R.id.Button_Back).performClick();
		latch.countDown();
		Cards.until(() -> "220".equals(ProfilePrefs.getBonus(app)));
		Cards.awhile();
		assertNotEquals("已轉入120點", Points.message());
	}

	/** Importing the ZeroCard account's points from the settings' row: both fields needed, a wrong password is told,
	 *  success updates the points and hides the row. */
	@Test
	public void cardPointsAreImported() throws Exception {
		TaskSetting setting = Cards.open(TaskSetting.class, new Intent(app, TaskSetting.class));
		setting.findViewById(R.id.Button_ChangePoint).performClick();
		TaskSettingChangePoint change = Cards.next(setting, TaskSettingChangePoint.class);
		change.findViewById(R.id.Button_Exchange).performClick();
		shows(change.getString(R.string.t_enter_zeroacrd_id));

		((EditText) change.findViewById(R.id.EditText_Id)).setText("zc-member-01");
		((EditText) change.findViewById(R.id.EditText_Password)).setText("bad");
		points.reply("/pnt/import_zc", "{'err':-2}");
		change.findViewById(R.id.Button_Exchange).performClick();
		shows("您的帳號密碼錯誤");
		assertEquals("zc-member-01 bad", points.sent("/pnt/import_zc").get("zc_id") + " " + points.sent("/pnt/import_zc").get("zc_pw"));

		points.reply("/pnt/import_zc", "{'err':0,'rslt':'已轉入120點'}").reply("/pnt/pref", "{'err':0,'bonus':'220','active_theme':'1'}");
		change.findViewById(R.id.Button_Exchange).performClick();
		shows("已轉入120點");
		assertEquals("220", ProfilePrefs.getBonus(app));
		Cards.press(DialogInterface.BUTTON_POSITIVE);
		Cards.returnTo(setting, change);
		assertEquals(View.GONE, setting.findViewById(R.id.Button_ChangePoint).getVisibility());
		assertEquals(View.GONE, Cards.open(TaskSetting.class, new Intent(app, TaskSetting.class)).findViewById(R.id.Button_ChangePoint).getVisibility());

		change.findViewById(R.id.Button_ForgetPassword).performClick();
		TaskWebView forgot = Cards.next(change, TaskWebView.class);
		assertEquals("http://accounts.example/auth/login#spass", shadowOf((WebView) forgot.findViewById(R.id.WebView)).getLastLoadedUrl());
	}
}
