package com.pririria.app.ZeroCard.Api;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 text for pictures kept in databases and preferences.
 */
public class Base64Codec {
    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line so it fits a single database or preference value.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Line breaks are skipped; text that is not Base64 throws IOException.
     */
    public static byte[] decode(String text) throws IOException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Callers see malformed text as an IOException; only the message of the original
            // exception is kept.
            throw new IOException(e.getMessage());
        }
    }
}
