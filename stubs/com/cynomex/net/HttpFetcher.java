/*
 * Stand-in for the CynoMex ad SDK's net.HttpFetcher (com.cynomex.net.HttpFetcher): a blocking GET
 * of a URL, or of its query parameters, that keeps the status code and the body. Like the app's own
 * HTTP classes it obeys the setting "zerocard.server": http://HOST/PATH?Q then goes to
 * <zerocard.server>/HOST/PATH?Q.
 */
package com.cynomex.net;

import android.app.Activity;

import com.pririria.http.HttpClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpFetcher implements Runnable {
    private final String url;
    private final StringBuilder query = new StringBuilder();
    private int statusCode = -1;
    private String body;

    public HttpFetcher(Activity activity, String url) {
        this.url = url;
    }

    public HttpFetcher(Activity activity) {
        this(activity, null);
    }

    public void addParameter(String name, String value) {
        try {
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getQueryString() {
        return query.toString();
    }

    @Override
    public void run() {
        String target = HttpClientUtil.route(url);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            statusCode = conn.getResponseCode();
            InputStream in = statusCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            body = out.toString("UTF-8");
        } catch (Exception e) {
            statusCode = -1;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
