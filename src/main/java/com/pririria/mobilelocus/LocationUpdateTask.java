/*
 * Handler task that stamps the provider's last post time and computes an estimate from the sample
 * cache. When there is one, it passes it to the provider's rate-limited update.
 */
package com.pririria.mobilelocus;

class LocationUpdateTask implements Runnable {
    final LocationProvider owner;

    LocationUpdateTask(LocationProvider provider) {
        this.owner = provider;
    }

    @Override
    public void run() {
        this.owner.lastPostTime = System.currentTimeMillis();
        CachedLocation result = this.owner.sampleCache.computeLocation();
        if (result != null) {
            LocationProvider.postLocation(this.owner, result);
        }
    }
}
