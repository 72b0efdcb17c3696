/*
 * Stand-in for the CynoMex ad SDK's VideoAdListener (com.cynomex.VideoAdListener), told by
 * InterstitialVideoReq that its video ad is ready (onStart), that there is none (onNofill) or that
 * it was closed (onClose).
 */
package com.cynomex;

public interface VideoAdListener {
    void onStart();

    void onNofill();

    void onClose();
}
