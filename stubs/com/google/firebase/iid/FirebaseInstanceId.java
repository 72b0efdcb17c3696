/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase:firebase-iid): it issues the
 * app's messaging token once, keeps it in the app's preferences, and on issuing tells the
 * FirebaseInstanceIdService that the manifest declares (onTokenRefresh, on the main thread).
 * The token is null until FirebaseApp is initialised.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            return null;
        }
        Context context = app.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        // Issued at once here, unlike Firebase, whose getToken may give null while the token is
        // fetched.
        if (token == null) {
            byte[] bytes = new byte[33];
            new SecureRandom().nextBytes(bytes);
            token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
            prefs.edit().putString("token", token).commit();
            FirebaseInstanceIdService.deliverTokenRefresh(context);
        }
        return token;
    }
}
