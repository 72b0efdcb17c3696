/*
 * Static helpers for fixed-width number text, a device id, SHA-1 hex digests, emulator detection,
 * permission checks and manifest meta-data lookup; sha1 builds on toHex, and the others stand
 * alone.
 */
package com.pririria.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings.Secure;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {
	public static boolean debug = false;

	/**
	 * Forces the text to exactly length characters: longer text keeps its last digits, shorter
	 * text is left-padded with zeros. For example, (255, 16, 4) gives 00ff, and (-1, 16, 4) gives
	 * ffff because toHexString uses the two's-complement form.
	 */
	public static String toPaddedString(int number, int radix, int length) {
		String result = null;
		if (radix == 16) {
			result = Integer.toHexString(number);
		} else {
			result = Integer.toString(number, radix);
		}
		
		int l = result.length();

		if (l > length) {
			return result.substring(l - length, l);
		} else {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < length - l; i++) {
				sb.append("0");
			}
			sb.append(result);
			return sb.toString();
		}
		
	}

	/**
	 * Falls back to the literal "emulator" when ANDROID_ID is null or isEmulator matches, so the
	 * result is never null.
	 */
	public static String getAndroidId(Context context) {
		final ContentResolver cr = context.getContentResolver();
		String androidId = Secure.getString(cr, Secure.ANDROID_ID);
		if (androidId == null || isEmulator()) {
			androidId = "emulator";
		}
		return androidId;
	}

	/**
	 * getBytes uses the platform default charset; the result is 40 lowercase hex digits, or null
	 * when SHA-1 is unavailable.
	 */
	public static String sha1(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(data.getBytes());
			return toHex(md.digest());
		}
		catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Each byte becomes two lowercase digits: masking with 0xFF turns byte -1 into 255 (ff), and
	 * the zero prefix keeps 0x0a as 0a.
	 */
	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			int swig = (b & 0xFF);
			if (swig < 0x10) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(swig));
		}

		return sb.toString();
	}

	/**
	 * Only all three generic build values together count as an emulator.
	 */
	public static boolean isEmulator() {
		return Build.BOARD.equals("unknown")
				&& Build.DEVICE.equals("generic")
				&& Build.BRAND.equals("generic");
	}

	/**
	 * True when either the calling process or this app holds perm.
	 */
	public static boolean hasPermission(Context context, String perm) {
		int result = context.checkCallingOrSelfPermission(perm);
		return (result == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Looks first in the meta-data of a component named after the context's own class, read as an
	 * activity, and then in the application's meta-data. If a component bundle exists but lacks
	 * the key, null is returned without trying the application, while a missing component or
	 * bundle falls through to the next step.
	 */
	public static String getMetaData(Context context, String key) {
		final String packageName = context.getPackageName();
		final String receiverName = context.getClass().getName();
		final PackageManager pm = context.getPackageManager();
		final ComponentName component = new ComponentName(packageName, receiverName);

		try {
			final ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
			final Bundle params = info.metaData;
			if (params != null) {
				return params.getString(key);
			}
		}
		catch (NameNotFoundException e) {
		}

		try {
			final ApplicationInfo app = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			final Bundle params = app.metaData;
			if (params != null) {
				return params.getString(key);
			}
		}
		catch (NameNotFoundException e) {
		}

		return null;
	}
}
