/*
 * Stand-in for the CynoMex ad SDK's CynoMexTargeting (com.cynomex.CynoMexTargeting), the audience
 * hints of an ad request. The app passes none, so it holds nothing.
 */
package com.cynomex;

public class CynoMexTargeting {
}
