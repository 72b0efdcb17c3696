/*
 * Stand-in for Firebase's FirebaseInstanceIdService: the app's subclass, declared in the manifest
 * for the action com.google.firebase.INSTANCE_ID_EVENT, hears onTokenRefresh when a token is issued.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static void deliverTokenRefresh(final Context context) {
        Intent intent = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services.isEmpty()) {
            return;
        }
        final String name = services.get(0).serviceInfo.name;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The service is made by reflection and run once here, rather than started by
                    // Android as with Firebase.
                    FirebaseInstanceIdService service = (FirebaseInstanceIdService) Class.forName(name)
                            .getDeclaredConstructor().newInstance();
                    service.attachBaseContext(context);
                    service.onCreate();
                    service.onTokenRefresh();
                    service.onDestroy();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
