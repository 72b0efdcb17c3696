/*
 * Holds one Wi-Fi lookup answer: position, level, mode, accuracy, signal range, cell ids and the
 * time it was stored. getRadius maps level 2 to 512, level 3 to 256 and any other level to 2048.
 */
package com.pririria.mobilelocus;

import java.util.ArrayList;

class LocationResult {
    public String queryId;

    public double latitude;
    public double longitude;

    public int level;

    public int mode;

    public int accuracy;
    public IntRange range = new IntRange();

    public long time;

    public ArrayList cellIds = new ArrayList();

    public LocationResult() {
        mode = 0;
    }

    public int getRadius() {
        switch (level) {
            case 2:
                return 512;

            case 3:
                return 256;
        }
        return 2048;
    }

    /**
     * Only a level 3 result with a valid range and a nonzero mode limits rssi: mode 1 caps it at
     * max, mode 3 floors it at min, and other modes need both. For example, mode 1 with max -60
     * rejects -55; every other case accepts.
     */
    public boolean isInRange(int rssi) {
        if (range.isValid() && mode != 0) {
            if (level == 3) {
                if (mode == 1) {
                    return rssi <= range.max;
                }
                else if (mode == 3) {
                    return rssi >= range.min;
                }
                else {
                    return range.contains(rssi);
                }
            }
        }
        return true;
    }

    public boolean isValid() {
        return (level != -1);
    }
}
