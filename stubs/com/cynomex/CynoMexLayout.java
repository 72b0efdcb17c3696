/*
 * Stand-in for the CynoMex ad SDK's CynoMexLayout (com.cynomex.CynoMexLayout): only its ErrorCode,
 * the reasons an ad request fails, which the app and InterstitialVideoAd use.
 */
package com.cynomex;

public class CynoMexLayout {
    public enum ErrorCode {
        INVALID_KEY, NO_FILL, SERVICE_ERROR, NETWORK_ERROR
    }
}
