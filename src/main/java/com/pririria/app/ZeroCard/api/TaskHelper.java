package com.pririria.app.ZeroCard.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Patterns;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Task.TaskTaskResult;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.ProfileData;
import com.pririria.http.HttpClientUtil;

import java.io.InputStream;
import java.net.URL;

/**
 * Shared steps of the task screens.
 */
public class TaskHelper {
	/**
	 * The AES key (16 bytes) that signs the system tasks 10003, 10006 and 10007; server tasks are
	 * signed with their own task_key.
	 */
	private static final String SIGN_KEY = "PriririaTask0001";

	public static String getSignKey() {
		return SIGN_KEY;
	}

	/**
	 * Downloads an image; null when the address is empty or nothing decodable comes back. Blocks,
	 * so call it off the UI thread.
	 */
	public static Bitmap loadImage(String url) {
		if (url == null || url.equals(""))
			return null;
		try {
			InputStream in = new URL(HttpClientUtil.route(url)).openStream();
			try {
				// null when the data is not an image. The stream is closed either way.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The icon of a task type (the task's "type"). */
	public static int getTypeIcon(int type) {
		// 701 shares the Facebook icon with 2, 3, 5 and 301. Unknown types give 0, which names no
		// drawable.
		switch (type) {
		case 1:
		case 101:
			return R.drawable.mission_type_app;
		case 2:
		case 3:
		case 5:
		case 301:
		case 701:
			return R.drawable.mission_type_fb;
		case 7:
			return R.drawable.mission_type_video;
		case 9:
			return R.drawable.mission_type_question;
		case 10001:
			return R.drawable.mission_type_ad;
		case 10002:
			return R.drawable.mission_type_invite;
		default:
			return 0;
		}
	}

	public static boolean isValidEmail(String email) {
		// null counts as invalid instead of throwing.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** The text for a redeem_task err that is not 0 or -100. */
	public static String getErrorMessage(int err) {
		// TaskTask701 also treats -3 and -4 as the end of the task.
		switch (err) {
		case -3:
			return "您已經執行過這個任務囉！";
		case -4:
			return "此任務已經額滿了...";
		default:
			return "任務執行失敗！";
		}
	}

	/**
	 * Opens TaskTaskResult for request 360; the task screens take 360 with RESULT_OK as done.
	 */
	public static void showTaskResult(Activity activity, Context context, ProfileData task, ExchangeInfo info) {
		Intent intent = new Intent(context, TaskTaskResult.class);
		Bundle bundle = new Bundle();
		bundle.putInt("errorCode", info.errorCode);
		bundle.putInt("state", info.state);
		bundle.putString("point", info.points);
		bundle.putString("message", info.message);
		bundle.putString("taskName", task.name);
		bundle.putInt("taskType", task.type);
		intent.putExtras(bundle);
		// 360 must match the case in the screens' onActivityResult. activity and context may be
		// the same object.
		activity.startActivityForResult(intent, 360);
	}

	public static Intent createEmailIntent(Context context, String to, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// message/rfc822 offers only mail apps.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (cc != null)
			intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
		return intent;
	}
}
