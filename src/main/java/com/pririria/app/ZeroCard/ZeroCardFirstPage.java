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

import java.io.IOException;

public class ZeroCardFirstPage extends Activity {
	private Handler handler = new Handler();

	/**
	 * Ends the process with an Error if the store database cannot be copied, since later screens
	 * need it.
	 */
	private void createDatabase() {
		String databaseName = AppConfig.getDatabaseName(this) + ".db";
		try {
			new StoreDatabase(this, databaseName).ensureDatabaseCopied();
		} catch (IOException e) {
			throw new Error("Unable to create database");
		}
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
				
				// Marked ready only after the copy succeeds; login state is reset on every launch.
				AppConfig.setDatabaseReady(ZeroCardFirstPage.this, true);
				AppConfig.setLoggedIn(ZeroCardFirstPage.this, false);

				DialogHelper.initialize(ZeroCardFirstPage.this);
				
				// Back on the UI thread: optionally sync in the background, then open the menu
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Sync runs on its own thread so opening the menu does not wait for it.
						if(DialogHelper.shouldSync(ZeroCardFirstPage.this)){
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
