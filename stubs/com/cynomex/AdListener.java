/*
 * Stand-in for the CynoMex ad SDK's AdListener (com.cynomex.AdListener), told by InterstitialAd how
 * its ad request went.
 */
package com.cynomex;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, CynoMexLayout.ErrorCode errorCode);

    void onEnd();
}
