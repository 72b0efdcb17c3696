package com.pririria.mobilelocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocationSampleCacheTest {

    private static CachedLocation fix(double latitude, int accuracy, int quality) {
        // Only latitude, accuracy and quality vary between samples.
        return new CachedLocation(latitude, 121.5, accuracy, 0, quality);
    }

    @Test
    public void averagesSamplesAndDropsPoorAccuracy() {
        LocationSampleCache cache = new LocationSampleCache();
        // An empty cache has no estimate.
        assertNull(cache.computeLocation());
        cache.addSample(fix(25.0330, 40, 32));
        cache.addSample(fix(25.0340, 50, 32));
        cache.addSample(fix(25.0350, 60, 32));
        // Accuracy 5000 is dropped; the mean of 25.0330, 25.0340 and 25.0350 is 25.0340.
        cache.addSample(fix(25.0900, 5000, 32));
        CachedLocation estimate = cache.computeLocation();
        assertEquals(25.0340, estimate.getLatitude(), 1e-9);
        assertEquals(50, estimate.getSource());
        assertEquals(2, estimate.getQuality());
    }

    /** Wi-Fi samples switch on the box filter, which drops an outlier that cell samples keep. */
    @Test
    public void wifiSamplesDropOutliersCellSamplesDoNot() {
        double[] latitudes = {25.0330, 25.0331, 25.0332, 25.0400};
        LocationSampleCache wifi = new LocationSampleCache();
        LocationSampleCache cell = new LocationSampleCache();
        for (double latitude : latitudes) {
            wifi.addSample(fix(latitude, 50, 512));
            cell.addSample(fix(latitude, 50, 32));
        }
        // Quality 512 turns the box filter on: 25.0400 is dropped, and the other three average
        // 25.0331.
        assertEquals(25.0331, wifi.computeLocation().getLatitude(), 1e-9);
        // Quality 32 keeps all four: 100.1393 / 4 = 25.034825.
        assertEquals(25.034825, cell.computeLocation().getLatitude(), 1e-9);
    }
}
