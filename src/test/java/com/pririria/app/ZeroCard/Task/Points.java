package com.pririria.app.ZeroCard.Task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.pririria.app.ZeroCard.MembershipCard.Cards;

import localserver.LocalServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The points backend (points.example) for one test: answers by "path task_id" or by path, keeps what it was sent. */
public class Points {
	final LocalServer server;
	final Map<String, String> replies = new ConcurrentHashMap<>();
	final List<LocalServer.Request> got = new CopyOnWriteArrayList<>();

	Points() throws Exception {
		server = LocalServer.start();
		server.register(r -> {
			got.add(r);
			String a = replies.get(r.path + " " + r.get("task_id"));
			if (a == null)
				a = replies.get(r.path);
			return a == null ? null : LocalServer.Response.json(a.replace('\'', '"'));
		}, "points.example");
	}

	Points reply(String key, String json) {
		replies.put(key, json);
		return this;
	}

	/** The last request to the path. */
	LocalServer.Request sent(String path) throws Exception {
		Cards.until(() -> got.stream().anyMatch(r -> r.path.equals(path)));
		LocalServer.Request last = null;
		for (LocalServer.Request r : got)
			if (r.path.equals(path))
				last = r;
		return last;
	}

	/** A task detail as /cpa/detail and /cpa/dtask_detail give it; task holds the type's fields. */
	static String task(String id, JSONObject task) throws Exception {
		return new JSONObject("{'err':0,'task_key':'0123456789abcdef','body':'<p>說明</p>','places':'-1','join':'0','pt':'5','end_ts':1900000000}")
				.put("task_id", id).put("name", "任務" + id).put("task", task).toString();
	}

	static Intent withTask(Class<?> screen, String taskId) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("taskId", taskId);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String message() {
		return Cards.dialog() == null ? null : String.valueOf(shadowOf(Cards.dialog()).getMessage());
	}

	/** Waits for the latest dialog to say this. */
	static void shows(String expected) throws Exception {
		try {
			Cards.until(() -> expected.equals(message()));
		} catch (AssertionError e) {
			assertEquals(expected, message());
		}
	}

	void stop() {
		server.stop();
	}
}
