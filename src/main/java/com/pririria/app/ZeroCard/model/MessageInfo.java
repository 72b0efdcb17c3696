/*
 * Holds one message's text fields and copies all seven to and from a Bundle, one string key each.
 */
package com.pririria.app.ZeroCard.model;

import android.os.Bundle;

public class MessageInfo {
    public String type = "";
    public String subject = "";
    public String url = "";
    public String content = "";
    public String refText = "";
    public String promoId = "";
    public String pictureWebview = "";

    public void writeToBundle(Bundle b) {
        b.putString("type", type);
        b.putString("subject", subject);
        b.putString("url", url);
        b.putString("content", content);
        // The key is the lowercase reftext, so readFromBundle must read the same spelling.
        b.putString("reftext", refText);
        b.putString("promoId", promoId);
        b.putString("pictureWebview", pictureWebview);
    }

    /**
     * A key absent from the bundle yields null, not the empty default.
     */
    public MessageInfo readFromBundle(Bundle b) {
        type = b.getString("type");
        subject = b.getString("subject");
        url = b.getString("url");
        content = b.getString("content");
        refText = b.getString("reftext");
        promoId = b.getString("promoId");
        pictureWebview = b.getString("pictureWebview");
        return this;
    }
}
