package com.pririria.app.ZeroCard.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.MembershipCard.Cards;
import com.pririria.app.ZeroCard.TaskLogin.TaskLogin;
import com.pririria.app.ZeroCard.TaskLogin.TaskLoginTest;
import com.pririria.app.ZeroCard.api.TaskPrefs;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalServer;

/** The invite code and the task list hub, each from the screen that starts it. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
	private LocalServer server;
	private Application app;

	@Before
	public void start() throws Exception {
		server = LocalServer.start();
		app = RuntimeEnvironment.getApplication();
		FirebaseApp.initializeApp(app);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static String message() {
		return String.valueOf(shadowOf(Cards.dialog()).getMessage());
	}

	private static void send(TaskEnterInviteCode screen, String code, String answer) throws Exception {
		((EditText) screen.findViewById(R.id.EditText_InviteCode)).setText(code);
		screen.findViewById(R.id.Button_Send).performClick();
		Cards.until(() -> message().startsWith(answer));
	}

	@Test
	public void inviteCodeOfAnotherMemberIsTakenOnceAndLeadsToTheList() throws Exception {
		TaskLoginTest.login("dev-a"); // ZC0001
		TaskLogin login = TaskLoginTest.login("dev-b");
		TaskEnterInviteCode invite = Cards.next(login, TaskEnterInviteCode.class);

		send(invite, "ZC0002", "沒有這個邀請碼"); // its own code
		send(invite, "ZC0001", "上傳邀請碼成功");
		Cards.press(DialogInterface.BUTTON_POSITIVE);
		Cards.next(invite, TaskTaskList.class);
		assertFalse(TaskPrefs.isTaskFirstUse(app));

		send(Cards.open(TaskEnterInviteCode.class, null), "ZC0001", "您已經輸入過邀請碼了");
	}

	@Test
	public void listShowsTheMemberAndTheTasksAndLeadsOn() throws Exception {
		TaskPrefs.setTaskFirstUse(app, false);
		final TaskTaskList list = Cards.next(TaskLoginTest.login("dev-a"), TaskTaskList.class);
		final ListView rows = (ListView) list.findViewById(R.id.ListView);
		Cards.until(() -> rows.getAdapter().getCount() > 0);
		// fortune, invite, ad, footer and the nine server tasks
		assertEquals(13, rows.getAdapter().getCount());
		assertEquals("會員ZC0001", ((TextView) list.findViewById(R.id.TextView_MyName)).getText().toString());
		Cards.next(list, TaskLoginBear.class); // once a day

		list.findViewById(R.id.Button_TaskMenu).performClick();
		TaskMenu menu = Cards.next(list, TaskMenu.class);
		menu.findViewById(R.id.Button_Gift).performClick();
		Cards.returnTo(list, menu);
		Cards.next(list, TaskGift.class);

		Cards.clickRow(rows, "t_name", "安裝好鄰居App", R.id.RelativeLayout_Listitem);
		Intent task = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(TaskTask1.class.getName(), task.getComponent().getClassName());
		assertEquals("2001", task.getStringExtra("taskId"));

		Cards.clickRow(rows, "t_name", "邀請好友", R.id.RelativeLayout_Listitem);
		TaskTask_10002_Invite invite = Cards.next(list, TaskTask_10002_Invite.class);
		assertEquals("不限名額 好友輸入您的邀請碼，您可得50點。", ((TextView) invite.findViewById(R.id.TextView_LimitMember)).getText()
				+ " " + ((TextView) invite.findViewById(R.id.TextView_TaskDes)).getText());
	}

	@Test
	public void expiredLoginClearsTheTokens() throws Exception {
		TaskPrefs.setTaskApiToken(app, "expired");
		TaskPrefs.setTaskFbToken(app, "fb");
		Cards.open(TaskTaskList.class, null);
		Cards.until(() -> Cards.dialog() != null && message().startsWith("您登入已逾期"));
		assertEquals("", TaskPrefs.getTaskApiToken(app));
		assertEquals("", TaskPrefs.getTaskFbToken(app));
	}
	@Test
	public void anotherIdEndingInTheSameDigitsLeavesTheRowWithoutTheAgainIcon() throws Exception {
		TaskPrefs.setTaskFirstUse(app, false);
		TaskPrefs.setTaskIdAgain(app, "12001,");
		final ListView rows = (ListView) Cards.next(TaskLoginTest.login("dev-a"), TaskTaskList.class).findViewById(R.id.ListView);
		Cards.until(() -> rows.getAdapter().getCount() > 0);
		boolean seen = false;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getAdapter().getItem(i);
			if ("安裝好鄰居App".equals(row.get("t_name"))) {
				assertNull(row.get("t_re_upload"));
				seen = true;
			}
		}
		assertTrue(seen);
	}
}
