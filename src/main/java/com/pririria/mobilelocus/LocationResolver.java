/*
 * Turns cell readings from CellMonitor into coordinates and asks the server only when no fresh
 * cached answer fits. addListener starts listening, and both startListening and onEstimate feed
 * maybeQuery, which throttles and hands the reading to a single-thread scheduler. run then checks
 * the per-cell cache, queries on a miss, maps the cell level to a quality, and delivers the point
 * either directly or through the handler. The listener list, cache map, last location and
 * lastQueryTime are touched from both the scheduler thread and the handler's thread.
 */
package com.pririria.mobilelocus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.pririria.cell.CellData;
import com.pririria.cell.CellMonitor;
import com.pririria.cell.EstimateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 接收 CellProvider 傳遞的資料, 設定座標對照表, 當找不到時向伺服器提出詢問
 */
class LocationResolver implements EstimateListener, java.lang.Runnable {
	private static LocationResolver instance;

	private Context context;

	private CellMonitor cellProvider;
	private CellData locationSource = null;

	/**
	 * 上次送出查詢的時間
	 */
	private long lastQueryTime = 0;

	private CachedLocation lastLocation = null;

	/**
	 * One worker thread, so scheduled runs execute one at a time.
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * 是否進行快速查詢模式
	 */
	private boolean fastMode = false;
	/**
	 * 上次查詢結果的有效範圍
	 */
	private IntRange lastRange;

	/**
	 * 迴圈狀態
	 */
	private boolean listening = false;

	private ArrayList listeners = new ArrayList();

	private Handler handler = new Handler();
	/**
	 * Written by showLocation and read by ResolverFlushTask when the handler runs it.
	 */
	CachedLocation pendingLocation = null;
	/**
	 * Maps a boxed long cell key to a HashSet of CacheEntry; findEntry drops a bucket once none of
	 * its entries is fresh.
	 */
	private HashMap cacheMap = new HashMap();
	private Runnable showTask = new ResolverFlushTask(this);

	private LocationResolver(Context context) {
		this.context = context;
		this.cellProvider = CellMonitor.getInstance(context);
	}

	/**
	 * Returns the first fresh entry whose cell is not reliable or whose range contains rssi. A
	 * bucket holding no fresh entry is removed from the map.
	 */
	private CacheEntry findEntry(long cellKey, int rssi) {
		HashSet cellSet = (HashSet)cacheMap.get(cellKey);
		CacheEntry cellEntry = null;
		boolean contains = false;
		if (cellSet != null) {
			Iterator iterator = cellSet.iterator();
			while (iterator.hasNext()) {
				CacheEntry cacheEntry = (CacheEntry) iterator.next();

				// 過期項目
				if (!cacheEntry.isFresh()) {
					// Stale entries are skipped but left in the set.
					continue;
				}

				// 有效項目
				contains = true;

				// 單一項目
				if (!cacheEntry.cellInfo.isReliable()) {
					// An unreliable entry matches any rssi because its range is never checked.
					cellEntry = cacheEntry;
					break;
				}

				// 在範圍內
				if ((cacheEntry.cellInfo.range).contains(rssi)) {
					cellEntry = cacheEntry;
					break;
				}
			}

			// 沒有有效項目
			if (!contains) {
				cacheMap.remove(cellKey);
			}
		}
		return cellEntry;
	}

	/**
	 * Creates the single resolver on the first call; the context passed on later calls is ignored.
	 */
	public static LocationResolver getInstance(Context context) {
		if (instance == null) {
			instance = new LocationResolver(context);
		}
		return instance;
	}

	/**
	 * Adds the entry to the cell's bucket, creating the bucket on first use; put stores the same
	 * set again when it already exists.
	 */
	private void cacheResult(long key, CellInfo2 result) {
		HashSet entries = (HashSet) cacheMap.get(key);
		if (entries == null) {
			entries = new HashSet();
		}
		entries.add(new CacheEntry(result));
		cacheMap.put(key, entries);
	}

	/**
	 * Replaces any flush that has not yet run with one carrying this location, so if several
	 * points arrive before the handler runs, only the newest reaches dispatchLocation.
	 */
	private synchronized void showLocation(CachedLocation location) {
		// 重新排程顯示工作
		handler.removeCallbacks(showTask);
		pendingLocation = location;
		handler.postDelayed(showTask, 0);
	}

	private synchronized void startListening() {
		if (!listening) {
			listening = true;
			cellProvider.addListener(this);

			// Checks the current cell immediately instead of waiting for the first estimate.
			maybeQuery(cellProvider.getCurrentCell());
		}
	}

	/**
	 * Notifies only when the location differs from the last dispatched one; the second clause
	 * covers null replacing a non-null location, while null after null is ignored. Removing
	 * showTask keeps a queued flush from delivering an older point after this one.
	 */
	synchronized void dispatchLocation(CachedLocation location) {
		if (location != null && !location.equals(lastLocation)
				|| lastLocation != null && !lastLocation.equals(location)) {
			handler.removeCallbacks(showTask);
			lastLocation = location;
			// 告知鎖定後監視器
			for (Object listener : listeners) {
				((LocationCallback) listener).onLocation(location);
			}
		}
	}

