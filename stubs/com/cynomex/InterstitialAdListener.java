/*
 * Stand-in for the CynoMex ad SDK's InterstitialAdListener (com.cynomex.InterstitialAdListener),
 * told by InterstitialVideoAd how its ad request went.
 */
package com.cynomex;

public interface InterstitialAdListener {
    void onReceiveAd(InterstitialVideoAd ad);

    void onFailedToReceiveAd(InterstitialVideoAd ad, CynoMexLayout.ErrorCode errorCode);

    void onEnd();
}
