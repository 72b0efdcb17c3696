/*
 * Application class that, at process start, initializes the Facebook SDK and redraws every
 * home-screen widget from the rows saved in the two widget databases. It also owns a shared
 * location source. start registers a listener with the LocationTracker singleton that keeps the
 * latest fix in locationInfo, stop removes it, and getLocusInfo returns that cached fix. The
 * started flag keeps the listener from being added twice.
 */
package com.pririria.app.ZeroCard;

import android.database.Cursor;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.pririria.app.ZeroCard.Widget.MemberCard;
import com.pririria.app.ZeroCard.Widget.Widget_1;
import com.pririria.app.ZeroCard.Widget.Widget_2;
import com.pririria.app.ZeroCard.database.WidgetDatabase;
import com.pririria.app.ZeroCard.database.WidgetMultiDatabase;
import com.pririria.cell.GeoPoint2;
import com.pririria.mobilelocus.LocationCallback;
import com.pririria.mobilelocus.LocationTracker;
import com.pririria.util.AppUtils;

public class MyApp extends MultiDexApplication {
	private boolean started = false;
	private LocationTracker mobileLocusManager;
	/**
	 * Null until the listener receives a fix, which can only happen after start.
	 */
	private GeoPoint2 locationInfo;

	private LocationCallback locationListener = new LocationCallback() {
		@Override
		public void onLocation(GeoPoint2 locationInfo) {
			MyApp.this.locationInfo = locationInfo;
		}
	};
	
	/**
	 * Each row of the single-card table yields one MemberCard for its widget id; an empty table
	 * leaves all widgets untouched.
	 */
	private void loadWidget_1(){
		Log.d("ZeroCard", "setWidget_1");
		WidgetDatabase db = new WidgetDatabase(this);
		db.open();
		Cursor c = db.queryAll();
		if(c.moveToFirst()){
			do {
				int appWidgetId = c.getInt(c.getColumnIndex("widgetId"));
				
				MemberCard card = new MemberCard();
				card.barcodeNumber = c.getString(c.getColumnIndex("barcodeNumber"));  
				card.barcodeFormat = c.getString(c.getColumnIndex("barcodeFormat"));
				card.storeName = c.getString(c.getColumnIndex("storeName"));
				
				Widget_1.updateView(this, appWidgetId, card);
			} while (c.moveToNext());
		}
		c.close();
        db.close();
	}
	
	/**
	 * Works like loadWidget_1, but each row holds three cards in columns suffixed _1 to _3, which
	 * are passed together to Widget_2.
	 */
	private void loadWidget_2(){
		Log.d("ZeroCard", "setWidget_2");
		WidgetMultiDatabase db = new WidgetMultiDatabase(this);
		db.open();
		Cursor c = db.queryAll();
		if(c.moveToFirst()){
			do {
				int appWidgetId = c.getInt(c.getColumnIndex("widgetId"));
				
				MemberCard card1 = new MemberCard();
				card1.barcodeNumber = c.getString(c.getColumnIndex("barcodeNumber_1"));  
				card1.barcodeFormat = c.getString(c.getColumnIndex("barcodeFormat_1"));
				card1.storeName = c.getString(c.getColumnIndex("storeName_1"));
				
				MemberCard card2 = new MemberCard();
				card2.barcodeNumber = c.getString(c.getColumnIndex("barcodeNumber_2"));  
				card2.barcodeFormat = c.getString(c.getColumnIndex("barcodeFormat_2"));
				card2.storeName = c.getString(c.getColumnIndex("storeName_2"));
				
				MemberCard card3 = new MemberCard();
				card3.barcodeNumber = c.getString(c.getColumnIndex("barcodeNumber_3"));  
				card3.barcodeFormat = c.getString(c.getColumnIndex("barcodeFormat_3"));
				card3.storeName = c.getString(c.getColumnIndex("storeName_3"));
				
				Widget_2.updateViewWithCards(this, appWidgetId, card1, card2, card3, "ACTION_ERiceive");
			} while (c.moveToNext());
		}
		c.close();
        db.close();
	}

	public synchronized void start() {
		if (started) {
			return;
		}
		// Set before registering, so repeated calls return early and the listener is added only
		// once per start/stop cycle.
		started = true;
		ensureLocusManager();
		mobileLocusManager.addUpdateListener(locationListener);
	}

	public synchronized void ensureLocusManager() {
		if (mobileLocusManager == null) {
			mobileLocusManager = LocationTracker.getInstance(this);
		}
	}

	public void stop() {
		if (started) {
			started = false;
			mobileLocusManager.removeListener(locationListener);
		}
	}

	/**
	 * Only creates the tracker if needed and does not register the listener, so the result stays
	 * null unless start was called.
	 */
	public synchronized GeoPoint2 getLocusInfo() {
		ensureLocusManager();
		return locationInfo;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppUtils.debug = true;
		FacebookSdk.sdkInitialize(getApplicationContext());
		com.facebook.appevents.AppEventsLogger.activateApp(this);

		//設定widget
		loadWidget_1();
		loadWidget_2();
	}
}
