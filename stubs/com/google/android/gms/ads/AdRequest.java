/*
 * Stand-in for AdMob's AdRequest (com.google.android.gms:play-services-ads), which cannot be had
 * here: a banner request.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
