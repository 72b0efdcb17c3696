/*
 * Runs on WifiLocator's scheduler after a scan so that cached estimates can be reused. Expired
 * entries are pruned first. If two or more current BSSIDs share one estimate, the most shared
 * estimate is reported. Otherwise a new lookup starts, provided more than two access points were
 * seen.
 */
package com.pririria.cell;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class CacheMatchTask implements Runnable {

    final WifiLocator owner;

    CacheMatchTask(WifiLocator owner) {
        this.owner = owner;
    }

    public void run() {
        // find the most commonly matched estimate
        // - remove any expired matches from the cache
        Iterator iter = owner.cachedEstimates.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            WifiLocator.Estimate est = (WifiLocator.Estimate) entry.getValue();
            if (est.isExpired()) {
                iter.remove();
            }
        }
        // - scan latest results for a previously lookup
        // map estimate->count
        AccessPoint[] aps = owner.accessPoints;
        // Estimate overrides hashCode but not equals, so counts are kept per Estimate object;
        // EstimateQuery stores one object under every BSSID of a lookup, so those BSSIDs count
        // together.
        HashMap<WifiLocator.Estimate, Integer> matches = new HashMap<WifiLocator.Estimate, Integer>();
        WifiLocator.Estimate max = null;
        int maxCnt = 0;
        for (AccessPoint ap : aps) {
            WifiLocator.Estimate est = owner.cachedEstimates.get(ap.getBssid());
            if (est != null) {
                Integer cnt = matches.get(est);
                if (cnt == null) cnt = 0;
                if (++cnt > maxCnt) {
                    maxCnt = cnt;
                    max = est;
                }
                matches.put(est, cnt);
            }
        }
        // A lone matching BSSID is not reused; it falls through to a fresh lookup when more than
        // two access points were scanned.
        if (maxCnt > 1) {
            owner.updateEstimate(max);
        } else if (maxCnt < 2 && aps.length > 2){
            // - do lookup
            Context ctx = owner.contextRef.get();
            if (ctx != null) {
                new EstimateQuery(this, ctx, owner.accessPoints, aps).run();
            }
        }
    }
}
