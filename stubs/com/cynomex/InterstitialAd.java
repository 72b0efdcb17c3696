/*
 * Stand-in for the CynoMex ad SDK's InterstitialAd (com.cynomex.InterstitialAd), a full-screen
 * ad. There is no ad network here: loadAd tells the listener, on the main thread, that no ad is
 * to be had (NO_FILL), and show has nothing to show.
 */
package com.cynomex;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private AdListener listener;

    public InterstitialAd(Activity activity, String adKey) {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd(InterstitialAd.this, CynoMexLayout.ErrorCode.NO_FILL);
                }
            }
        });
    }

    public void show() {
    }
}
