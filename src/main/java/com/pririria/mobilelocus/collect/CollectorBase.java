package com.pririria.mobilelocus.collect;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * A collector of radio records under one tag. Records wait in memory, by tag and key, until
 * LocationReporter.flushStored stores them; a key recorded again replaces its older record.
 */
abstract class CollectorBase {
	/**
	 * Records of every collector not yet stored: tag -> (key -> newest record).
	 */
	static final HashMap<String, JSONObject> pending = new HashMap<String, JSONObject>();

	final Context context;
	final String tag;
	final int maxAgeMillis;

	CollectorBase(Context context, String tag, int maxAgeMillis) {
		this.context = context;
		this.tag = tag;
		this.maxAgeMillis = maxAgeMillis;
	}

	abstract void start();

	abstract void stop();

	void addRecord(String key, JSONObject record) {
		synchronized (pending) {
			JSONObject records = pending.get(tag);
			if (records == null) {
				records = new JSONObject();
				pending.put(tag, records);
			}
			try {
				records.put(key, record);
			} catch (JSONException e) {
			}
		}
	}
}
