/*
 * Waits for the user to shake the phone, then draws a fortune lot through the ZeroCard task API
 * and opens TaskGameResult with the points won. The accelerometer listener is registered in
 * onResume and removed in onPause, and onSensorChanged turns successive readings into a shake
 * speed. Once a shake passes the threshold, shakeDetected blocks further draws and the phone
 * vibrates. drawLot calls the API on a worker thread and posts the result to the UI thread through
 * handler. The cancelled flag lets the user stop waiting without a late result changing the
 * screen.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskGameStart extends Activity implements SensorEventListener,
		View.OnClickListener {

	private SensorManager sensorManager;
	private Sensor accelerometer; // 感應器
	/**
	 * Time of the last reading that was processed; it starts at 0, so the first reading is always
	 * processed and only sets the baseline in lastX, lastY and lastZ.
	 */
	private long lastShakeTime;
	private float lastX, lastY, lastZ;
	/**
	 * Set when a draw starts, and only the generic failure branch clears it. After a cancelled
	 * dialog, an already-drawn-today reply or a login prompt, shaking no longer starts a draw on
	 * this screen.
	 */
	private boolean shakeDetected = false;
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;
	private boolean cancelled = false;

	private void initViews() {
		findViewById(R.id.Button_Back).setOnClickListener(this);
	}

	private void drawLot() {
		cancelled = false;
		// Cancelable, so Back dismisses the dialog and runs the listener, but the worker thread
		// keeps going either way.
		progressDialog = ProgressDialog.show(this, "", "抽籤中...", false, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true; // 繼續進行中的執行緒不刷新畫面
					}
				});
		new Thread() {
			public void run() {
				// 呼叫API
				String content = "";
				try {
					JSONObject data = new JSONObject();
					data.put("type", 10007);
					content = data.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String signature = ZeroCardApi.buildSignature(TaskGameStart.this,
						"10007", TaskHelper.getSignKey());
				final ExchangeInfo info = ZeroCardApi.redeemTask(TaskGameStart.this,
						"10007", content, signature);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 判斷結果
						if (!cancelled) {
							progressDialog.dismiss();
							if (info.errorCode == 0) { // 成功
								Bundle bundle = new Bundle();
								// TaskGameResult reads this string to choose its image.
								bundle.putString("point", info.points);
								Intent intent = new Intent(TaskGameStart.this,TaskGameResult.class);
								intent.putExtras(bundle);
								startActivity(intent);
								finish();
							} else if (info.errorCode == -3) {
								DialogHelper.showAlertDialog(
												TaskGameStart.this,
												"",
												"您今天已經求過籤囉！明天再來試試吧！",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														finish();
													}
												});
							} else if (info.errorCode == -100) { // 需要重新登入
								// The dialog button opens ZeroCardMenu but does not finish this
								// screen.
								DialogHelper
										.showAlertDialog(TaskGameStart.this, "請重新登入",
												"您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														startActivity(new Intent(
																TaskGameStart.this,
																ZeroCardMenu.class));
													}
												});
							} else { // 失敗
								shakeDetected = false;
								DialogHelper.showAlertDialog(
												TaskGameStart.this,
												"",
												"暫時無法取籤詩結果，請稍候再試...",
												null);
							}
						}
					}
				});
			}
		}.start();
	}

	private void registerSensor() {
		// 取得SensorManager物件
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			// 取得加速度感應器
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		// 檢測是否有感應器存在
		if (accelerometer != null) {
			// 註冊加速度感應器的listener
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}




	/**
	 * Called from onPause; sensorManager is assumed non-null there.
	 */
	private void unregisterSensor() {
		// 取消註冊加速度感應器的listener
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_Back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_game_start);
		this.initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerSensor();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterSensor();
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (!shakeDetected) {
			long currentTime = System.currentTimeMillis();
			long diffTime = currentTime - lastShakeTime;
			// Readings less than 70 ms apart are skipped entirely, so they neither update the
			// baseline nor count as shakes; this also keeps diffTime above zero for the division
			// below.
			if (diffTime >= 70) { // 每次晃動的頻率(毫秒)
				lastShakeTime = currentTime;
				// 取得x,y及z座標
				float x = sensorEvent.values[0];
				float y = sensorEvent.values[1];
				float z = sensorEvent.values[2];
				// 晃動加速度
				float deltaX = x - lastX;
				float deltaY = y - lastY;
				float deltaZ = z - lastZ;
				// 更新最後一次得到的x,y,z座標
				lastX = x;
				lastY = y;
				lastZ = z;

				// Size of the change in acceleration between processed readings, divided by the
				// elapsed ms and scaled by 10000. Example: deltas of 3, 4 and 0 give a size of 5;
				// over 100 ms that is 5 / 100 * 10000 = 500, just enough to trigger.
				double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY
						+ deltaZ * deltaZ)
						/ diffTime * 10000;
				Log.d("ZeroCard", "speed:" + speed);
				
				if (speed >= 500) { // 晃動速度超過門檻
					shakeDetected = true;
					drawLot();

					//震動
					Vibrator mVibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
					long[] pattern = { 50, 300, 50, 300 }; // 停止 開啟 停止 開啟
					// The pattern alternates off and on durations in ms, and -1 plays it once
					// without repeating.
					mVibrator.vibrate(pattern, -1);
					Log.d("ZeroCard", "deltaZ=" + deltaZ);
				}
			} // if (diffTime >= 70)
		}
	}

	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this,
				getClass().getName());
	}
}
