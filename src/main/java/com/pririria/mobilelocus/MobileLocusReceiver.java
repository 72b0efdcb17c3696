package com.pririria.mobilelocus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pririria.mobilelocus.collect.LocationReporter;

/**
 * Declared in the manifest for connectivity changes: once the device is connected again, the
 * stored radio records are uploaded.
 */
public class MobileLocusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			LocationReporter.uploadPending(context.getApplicationContext());
		}
	}
}
