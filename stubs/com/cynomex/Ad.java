/*
 * Stand-in for the CynoMex ad SDK's Ad (com.cynomex.Ad), the ad an AdListener is told about.
 */
package com.cynomex;

public interface Ad {
}
