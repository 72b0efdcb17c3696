/*
 * Keeps static key bytes and the application key from manifest metadata, and routes quota checks
 * to KeyValidator's weekly validation.
 */
package com.pririria.cell;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public class PriririaKeys {

	public final static byte[] keyBytes;
	static {
		byte[] nonMd5Key = null;
		try {
			// Encoded as UTF-8; the fallback uses the platform default charset.
			nonMd5Key = "<ENCRYPTION_KEY>".getBytes("UTF-8");
		} catch (UnsupportedEncodingException ignore) {
			// wont happen in android
			nonMd5Key = "<ENCRYPTION_KEY>".getBytes();
		}
		keyBytes = nonMd5Key;
	}

	public static boolean enabled = false;
	private static String cachedKey = null;

	public static int checkQuota(Context ctx, String tag) {
		return KeyValidator.checkWeekly(ctx, tag);
	}

	public static String getKey(Context ctx) {
		// Only a non-null result is kept, so a missing entry is looked up again on each call.
		if (cachedKey == null) {
			cachedKey = com.pririria.util.AppUtils.getMetaData(ctx, "PRIRIRIA_KEY");
		}
		return cachedKey;
	}
}
