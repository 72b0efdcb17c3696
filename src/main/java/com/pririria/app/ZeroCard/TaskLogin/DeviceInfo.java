package com.pririria.app.ZeroCard.TaskLogin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.util.AppUtils;

/**
 * The device as the task backend knows it, and the push messages shown to the user.
 */
public class DeviceInfo {
    /**
     * The Android id, sent as device_id; the card backend's pid is another id
     * (DialogHelper.getDeviceId).
     */
    public static String getDeviceId(Context context) {
        return AppUtils.getAndroidId(context);
    }

    /**
     * Forgets the verification code a push brought, once the login has used it or has closed.
     */
    public static void reset(Context context) {
        TaskPrefs.setAuthCode(context, null);
    }

    public static void showMessage(Context context, String text) {
        // With no tag, every plain message shares one notification and replaces the previous one.
        notify(context, null, text);
    }

    /**
     * Kept under the shop's id, so messages of different shops do not replace each other.
     */
    public static void showShopMessage(Context context, String text, String shopId) {
        notify(context, shopId, text);
    }

    /**
     * Touching the notification opens the home menu, which shows the text in a dialog.
     */
    private static void notify(Context context, String tag, String text) {
        Intent intent = new Intent(context, ZeroCardMenu.class);
        intent.putExtra("pushtext", text);
        // NEW_TASK lets a context that is not an activity start the menu. SINGLE_TOP reuses the
        // menu when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A distinct request code per shop keeps a separate PendingIntent. Because of
        // FLAG_UPDATE_CURRENT, a shared code would overwrite the earlier "pushtext". Two shop ids
        // with the same hashCode share one.
        int requestCode = tag == null ? 0 : tag.hashCode();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .getNotification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag with id 0 names the notification, so a new text under the same tag replaces the
        // old one.
        manager.notify(tag, 0, notification);
    }
}
