package com.pririria.mobilelocus.collect;

import android.content.Context;
import android.content.SharedPreferences;

import com.pririria.cell.JsonRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the LTE, WCDMA and Wi-Fi collectors. flushStored moves their records into the preferences
 * file "pririria_c", and uploadPending posts what is stored there to the collect server, on its own
 * thread, and clears it once the server has taken it.
 */
public class LocationReporter {
	private static final ExecutorService uploader = Executors.newSingleThreadExecutor();

	private final CollectorBase[] collectors;

	public LocationReporter(WeakReference contextRef) {
		Context context = (Context) contextRef.get();
		collectors = new CollectorBase[] {
				new LteCellScanner(context), new WcdmaCellScanner(context), new WifiScanner(context) };
	}

	public void start() {
		for (CollectorBase collector : collectors) {
			collector.start();
		}
	}

	public void stop() {
		for (CollectorBase collector : collectors) {
			collector.stop();
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("pririria_c", Context.MODE_PRIVATE);
	}

	/**
	 * Adds the records waiting in memory to the stored ones: tag -> (key -> record).
	 */
	public static void flushStored(Context context) {
		synchronized (CollectorBase.pending) {
			if (CollectorBase.pending.isEmpty()) {
				return;
			}
			SharedPreferences prefs = prefs(context);
			try {
				JSONObject stored = new JSONObject(prefs.getString("stored", "{}"));
				for (Map.Entry<String, JSONObject> tag : CollectorBase.pending.entrySet()) {
					JSONObject records = stored.optJSONObject(tag.getKey());
					if (records == null) {
						records = new JSONObject();
						stored.put(tag.getKey(), records);
					}
					for (Iterator keys = tag.getValue().keys(); keys.hasNext(); ) {
						String key = (String) keys.next();
						records.put(key, tag.getValue().get(key));
					}
				}
				prefs.edit().putString("stored", stored.toString()).commit();
				CollectorBase.pending.clear();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void uploadPending(final Context context) {
		uploader.execute(new Runnable() {
			@Override
			public void run() {
				final String stored = prefs(context).getString("stored", null);
				if (stored == null) {
					return;
				}
				JsonRequest request = new JsonRequest(context, "c.geoquery.example", "collect/u") {
					@Override
					protected void onResponse(JSONObject json) {
						// Records flushed while the upload ran stay for the next one.
						synchronized (CollectorBase.pending) {
							if (stored.equals(prefs(context).getString("stored", null))) {
								prefs(context).edit().remove("stored").commit();
							}
						}
					}
				};
				request.setBody(stored);
				request.run();
			}
		});
	}
}
