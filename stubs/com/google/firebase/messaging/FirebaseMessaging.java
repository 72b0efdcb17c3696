/*
 * Stand-in for Firebase Cloud Messaging's delivery. send is what the local server calls in-process
 * in place of the FCM server: a data message for the token this app was issued is handed to the
 * FirebaseMessagingService that the app's manifest declares, on the app's main thread, a second
 * after it was sent (as with FCM, the sender has had its reply by then).
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Firebase's FirebaseMessaging has no static send like this one; its send takes a RemoteMessage
 * going upstream.
 */
public class FirebaseMessaging {
    /** Returns false when the token is not the one issued to the app or the app declares no messaging service. */
    public static boolean send(String token, Map<String, String> data) {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null || token == null || !token.equals(FirebaseInstanceId.getInstance().getToken())) {
            return false;
        }
        final Context context = app.getApplicationContext();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return false;
        }
        final Class<?> serviceClass;
        try {
            serviceClass = Class.forName(services.get(0).serviceInfo.name);
        } catch (ClassNotFoundException e) {
            return false;
        }
        final RemoteMessage message = new RemoteMessage(new HashMap<>(data));
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseMessagingService.deliver(serviceClass, context, message);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        }, 1000);
        return true;
    }
}
