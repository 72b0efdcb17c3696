package com.pririria.cell;

import android.content.Context;

import com.pririria.http.HttpClientUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A JSON POST to host/path. send and setBody only keep the body; run() posts it, blocks until the
 * answer is in, and hands it to onResponse, or a code to onError: the "code" of an error answer,
 * else its HTTP status, or -1 when no JSON answer came at all.
 * Under the server setting "zerocard.server", HttpClientUtil.route sends http://HOST/PATH to
 * <zerocard.server>/HOST/PATH.
 */
public class JsonRequest implements Runnable {
	private final String host;
	private final String path;
	private String body = "{}";
	private int timeout = 15000;

	public JsonRequest(Context context, String host, String path) {
		this.host = host;
		this.path = path;
	}

	protected void onResponse(JSONObject json) {
	}

	protected void onError(int code) {
	}

	public void send(String body) {
		this.body = body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void run() {
		String url = HttpClientUtil.route("http://" + host + "/" + path);
		HttpURLConnection conn = null;
		int status;
		String text;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			status = conn.getResponseCode();
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				reply.write(buffer, 0, n);
			}
			text = reply.toString("UTF-8");
		} catch (Exception e) {
			onError(-1);
			return;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		JSONObject json;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			json = null;
		}
		if (status == HttpURLConnection.HTTP_OK && json != null) {
			onResponse(json);
		} else if (status == HttpURLConnection.HTTP_OK) {
			onError(-1);
		} else {
			onError(json != null ? json.optInt("code", status) : status);
		}
	}
}
