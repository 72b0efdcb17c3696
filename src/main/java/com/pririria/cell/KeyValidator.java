/*
 * Validates the app key against a remote endpoint at most once per week. A successful check is
 * stored in private preferences with its time, so later calls within seven days return 0 without a
 * request.
 */
package com.pririria.cell;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

class KeyValidator extends JsonRequest {

	/**
	 * Stays -1000 unless onResponse sets it to 0 or onError stores the failure status.
	 */
	private int status = -1000;

    @Override
    protected void onError(int status) {
		this.status = status;
	}

    static String buildKeyJson(Context ctx) {
		JSONObject js = new JSONObject();
		try {
			js.put("key", PriririaKeys.getKey(ctx));
			js.put("class", ctx.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return js.toString();
	}

	public static int checkWeekly(Context ctx, String cloudKey) {
		int status = 0;
		String kstr_v = buildKeyJson(ctx) + ctx.getPackageName();
		SharedPreferences prefs = ctx.getSharedPreferences("pririria_v", Context.MODE_PRIVATE);
		long v = prefs.getLong(kstr_v, 0);
		// Seven days is 604,800,000 ms, which fits in an int; the preference key is the request
		// JSON followed by the package name.
		if (System.currentTimeMillis() - v < 7 * 24 * 60 * 60 * 1000) {
			return status;
		}
		// A missing key is reported as -105 without sending any request.
		if (PriririaKeys.getKey(ctx) == null) {
			status = -105;
		} else {
			KeyValidator val = new KeyValidator(ctx, cloudKey);
			val.run();
			status = val.getStatus();
			if (status == 0)
				prefs.edit().putLong(kstr_v, System.currentTimeMillis()).apply();
		}
		return status;
	}


	public KeyValidator(Context ctx, String cloudKey) {
    	super(ctx, cloudKey, "query/k");
		setBody(buildKeyJson(ctx));
    }

	@Override
	protected void onResponse(JSONObject res) {
		status = 0;
	}

	public int getStatus() {
		return status;
	}
}
