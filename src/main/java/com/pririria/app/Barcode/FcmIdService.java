/*
 * Keeps the latest Firebase instance token in the private "FCM" preferences under "token". It is
 * written on each refresh and read back by getSavedToken, which returns null until the first
 * refresh.
 */
package com.pririria.app.Barcode;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FcmIdService extends FirebaseInstanceIdService {

	public static String getSavedToken(Context c) {
		return c.getSharedPreferences("FCM", Context.MODE_PRIVATE).getString("token", null);
	}

	@Override
	public void onTokenRefresh() {
		String token = FirebaseInstanceId.getInstance().getToken();
		// Save token
		getSharedPreferences("FCM", Context.MODE_PRIVATE).edit().putString("token", token).apply();
	}
}
