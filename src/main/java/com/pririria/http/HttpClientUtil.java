package com.pririria.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Synchronous HTTP calls that answer the body, or null on failure.
 * The system property "zerocard.server", when set, names the server that takes every request:
 * http://HOST/PATH?QUERY is then sent to <zerocard.server>/HOST/PATH?QUERY.
 */
public class HttpClientUtil {
    public static final String SERVER_SETTING = "zerocard.server";

    /** The base, the path, then each target as one more path segment. */
    public static String buildUrl(String base, String path, List<String> targets) {
        StringBuilder url = new StringBuilder(base).append(path);
        if (targets != null) {
            for (String target : targets) {
                url.append('/').append(encode(target));
            }
        }
        return url.toString();
    }

    public static String httpGet(String url) {
        return httpGet(url, null);
    }

    public static String httpGet(String url, Map<String, String> params) {
        return send(url + toQuery(params), null, null, 15000, null);
    }

    /** A form POST of params, with query added to the URL, tried up to attempts times. */
    public static String httpPost(String url, Map<String, String> headers, Map<String, String> query,
                                  Map<String, String> params, int timeout, int attempts) {
        String result = null;
        for (int i = 0; i < Math.max(1, attempts) && result == null; i++) {
            result = send(url + toQuery(query), toForm(params), headers, timeout, null);
        }
        return result;
    }

    public static String post(String url, Map<String, String> params) {
        return httpPost(url, null, null, params, 15000, 1);
    }

    /** The URL that a request for url goes to under the server setting. */
    public static String route(String url) {
        String server = System.getProperty(SERVER_SETTING);
        int scheme = url.indexOf("://");
        if (server == null || server.isEmpty() || scheme < 0) {
            return url;
        }
        return server + "/" + url.substring(scheme + 3);
    }

    static String send(String url, String form, Map<String, String> headers, int timeout, int[] status) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(route(url)).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            if (status != null) {
                status[0] = code;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.w("HttpClientUtil", url + ": " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static String toForm(Map<String, String> params) {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            }
        }
        return form.toString();
    }

    static String toQuery(Map<String, String> params) {
        String form = toForm(params);
        return form.isEmpty() ? "" : "?" + form;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
