/*
 * Holds one cell lookup result, which counts as reliable only at level 3 with a valid signal
 * range.
 */
package com.pririria.mobilelocus;

class CellInfo2 {
    public double latitude;
    public double longitude;
    public int accuracy;
    public int level;
    public IntRange range = new IntRange();

    public boolean isReliable() {
        return level == 3 && range.isValid();
    }
}
