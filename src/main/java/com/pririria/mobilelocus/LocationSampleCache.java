/*
 * Holds recent location samples and merges them into one estimate. computeLocation first expires
 * samples older than 35 seconds. It then drops those whose getSource value exceeds a mean plus
 * 1.96 standard error bound, can keep only samples inside a latitude/longitude box, and averages
 * the rest. The map is guarded by lock, while the box filter and averaging work on lists copied
 * out of it.
 */
package com.pririria.mobilelocus;

import com.pririria.util.StatsUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class LocationSampleCache {
    private final Object lock = new Object();
    /**
     * Keyed by CachedLocation.toText, so a repeat of the same location replaces its older sample
     * and resets its timestamp.
     */
    private final HashMap samples = new HashMap();

    LocationSampleCache() {
    }

    CachedLocation computeLocation() {
        ArrayList latitudes = new ArrayList();
        ArrayList longitudes = new ArrayList();
        ArrayList accepted = new ArrayList();
        int rangeFilter = 0;
        synchronized (this.lock) {
            ArrayList accuracies = new ArrayList();
            long now = System.currentTimeMillis();

            // Gather accuracies and remove expired samples (older than 35 seconds)
            Iterator it = this.samples.values().iterator();
            while (it.hasNext()) {
                Sample sample = (Sample) it.next();
                if (now - sample.timestamp > 35000) {
                    it.remove();
                    this.samples.remove(sample.location.toText());
                } else {
                    accuracies.add(Double.valueOf(sample.location.getSource()));
                }
            }

            // Compute a confidence threshold
            Double[] accuracyArray = (Double[]) accuracies.toArray(new Double[accuracies.size()]);
            // threshold = mean + 1.96 × stdError of the getSource values. With a mean of 20 and a
            // standard error of 5 it is 29.8, so a sample with a value of 30 is rejected.
            double threshold = StatsUtils.mean(accuracyArray) + StatsUtils.stdError(accuracyArray) * 1.96;

            it = this.samples.values().iterator();
            // With more than 5 samples, a sample also needs a getSource value of at least 5 to be
            // accepted.
            boolean strictThreshold = this.samples.size() > 5;
            while (it.hasNext()) {
                Sample sample = (Sample) it.next();
                CachedLocation candidate = sample.location;
                // The negated > test keeps a sample whose value equals the threshold exactly.
                if (!(candidate.getSource() > threshold) && (!strictThreshold || candidate.getSource() >= 5)) {
                    accepted.add(sample);
                    latitudes.add(candidate.getLatitude());
                    longitudes.add(candidate.getLongitude());
                    // A single accepted network-source sample turns on the box filter for every
                    // accepted sample.
                    if (candidate.isNetworkSource()) {
                        rangeFilter = 1;
                    }
                }
            }
        }

        double latCenter = 0.0;
        double lonCenter = 0.0;
        double latLower = 0.0;
        double latUpper = 0.0;
        double lonLower = 0.0;
        double lonUpper = 0.0;

        // The box spans the mean ± 1.96 standard errors on each axis. With no accepted samples the
        // filter stays off and nothing is averaged.
        if (accepted.size() > 0) {
            Double[] latArr = (Double[]) latitudes.toArray(new Double[latitudes.size()]);
            Double[] lonArr = (Double[]) longitudes.toArray(new Double[longitudes.size()]);
            latCenter = StatsUtils.mean(latArr);
            lonCenter = StatsUtils.mean(lonArr);
            double latSe = StatsUtils.stdError(latArr);
            double lonSe = StatsUtils.stdError(lonArr);
            double latRange = latSe * 1.96;
            double lonRange = lonSe * 1.96;
            latLower = latCenter - latRange;
            lonLower = lonCenter - lonRange;
            latUpper = latCenter + latRange;
            lonUpper = lonCenter + lonRange;
        } else {
            rangeFilter = 0;
        }

        double sumLat = 0.0;
        double sumLon = 0.0;
        double sumAcc = 0.0;
        int selectedCount = 0;

        Iterator it = accepted.iterator();
        while (it.hasNext()) {
            Sample sample = (Sample) it.next();
            CachedLocation candidate = sample.location;
            boolean withinRange = true;
            if (rangeFilter != 0) {
                if (!(candidate.getLatitude() >= latLower) || !(candidate.getLatitude() <= latUpper)
                        || !(candidate.getLongitude() >= lonLower) || !(candidate.getLongitude() <= lonUpper)) {
                    withinRange = false;
                }
            }
            // The valid flag of each accepted sample records whether it entered the average and is
            // rewritten on every call.
            if (withinRange) {
                sample.valid = true;
                sumLat += candidate.getLatitude();
                sumLon += candidate.getLongitude();
                sumAcc += candidate.getSource();
                selectedCount++;
            } else {
                sample.valid = false;
            }
        }

        // A latitude or longitude sum of exactly 0.0 is treated as no estimate, so null is
        // returned. Otherwise the result carries the mean getSource value truncated to int.
        boolean validEstimate = sumLat != 0.0 && sumLon != 0.0 && selectedCount != 0;
        if (validEstimate) {
            return new CachedLocation(sumLat / selectedCount,
                    sumLon / selectedCount, (int) (sumAcc / selectedCount), 0, 2);
        }
        return null;
    }

    /**
     * Null and unvalidated locations are ignored; the key is computed before taking the lock.
     */
    void addSample(CachedLocation location) {
        if (location == null || !location.isValidated()) {
            return;
        }
        String key = location.toText();
        synchronized (this.lock) {
            this.samples.put(key, new Sample(location));
        }
    }

    /**
     * Pairs a location with the time it was added, which drives the 35-second expiry.
     */
    class Sample {
        CachedLocation location;
        long timestamp;
        boolean valid = false;

        public Sample(CachedLocation loc) {
            this.location = loc;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
