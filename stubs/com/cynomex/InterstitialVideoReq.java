/*
 * Stand-in for the CynoMex ad SDK's InterstitialVideoReq (com.cynomex.InterstitialVideoReq): the
 * video interstitial request the app uses. It hands on to the SDK's InterstitialVideoAd in this
 * tree: load is loadAd, show is show, removeListener is unsetListener; an ad received is onStart,
 * a failed request onNofill, the end of the ad onClose.
 */
package com.cynomex;

import android.app.Activity;

public class InterstitialVideoReq {
    private final InterstitialVideoAd ad;

    public InterstitialVideoReq(Activity activity, String adKey, final VideoAdListener listener) {
        ad = new InterstitialVideoAd(activity, adKey);
        ad.setListener(new InterstitialAdListener() {
            @Override
            public void onReceiveAd(InterstitialVideoAd ad) {
                listener.onStart();
            }

            @Override
            public void onFailedToReceiveAd(InterstitialVideoAd ad, CynoMexLayout.ErrorCode errorCode) {
                listener.onNofill();
            }

            @Override
            public void onEnd() {
                listener.onClose();
            }
        });
    }

    public void load() {
        ad.loadAd();
    }

    public void show() {
        ad.show();
    }

    public void removeListener() {
        ad.unsetListener();
    }
}
