package com.pririria.http;

/** Told when an {@link HttpRequest} has finished, with the HTTP status (0 when none came) and the body. */
public interface HttpCallback {
    void onComplete(int stateCode, String responseText);
}
