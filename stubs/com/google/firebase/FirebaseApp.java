/*
 * Stand-in for Firebase's FirebaseApp (com.google.firebase:firebase-common), which cannot be had
 * here. Initialising keeps the application context and, as Firebase does on start, has the
 * instance id issue the app's messaging token.
 */
package com.google.firebase;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        synchronized (FirebaseApp.class) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        FirebaseInstanceId.getInstance().getToken();
        return instance;
    }

    /**
     * Gives null before initializeApp, unlike Firebase, which throws IllegalStateException.
     */
    public static synchronized FirebaseApp getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
