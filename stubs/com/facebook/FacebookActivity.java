/*
 * Stand-in for the Facebook app's sign-in and share screens (the SDK's FacebookActivity). It answers
 * at once as a stand-in user: a sign-in returns the user's id and a new token, a share returns the
 * id of the new post. The stand-in user's id is made once and kept.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.UUID;

public class FacebookActivity extends Activity {
    public static final String EXTRA_ACTION = "com.facebook.action";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_SHARE = "share";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_EXPIRES = "expires";
    public static final String EXTRA_POST_ID = "post_id";

    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    private static final SecureRandom random = new SecureRandom();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("com.facebook.FacebookActivity", MODE_PRIVATE);
        String userId = prefs.getString(EXTRA_USER_ID, null);
        if (userId == null) {
            userId = String.valueOf(100000000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000000L);
            prefs.edit().putString(EXTRA_USER_ID, userId).apply();
        }
        Intent result = new Intent();
        if (ACTION_SHARE.equals(getIntent().getStringExtra(EXTRA_ACTION))) {
            result.putExtra(EXTRA_POST_ID, userId + "_" + ((random.nextLong() & Long.MAX_VALUE) % 1000000000000000L));
        } else {
            result.putExtra(EXTRA_USER_ID, userId);
            result.putExtra(EXTRA_TOKEN, UUID.randomUUID().toString().replace("-", ""));
            result.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
