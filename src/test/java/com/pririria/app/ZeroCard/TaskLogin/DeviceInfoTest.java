package com.pririria.app.ZeroCard.TaskLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.TaskPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theDeviceIdIsTheAndroidId() {
        // The shadowed content resolver keeps this value, so getDeviceId reads it back unchanged,
        // with no device behind it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", DeviceInfo.getDeviceId(app));
    }

    @Test
    public void resetForgetsThePushedCode() {
        TaskPrefs.setAuthCode(app, "4711");
        DeviceInfo.reset(app);
        assertNull(TaskPrefs.getAuthCode(app));
    }

    @Test
    public void messagesOpenTheMenuWithTheirText() {
        DeviceInfo.showMessage(app, "hello");
        DeviceInfo.showShopMessage(app, "sale", "H001");
        DeviceInfo.showShopMessage(app, "news", "H002");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // The two shop messages must get different notification ids. Posting with a repeated id
        // replaces the earlier notification, and the count would drop below three.
        assertEquals(3, notifications.size());
        for (Notification notification : notifications) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(ZeroCardMenu.class.getName(), intent.getComponent().getClassName());
            // The intent carries the same text the notification shows, under "pushtext".
            // ZeroCardMenu shows that extra as a dialog.
            assertEquals(shadowOf(notification).getContentText(), intent.getStringExtra("pushtext"));
        }
    }
}
