/*
 * Stand-in for Firebase's FirebaseMessagingService: the app's subclass, declared in the manifest
 * for the action com.google.firebase.MESSAGING_EVENT, hears each data message sent to the app's
 * token (see FirebaseMessaging.send).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void deliver(Class<?> serviceClass, Context context, RemoteMessage message) throws ReflectiveOperationException {
        // Made by reflection for each message, rather than started by Android.
        FirebaseMessagingService service = (FirebaseMessagingService) serviceClass.getDeclaredConstructor().newInstance();
        service.attachBaseContext(context);
        service.onCreate();
        service.onMessageReceived(message);
        service.onDestroy();
    }
}
