/*
 * Home-screen widget provider for a single card: updateView draws the card's store name, number
 * and barcode image into one widget, and onReceive removes the widget's saved row from
 * WidgetDatabase when the widget is deleted. Options changes and updates are only logged here.
 */
package com.pririria.app.ZeroCard.Widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.database.WidgetDatabase;

public class Widget_1 extends AppWidgetProvider {
	/**
	 * Builds a fresh RemoteViews and pushes it for one widget id; an empty barcode format shows a
	 * placeholder image instead of encoding.
	 */
	public static void updateView(Context context, int appWidgetId, MemberCard selectedCard) {		
		// Get the layout for the App Widget
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.zc_widget_1);
		
		views.setTextViewText(R.id.TextView_Name, selectedCard.storeName);
		views.setTextViewText(R.id.TextView_Barcode, selectedCard.barcodeNumber);
		
		if (selectedCard.barcodeFormat.equals("")) {
			views.setImageViewResource(R.id.ImageView_Barcode, R.drawable.tip_nobarcode);
		} else {
			BarcodeFormat barcodeFormat = DialogHelper.parseBarcodeFormat(selectedCard.barcodeFormat);
			float density = context.getResources().getDisplayMetrics().density;
	
			// Size in density-independent units converted to pixels, e.g. density 2.0 gives a 560
			// by 148 pixel barcode.
			int barcodeWidth = (int) (280.0F * density);
			int barcodeHeight = (int) (density * 74.0F);
	
			Bitmap bitmap = DialogHelper.encodeBarcodeBitmap(selectedCard.barcodeNumber, barcodeFormat, barcodeWidth, barcodeHeight);
			
			final String setImageBitmap = "setImageBitmap";
			
			// RemoteViews applies this by calling the named setImageBitmap method on the ImageView
			// in the widget host.
			views.setBitmap(R.id.ImageView_Barcode, setImageBitmap, bitmap);
		}
		
		// Tell the widget manager
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
		Log.d("ZeroCard", "setInitialAndUpdateView_1:" + appWidgetId);
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Log.d("ZeroCard", "onAppWidgetOptionsChanged");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Called first so the base class still dispatches the standard widget callbacks before the
		// delete handling below.
		super.onReceive(context, intent);

		String action = intent.getAction();
		Log.d("ZeroCard", "onReceive, action=" + action);

		Bundle bundle = intent.getExtras();

		if (bundle == null) {
			Log.d("ZeroCard", "bundle == null");
		} else {
			// Bundle.getInt returns 0 when the extra is absent.
			int appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			
			Log.d("ZeroCard", "onReceive, appWidgetIds=" + appWidgetId);

			// On removal the widget's saved row is deleted so no stale settings remain for that
			// id.
			if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
				/* Delete setting */
				WidgetDatabase widgetDbAdapter = new WidgetDatabase(context);
		        widgetDbAdapter.open();

				boolean success = widgetDbAdapter.deleteWidget(appWidgetId);
		        
				Log.d("ZeroCard", "deleted, appWidgetId=" + appWidgetId + "," + success);

				widgetDbAdapter.close();
			}
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The base class does nothing with these ids, so this method only logs.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		Log.d("ZeroCard", "onUpdate, appWidgetIds=" + appWidgetIds);
	}
}
