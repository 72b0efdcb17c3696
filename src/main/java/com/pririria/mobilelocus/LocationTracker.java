/*
 * Public entry point that merges GPS fixes, Android network-provider fixes and resolver estimates
 * into one current location and passes it to listeners. start launches a ContextCheckTask loop
 * every 300 s along with the reporter. verifyKey posts startup work to the main thread once the
 * quota check returns 0. Each onLocationChanged stores lastFix and sends pickLocation's choice
 * through notifyLocation, which updates currentLocation and tells update and passive listeners.
 * requestLocation and addUpdateListener hand follow-up work to tasks on the single scheduler
 * thread.
 */
package com.pririria.mobilelocus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pririria.cell.GeoPoint2;
import com.pririria.cell.PriririaKeys;
import com.pririria.mobilelocus.collect.LocationReporter;
import com.pririria.util.AppUtils;
import com.pririria.util.ReceiverChecker;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationTracker implements LocationListener {
	/**
	 * Static singleton; it is set to null once the weak context has been collected, so the next
	 * getInstance builds a fresh tracker.
	 */
	static LocationTracker instance = null;

	/**
	 * Weak reference to the application context; each get() in this class checks the result for
	 * null.
	 */
	final WeakReference contextRef;

	private LocationReporter cache;
	com.pririria.cell.LocationTracker cellTracker;
	LocationProvider resolver;


	/**
	 * location update listeners
	 */
	HashSet updateListeners = new HashSet();
	/**
	 * One-shot listeners from requestLocation that wait for the scheduled task.
	 */
	HashSet pendingListeners = new HashSet();
	private HashSet passiveListeners = new HashSet();

	/**
	 * 目前位置
	 */
	GeoPoint2 currentLocation = null;
	private GeoPoint2 lastLocation = null;

	/*
	 * KEY 是否有效
	 */
	final AtomicBoolean keyChecked = new AtomicBoolean(false);
	/**
	 * 最後一次由 LocationManager 回報的位置
	 */
	private CachedLocation lastFix;

	/*
	 * Android location manager
	 */
	LocationManager locationManager;

	/*
	 * background task thread pool
	 */
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	/**
	 * 設定監視
	 */
	private ScheduledExecutorService trackingScheduler = null;

	/**
	 * main thread handler
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * 是否已啟動監視
	 */
	private final AtomicBoolean started = new AtomicBoolean(false);
	private Runnable updateTask = new NotifyListenersTask(this);
	LocationCallback locationListener = new ResultListener(this);
	private Runnable keyOkTask = new StartupTask(this);
	private Runnable refreshTask = new StopTask(this);

	/**
	 * 取得單例物件
	 */
	public static LocationTracker getInstance(Context context) {
		// The constructor throws IllegalStateException when checkConfig fails, which leaves
		// instance null so the next call tries again.
		if (instance == null) {
			instance = new LocationTracker(context);
		}
		return instance;
	}

	/**
	 * checkConfig runs first, so a missing receiver or key fails before any state is built;
	 * PriririaKeys.enabled records whether fine location permission is granted.
	 */
	LocationTracker(Context context) {
		// 檢查 Manifest 設定
		checkConfig(context);

		contextRef = new WeakReference(context.getApplicationContext());
		PriririaKeys.enabled = AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

		cache = new LocationReporter(contextRef);

		//建立位置取得 Provider
		resolver = new LocationProvider(context);

		initLocationManager();
	}

	/**
	 * Static bridge that lets tasks reach the private notifyLocation.
	 */
	static void onPickedLocation(LocationTracker tracker, GeoPoint2 location) {
		tracker.notifyLocation(location);
	}

	private void notifyLocation(GeoPoint2 location) {
		if (location != null) {
			// Passive listeners hear a point that differs from lastLocation, but a quality 1 point
			// passes only when lastLocation is set and not equal to it. For example, a first-ever
			// quality 1 point, with lastLocation null, is not sent.
			if (location.getQuality() != 1 && !location.equals(lastLocation)
					|| lastLocation != null && !lastLocation.equals(location)) {
				// 更新歷史位置
				lastLocation = location;

				// 告知所有未鎖定感應器
				for (Object listener : new HashSet(passiveListeners)) {
					((LocationCallback) listener).onLocation(location);
				}
			}

			// 確認是否有變動
			if (!location.equals(currentLocation)) {

                // Update listeners compare against currentLocation rather than lastLocation, so
                // they can hear a point the passive listeners skipped, including a quality 1
                // point.
                currentLocation = location;

				// 廣播新結果 (on copies, so a listener may remove itself while it is told)
				for (Object listener : new HashSet(updateListeners)) {
					((LocationCallback) listener).onLocation(location);
				}

				// 執行更新
				mainHandler.removeCallbacks(updateTask);
				// Re-posting after removeCallbacks restarts the one second delay, so a burst of
				// changes runs updateTask once, one second after the last change.
				mainHandler.postDelayed(updateTask, 1000);
			}
			else if (currentLocation != null) {
				// 更新時間戳記
				currentLocation.setTimestamp(System.currentTimeMillis());
			}
		}
	}

	public static void checkConfig(Context context) {
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		// Throws IllegalStateException when the receiver is not declared in the manifest; the key
		// check below throws the same type when no key is found.
		ReceiverChecker.checkReceiverDeclared(context, "com.pririria.mobilelocus.MobileLocusReceiver");

		Object key = PriririaKeys.getKey(context);
		if (key == null) {
			String s = "No meta-data '%s' added in AndroidManifest";
			throw new IllegalStateException(String.format(s, new Object[]{"PRIRIRIA_KEY"}));
		}
	}

	/**
	 * locationManager stays null when the context is gone or the device has no network provider,
	 * so any code that uses it must check for null.
	 */
	private void initLocationManager() {
		final Context context = (Context) contextRef.get();
		if (context != null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) == null) {
				locationManager = null;
			}
		}
	}

	/**
	 * Starts the polling loop only once, with its first run immediate; stop shuts the executor
	 * down and clears the field so that start can build a new one.
	 */
	private void startCellPolling() {
		if (trackingScheduler == null) {
			trackingScheduler = Executors.newScheduledThreadPool(1);
			trackingScheduler.scheduleAtFixedRate(new ContextCheckTask(this), 0, 5 * 60, TimeUnit.SECONDS);
		}
	}

	/**
	 * Prefers the cell tracker's last GPS fix when it reports one, then lastFix from the Android
	 * provider, then the LocationProvider's current point.
	 */
	final GeoPoint2 pickLocation() {
		GeoPoint2 location = null;
		if (cellTracker != null && cellTracker.isGpsFixed()) {
			location = cellTracker.getLastGpsFix();
			if (location != null) {
				return location;
			}
		}
		return fallbackLocation();
	}

	private GeoPoint2 fallbackLocation() {
		return lastFix != null ? lastFix : resolver.getCurrentLocation();
	}

	/**
	 * Calls serialize on keyChecked, and a collected context clears the singleton. Once the key is
	 * verified, each call only posts an UploadTask. Otherwise a LocationRequestTask is posted,
	 * then the quota result decides: 0 marks the key verified and posts the startup task, -105
	 * logs and schedules nothing, and any other value retries through StartTask after 5 seconds.
	 */
	final void verifyKey() {
		synchronized (keyChecked) {
			Context context = (Context) contextRef.get();
			if (context == null) {
				instance = null;
				return;
			}

			if (keyChecked.get() != false) {

				// 上傳剩餘資料
				mainHandler.post(new UploadTask(this, context));

				// 已驗證
				return;
			}

			mainHandler.post(new LocationRequestTask(this, context));

			// 檢查 API 金鑰
			String host = "l.geoquery.example";
			int result = PriririaKeys.checkQuota(context, host);

			if (result == 0) {
				// 驗證處理完成
				keyChecked.set(true);
				mainHandler.post(keyOkTask);
			}
			else if (result == -105) {
				// 金鑰驗證失敗
				Log.e("MoblieLocus", "MobileLocus App Key 驗證失敗");
			}
			else {
				// 其他結果, 5 秒後重新檢查
				scheduler.schedule(new StartTask(this), 5, TimeUnit.SECONDS);
			}
		}
	}

	final void scheduleRefresh() {
		mainHandler.post(refreshTask);
	}

	/**
	 * started is set only when fine location permission is granted. Without it the polling loop
	 * still starts and a later call tries again, while startCellPolling's null check keeps a
	 * single loop.
	 */
	public void start() {
		synchronized (started) {

			if (started.get() == false) {

				// 啟動定位訊息
				startCellPolling();

				Context context = (Context) contextRef.get();
				if (context != null && AppUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
					cache.start();

					// 設定已啟動
					started.set(true);
				}

			}

		}
	}

	/**
	 * The new listener receives currentLocation synchronously before it joins the set, and
	 * RefreshTask2 is then queued on the scheduler.
	 */
	public synchronized void addUpdateListener(LocationCallback listener) {
		// 取得最後已知結果
		if (currentLocation != null) {
			listener.onLocation(currentLocation);
		}

		// 加入監視清單
		updateListeners.add(listener);

		// 排程工作
		scheduler.schedule(new RefreshTask2(this), 0, TimeUnit.SECONDS);
	}

	/**
	 * Acts only on a started tracker: it stops polling and the reporter, then uploads pending data
	 * while the context lives, or else drops the singleton.
	 */
	public void stop() {
		synchronized (started) {
			if (started.get()) {

				// 停止定位任務
				if (trackingScheduler != null) {
					trackingScheduler.shutdown();
					trackingScheduler = null;
				}

				cache.stop();

				// 設定為尚未啟動
				started.set(false);

				Context context = (Context) contextRef.get();
				if (context == null) {
					instance = null;
				}
				else {
					LocationReporter.uploadPending(context);
				}
			}
		}
	}

	/**
	 * 請求目前座標一次
	 */
	public synchronized void requestLocation(LocationCallback listener) {
		// Answers at once from a point younger than 60000 ms, checking lastFix before
		// currentLocation; a lastFix 70 s old falls through to a currentLocation 10 s old.
		// Otherwise the listener waits in pendingListeners for ScheduleTask.
		if (lastFix != null && System.currentTimeMillis() - lastFix.getTimestamp() < 60000) {
			listener.onLocation(lastFix);
		}
		else if (currentLocation != null && System.currentTimeMillis() - currentLocation.getTimestamp() < 60000) {
			listener.onLocation(currentLocation);
		}
		else {
			// 加入陣列
			pendingListeners.add(listener);

			// 議程新任務
			scheduler.schedule(new ScheduleTask(this), 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * 移除監聽器
	 */
	public synchronized void removeListener(LocationCallback listener) {
		// 移除活躍監聽器
		updateListeners.remove(listener);

		// 移除被動監聽器
		passiveListeners.remove(listener);

		// 移除暫停的監聽器
		pendingListeners.remove(listener);

		// 是否已無活躍或暫停的監聽器
		if (updateListeners.size() == 0 && pendingListeners.size() == 0) {
			// 仍有被動監聽器
			if (!(passiveListeners.size() == 0)) {
				// Only passive listeners remain, so the cell tracker's callback is removed while
				// the passive set stays; with no listeners at all, FallbackTask is queued instead.
				if (cellTracker != null) {
					cellTracker.removeCallback(locationListener);
				}
			}
			else {
				// 停止追蹤
				scheduler.schedule(new FallbackTask(this), 0, TimeUnit.SECONDS);
			}
		}
		// Regardless of the listener sets, a collected context clears the singleton and posts
		// refreshTask.
		Context context = (Context) contextRef.get();
		if (context == null) {
			instance = null;
			scheduleRefresh();
		}
	}

	/**
	 * location manager listener
	 */
	public void onLocationChanged(Location location) {

		// Provider points get quality 8, and accuracy and altitude are truncated to int, so 12.7 m
		// becomes 12. The new lastFix is not sent directly because pickLocation may still prefer a
		// GPS fix.
		if (location != null) {
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			lastFix = new CachedLocation(latitude, longitude, (int) location.getAccuracy(), (int) location.getAltitude(), 8);

			notifyLocation(pickLocation());
		}

	}

	/**
	 * Required by LocationListener; provider state changes are ignored.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