	private synchronized void stopListening() {
		if (listening) {
			listening = false;
			cellProvider.removeListener(this);
		}
	}

	/**
	 * Stores the reading for run and queues run with no delay; a second call before run starts
	 * replaces the reading, so both queued runs use the newer one.
	 */
	private void scheduleQuery(CellData data) {
		locationSource = data;
		scheduler.schedule(this, 0, TimeUnit.SECONDS);
	}

	/**
	 * Without an available, connected network, run does nothing and leaves lastQueryTime
	 * unchanged, so the next partial reading can trigger another attempt.
	 */
	private boolean isNetworkAvailable() {
		final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
	}

	/**
	 * 傳回內部 CellProvider 物件
	 */
	public CellMonitor getProvider() {
		return cellProvider;
	}

	/**
	 * Only partial readings are considered; maybeQuery repeats the check because startListening
	 * calls it directly.
	 */
	public void onEstimate(CellData data) {
		if (data.isPartial()) {
			maybeQuery(data);
		}
	}

	public synchronized void addListener(com.pririria.mobilelocus.LocationCallback listener) {
		// 加入監視器
		listeners.add(listener);

		// 開始監視
		startListening();
	}

	/**
	 * Throttles queries. Outside fast mode the window is 7500 ms: 8000 ms since the last query
	 * triggers one, 5000 ms does not unless the reading differs from the last scheduled one. In
	 * fast mode the window is 30000 ms, and an rssi outside lastRange triggers a query at once.
	 * elapsed must be positive in every branch, so a clock that went backwards blocks queries.
	 */
	public synchronized void maybeQuery(CellData data) {
        final long now = System.currentTimeMillis();
        long elapsed = now - lastQueryTime;

		if (data != null && data.isPartial()) {
			final int cacheTime = fastMode ? (30 * 1000) : (15 * 1000 / 2);

			boolean outOfRange = false;
			if (fastMode) {
				outOfRange = !lastRange.contains(data.getRssi());
			}

			boolean shouldQuery = (elapsed > cacheTime || outOfRange) && elapsed > 0;

			// Inside the window a changed reading still triggers a query, but only when a valid
			// earlier reading exists to compare with.
			if (shouldQuery == false && elapsed > 0 && locationSource != null && locationSource.isValid()) {
				shouldQuery = !locationSource.equals(data);
			}

			if (shouldQuery) {
				scheduleQuery(data);
			}
		}
	}

	public synchronized void removeListener(LocationCallback listener) {
		// 移除監視器
		listeners.remove(listener);

		// 無監視器
		if (listeners.size() == 0) {
			// 停止監視
			stopListening();
		}
	}

	/**
	 * Runs on the scheduler thread. Quality stays 128 unless the cell level is 2 (32) or 3 (16),
	 * and altitude is always 0.
	 */
	public void run() {
		if (isNetworkAvailable()) {
			int quality = 128;
			int altitude = 0;

			// 記錄查詢時間
			lastQueryTime = System.currentTimeMillis();

			final CellData data = locationSource.copy();

			// 查詢快取
			CacheEntry result = findEntry(data.getCellKey(), data.getRssi());

			CellInfo2 cell = null;
			// On a cache miss the server is asked with the cell's identifier text; only a non-null
			// answer is cached, so a failed lookup is tried again next time.
			if (result == null) {
				// 查詢 Cell 座標
				CellQueryRequest request = new CellQueryRequest(context, data.toIdentifier(), data.getCid());
				request.run();
				cell = request.getCell();

				// 記錄結果
				if (cell != null) {
					cacheResult(data.getCellKey(), cell);
				}

			}
			else {
				cell = result.cellInfo;
			}

			if (cell != null) {
				// 還原網路定位相關資料
				switch (cell.level) {
					case 2:
						quality = 32;
						break;

					case 3:
						quality = 16;
						break;

					default:
						break;
				}

				CachedLocation loc = new CachedLocation(cell.latitude, cell.longitude, cell.accuracy, altitude, quality);

				// 設定有效範圍
				lastRange = cell.range;

				// 延遲等待
				if (lastLocation != null && lastLocation.getQuality() == 16) {
					showLocation(loc);
				}
				else {
					dispatchLocation(loc);
				}
			}
		}
	}

	/**
	 * Timestamped cache slot; isFresh keeps an entry usable for one hour (3,600,000 ms) after it
	 * is created.
	 */
	class CacheEntry {
		long timestamp;
		CellInfo2 cellInfo;

		public CacheEntry(CellInfo2 info) {
			this.cellInfo = info;
			this.timestamp = System.currentTimeMillis();
		}

		/**
		 * 快取新鮮度
		 */
		public boolean isFresh() {
			long lifespan = System.currentTimeMillis() - this.timestamp;
			return lifespan < 60 * 60 * 1000;
		}

		/**
		 * Two entries are equal when either cell is unreliable or both ranges are equal; otherwise
		 * the comparison falls back to identity.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof CacheEntry) {
				CacheEntry other = (CacheEntry) o;
				if (!cellInfo.isReliable() || !other.cellInfo.isReliable()
						|| (cellInfo.range).equals(other.cellInfo.range)) {
					return true;
				}
			}
			return super.equals(o);
		}

	}

}
