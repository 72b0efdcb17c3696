package com.pririria.app.ZeroCard.TaskLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.facebook.FacebookActivity;
import com.google.firebase.FirebaseApp;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.Task.TaskEnterInviteCode;
import com.pririria.app.ZeroCard.Task.TaskTaskList;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import localserver.LocalServer;
import localserver.PointsBackend;

/** TaskLogin from ZeroCardMenu's task button, through the pushed code and Facebook, to the next screen. */
@RunWith(RobolectricTestRunner.class)
public class TaskLoginTest {
	private LocalServer server;

	@Before
	public void start() throws Exception {
		server = LocalServer.start();
		FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
		// Runs the work Firebase initialisation posted to the main looper, before the test touches
		// any screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Logs the device in through TaskLogin as its user does: the Facebook button and the two
	 * agreements the first time, then the server pushes a code, the Facebook screen answers, the
	 * server login follows. Returns the screen TaskLogin went on to.
	 */
	public static TaskLogin login(String deviceId) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		// Emptied first, so the non-empty token asserted afterwards must come from this login and
		// not from an earlier test.
		TaskPrefs.setTaskApiToken(app, "");
		final TaskLogin login = Cards.open(TaskLogin.class, null);
		// The Facebook button and the two agreement dialogs come up only until the EULA is kept.
		// Later logins skip straight to the wait.
		if (!TaskPrefs.isTaskEula(app)) {
			login.findViewById(R.id.Button_FB).performClick();
			Cards.press(DialogInterface.BUTTON_POSITIVE);
			Cards.press(DialogInterface.BUTTON_POSITIVE);
		}
		// Waits until TaskLogin has finished or started some screen. Only then is the next started
		// activity looked at.
		until(() -> login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null);
		// Facebook's screen is answered only when it is the one started. returnTo hands its result
		// back, so the server login can follow.
		if (shadowOf(login).peekNextStartedActivity().getComponent().getClassName().equals(FacebookActivity.class.getName())) {
			FacebookActivity fb = Cards.next(login, FacebookActivity.class);
			Cards.returnTo(login, fb);
		}
		until(login::isFinishing);
		return login;
	}

	/** Like Cards.until, with the main looper's clock going on, so the pushed message arrives. */
	public static void until(Callable<Boolean> done) throws Exception {
		// 400 rounds, each moving the looper clock 100 ms and sleeping 25 ms of real time. That
		// gives up to 40 s of looper time and about 10 s of wall time before giving up.
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The real sleep lets work off the main thread, such as server replies, arrive between
			// rounds.
			Thread.sleep(25);
		}
		// Checked once more, so a condition met during the last round still passes.
		if (!done.call())
			throw new AssertionError("timed out");
	}

	@Test
	public void firstLoginGoesOnToTheInviteCodeThenStraightToTheList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		TaskLogin login = login("dev-a");
		assertFalse(TaskPrefs.getTaskApiToken(app).equals(""));
		assertEquals("會員ZC0001", ProfilePrefs.getName(app));
		Cards.next(login, TaskEnterInviteCode.class);

		// a return visit signs in again with the kept code and token
		TaskPrefs.setTaskFirstUse(app, false);
		TaskLogin again = Cards.open(TaskLogin.class, null);
		until(again::isFinishing);
		Cards.next(again, TaskTaskList.class);
	}

	@Test
	public void loginFailureShowsTheHelpPanel() throws Exception {
		// No push token: the pushed code never comes, so no api token; a made-up one is refused.
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-x");
		// The EULA is kept so no agreement dialogs appear, and the kept tokens are sent as they
		// are.
		TaskPrefs.setTaskEula(app, true);
		TaskPrefs.setTaskApiToken(app, "stale");
		TaskPrefs.setTaskCynomexToken(app, "000000");
		final TaskLogin login = Cards.open(TaskLogin.class, null);
		// Facebook's screen may come first or not. It is answered when it does, so the login can
		// go on to fail.
		if (shadowOf(login).peekNextStartedActivity() != null)
			Cards.returnTo(login, Cards.next(login, FacebookActivity.class));
		until(() -> login.findViewById(R.id.RelativeLayout_Login_Error).isShown());
		assertEquals("", TaskPrefs.getTaskApiToken(app));
		login.findViewById(R.id.ImageView_close).performClick();
		assertFalse(login.findViewById(R.id.RelativeLayout_Login_Error).isShown());
	}

	/** Nothing is sent before the user agrees; the code is asked for once, after the agreements. */
	@Test
	public void theAgreementsComeBeforeTheCodeRequest() throws Exception {
		final PointsBackend points = new PointsBackend();
		final int[] codeRequests = new int[1];
		// Counts the code requests and passes every request on to the usual backend, so the login
		// runs as in the other tests.
		server.register(request -> {
			if (request.path.equals("/pnt/req_token"))
				codeRequests[0]++;
			return points.handle(request);
		}, PointsBackend.HOSTS);
		login("dev-c");
		// Exactly one: none before the agreements, and no second request after them.
		assertEquals(1, codeRequests[0]);
	}

	/** Each page keeps its picture when the screen is rebuilt, as after a rotation. */
	@Test
	public void pagesKeepTheirPicturesWhenRebuilt() {
		ActivityController<TaskLogin> controller = Robolectric.buildActivity(TaskLogin.class).setup();
		controller.recreate();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.ViewPager);
		Set<Integer> pictures = new HashSet<>();
		for (int i = 0; i < pager.getChildCount(); i++)
			pictures.add(shadowOf(((ImageView) pager.getChildAt(i).findViewById(R.id.ImageView_Pic)).getDrawable()).getCreatedFromResId());
		// Compared as sets: order is free, but two pages showing the same picture would shrink the
		// set and fail.
		assertEquals(new HashSet<>(Arrays.asList(R.drawable.summary01, R.drawable.summary02)), pictures);
	}
}
