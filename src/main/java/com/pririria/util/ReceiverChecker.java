/*
 * Verifies that a broadcast receiver class is declared in the app's manifest and fails fast with
 * IllegalStateException when it is not, including when the package has no receivers at all.
 */
package com.pririria.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.HashSet;

public class ReceiverChecker {
	/**
	 * 確認是否已設定廣播接收器
	 */
	public static void checkReceiverDeclared(Context context, String receiverTarget) {
		// A null or blank name skips the check entirely.
		if (receiverTarget == null || "".equals(receiverTarget.trim())) {
			return;
		}

		final PackageManager pm = context.getPackageManager();
		final String packageName = context.getPackageName();
		final String className = receiverTarget;

		PackageInfo pkg;
		try {
			// The GET_RECEIVERS flag is what populates pkg.receivers.
			pkg = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
		}
		catch (NameNotFoundException e) {
			throw new IllegalStateException("Could not get receivers for package " + packageName);
		}
		final ActivityInfo[] receivers = pkg.receivers;
		if (receivers == null || receivers.length == 0) {
			throw new IllegalStateException("No receiver " + className);
		}
		// The set only ever holds the matched name, so whether it is empty tells whether the loop
		// found a receiver whose name equals className exactly.
		final HashSet<String> declared = new HashSet<String>();
		for (ActivityInfo receiver : receivers) {
			if (className.equals(receiver.name)) {
				declared.add(receiver.name);
				break;
			}
		}

		if (declared.isEmpty()) {
			String s = "No %s added in AndroidManifest";
			throw new IllegalStateException(String.format(s, className));
		}
	}
}
