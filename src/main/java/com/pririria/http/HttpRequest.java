package com.pririria.http;

import java.net.HttpURLConnection;
import java.util.HashMap;

/** One HTTP request, run on a thread of the caller's; the callback hears how it ended. */
public class HttpRequest implements Runnable {
    private final String url;
    private final HashMap<String, String> params = new HashMap<String, String>();
    private boolean post;
    private HttpCallback callback;
    private String response;
    private int stateCode;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setPost(boolean post) {
        this.post = post;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    public boolean hasError() {
        return response == null || stateCode != HttpURLConnection.HTTP_OK;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public void run() {
        String target = post ? url : url + HttpClientUtil.toQuery(params);
        int[] status = new int[1];
        response = HttpClientUtil.send(target, post ? HttpClientUtil.toForm(params) : null, null, 15000, status);
        stateCode = status[0];
        if (callback != null) {
            callback.onComplete(stateCode, response);
        }
    }
}
