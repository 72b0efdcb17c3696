package com.pririria.app.ZeroCard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.database.StoreDatabase;

public class ZeroCardFirstPage extends Activity {
	private Handler handler = new Handler();

	/**
	 * Copies the bundled store database if it is missing; StoreDatabase prints a copy error and
	 * goes on.
	 */
	private void createDatabase() {
		String databaseName = AppConfig.getStoreNameDbVersion(this) + ".db";
		new StoreDatabase(this, databaseName).ensureDatabaseCopied();
	}
	
	private void goToMenu(){
		Intent intent = new Intent(this, ZeroCardMenu.class);
		startActivity(intent);

		// 設定切換動畫
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		this.finish();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zc_firstpage);

		// 建立DB
		Thread databaseCreatThread = new Thread() {
			@Override
			public void run() {
				Log.d("ZeroCard", "databaseCreate Start");
				createDatabase();
				Log.d("ZeroCard", "databaseCreate Finish");
				
				// No store suggestions are owed at launch; the store database check runs again once
				// in this launch.
				AppConfig.setSpecialAsk(ZeroCardFirstPage.this, true);
				AppConfig.setCheckDb(ZeroCardFirstPage.this, false);

				// Fetches the pid now, off the UI thread, for the calls that need it.
				DialogHelper.getDeviceId(ZeroCardFirstPage.this);
				
				// Back on the UI thread: optionally sync in the background, then open the menu
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Sync runs on its own thread so opening the menu does not wait for it.
						if(DialogHelper.isNetworkAvailable(ZeroCardFirstPage.this)){
							new Thread() {
								@Override
								public void run() {
									ZeroCardApi.syncAccount(ZeroCardFirstPage.this);
								}
							}.start();
						}
						// Opens the menu and closes this screen, which is why the menu opens only
						// after setup is done.
						goToMenu();
					}
				});
			}
		};
		databaseCreatThread.start();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Google Analytics
		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Google Analytics
		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}
}
