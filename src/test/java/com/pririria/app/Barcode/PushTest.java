package com.pririria.app.Barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.TaskPrefs;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The token is kept; a pushed code becomes the auth code, a pushed text a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * JUnit makes a new instance for each test, so this field is read again for every test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends a single data pair to the saved token. Two seconds of main-looper time are then run so
	 * the delivered message is handled before the asserts read its effects.
	 */
	private void push(String key, String value) {
		Map<String, String> data = new HashMap<>();
		data.put(key, value);
		FirebaseMessaging.send(FcmIdService.getSavedToken(app), data);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void tokenIsKeptAndMessagesArrive() {
		FirebaseApp.initializeApp(app);
		// Initialising Firebase starts the token request; idling lets the token be saved before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(FcmIdService.getSavedToken(app));
		// The saved token must be the current instance token, not merely present.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), FcmIdService.getSavedToken(app));

		// A "reg" value is stored unchanged as the task auth code.
		push("reg", "123456");
		assertEquals("123456", TaskPrefs.getAuthCode(app));

		// A "text" value becomes a notification whose tap opens ZeroCardMenu with the text as the
		// "pushtext" extra.
		push("text", "晨光咖啡今日買一送一");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ZeroCardMenu.class.getName(), open.getComponent().getClassName());
		assertEquals("晨光咖啡今日買一送一", open.getStringExtra("pushtext"));
	}
}
