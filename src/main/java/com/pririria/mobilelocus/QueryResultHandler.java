/*
 * Receives the outcome of a Wi-Fi lookup for one access point and updates the owning
 * LocationProvider. A failure frees the BSSID's pending slot, while a success stamps and stores
 * the result, delivers the scan, adds a sample when a location results, and schedules an update.
 */
package com.pririria.mobilelocus;

import com.pririria.cell.AccessPoint;

class QueryResultHandler implements LocationQueryRequest.QueryListener {
	final LocationProvider owner;
	final AccessPoint request;

	QueryResultHandler(LocationProvider owner, AccessPoint request) {
		this.owner = owner;
		this.request = request;
	}

	public void onFailure() {
		// 移除鎖定項目
		owner.pendingLookups.remove(request.getBssid());
	}

	public void onSuccess(LocationResult result) {
		result.time = System.currentTimeMillis();
		owner.wifiCells.put(result.queryId, result);
		owner.pendingLookups.remove(result.queryId);
		LocationProvider.deliverScans(owner, new AccessPoint[] { request });

		// 加入即時資料
		final CachedLocation location = owner.getLocation(result.queryId, request.getLevel());
		if (location != null) {
			owner.sampleCache.addSample(location);
		}

		owner.scheduleUpdate();
	}
}
