/*
 * Home-screen widget provider for a widget that shows one barcode at a time, chosen from an
 * e-receipt button and three card buttons. updateViewWithCards draws the whole widget: it wires
 * each button to broadcast an action back to this provider, wires the barcode image to open
 * WidgetConfigure_2Edit, highlights the chosen button and renders its barcode. onReceive handles
 * those actions by reloading the widget's three saved cards through loadWidgetCards and redrawing
 * with the tapped button chosen; it also deletes the saved row when the widget is removed.
 * WidgetConfigure_2Edit calls updateViewWithCards directly after saving a new selection.
 */
package com.pririria.app.ZeroCard.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.zxing.BarcodeFormat;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.database.WidgetMultiDatabase;

public class Widget_2 extends AppWidgetProvider {
	/**
	 * selectedKey must be one of the four action strings; any other value leaves no button
	 * highlighted and falls into the no-barcode display.
	 */
	public static void updateViewWithCards(Context context, int appWidgetId, MemberCard selectedCard1, MemberCard selectedCard2, MemberCard selectedCard3, String selectedKey) {
		/* Prepare barcode and text */
		String barcode = "";
		String barcodeFormat = "";
		
		/* Prepare id extra, must put onto the Intent */
		Bundle bundle = new Bundle();
		// Every button intent carries this id so onReceive and the edit activity know which widget
		// instance was tapped.
		bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		
		// Get the layout for the App Widget and attach an on-click listener to the button
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.zc_widget_2);
		
		// Opens the app menu; it uses request code 0 and carries no widget id.
		Intent zeroCardIntent = new Intent(context, ZeroCardMenu.class);
		zeroCardIntent.setAction("ACTION_ZeroCard");
		views.setOnClickPendingIntent(R.id.RelativeLayout_ZeroCard, PendingIntent.getActivity(context, 0, zeroCardIntent, 0));

		// The broadcast targets this provider, so the tap comes back to onReceive with this
		// action.
		Intent eReceiptIntent = new Intent(context, Widget_2.class);
		eReceiptIntent.setAction("ACTION_ERiceive");
		eReceiptIntent.putExtras(bundle);
		// Intent equality ignores extras, so using appWidgetId as request code keeps separate
		// PendingIntents, each carrying its own widget id, when several widgets exist.
		views.setOnClickPendingIntent(R.id.RelativeLayout_EReceipt, PendingIntent.getBroadcast(context, appWidgetId, eReceiptIntent, 0));
		
		Intent card1Intent = new Intent(context, Widget_2.class);
		card1Intent.setAction("ACTION_Card1");
		card1Intent.putExtras(bundle);
		views.setOnClickPendingIntent(R.id.RelativeLayout_Card1, PendingIntent.getBroadcast(context, appWidgetId, card1Intent, 0));
		views.setTextViewText(R.id.TextView_Card1, selectedCard1.storeName);

		Intent card2Intent = new Intent(context, Widget_2.class);
		card2Intent.setAction("ACTION_Card2");
		card2Intent.putExtras(bundle);
		views.setOnClickPendingIntent(R.id.RelativeLayout_Card2, PendingIntent.getBroadcast(context, appWidgetId, card2Intent, 0));
		views.setTextViewText(R.id.TextView_Card2, selectedCard2.storeName);
		
		Intent card3Intent = new Intent(context, Widget_2.class);
		card3Intent.setAction("ACTION_Card3");
		card3Intent.putExtras(bundle);
		views.setOnClickPendingIntent(R.id.RelativeLayout_Card3, PendingIntent.getBroadcast(context, appWidgetId, card3Intent, 0));
		views.setTextViewText(R.id.TextView_Card3, selectedCard3.storeName);
		
		// Clicking the barcode opens the card selection activity
		Intent intentEdit = new Intent(context, WidgetConfigure_2Edit.class);
		intentEdit.setAction("ACTION_Barcode");
		intentEdit.putExtras(bundle);
		// Launches the selection activity with this widget's id so it can load and overwrite this
		// widget's slots.
		views.setOnClickPendingIntent(R.id.ImageView_Barcode, PendingIntent.getActivity(context, appWidgetId, intentEdit, 0));
		
		// The chosen key decides both the barcode source and which of the four buttons shows its
		// highlighted drawable; the e-receipt number and format come from app settings, not from a
		// card slot.
		if (selectedKey.equals("ACTION_ERiceive")) {
			barcode = AppConfig.getEReceiptNumber(context);
			barcodeFormat = AppConfig.getEReceiptBarcodeFormat(context);

			views.setImageViewResource(R.id.ImageView_EReceipt, R.drawable.widget_trbtn_click);
			views.setImageViewResource(R.id.ImageView_Card1, R.drawable.widget_bbtn01);
			views.setImageViewResource(R.id.ImageView_Card2, R.drawable.widget_bbtn02);
			views.setImageViewResource(R.id.ImageView_Card3, R.drawable.widget_bbtn03);
		} else if (selectedKey.equals("ACTION_Card1")) {
			barcode = selectedCard1.barcodeNumber;
			barcodeFormat = selectedCard1.barcodeFormat;

			views.setImageViewResource(R.id.ImageView_EReceipt, R.drawable.widget_trbtn);
			views.setImageViewResource(R.id.ImageView_Card1, R.drawable.widget_bbtn01_click);
			views.setImageViewResource(R.id.ImageView_Card2, R.drawable.widget_bbtn02);
			views.setImageViewResource(R.id.ImageView_Card3, R.drawable.widget_bbtn03);
		} else if (selectedKey.equals("ACTION_Card2")) {
			barcode = selectedCard2.barcodeNumber;
			barcodeFormat = selectedCard2.barcodeFormat;

			views.setImageViewResource(R.id.ImageView_EReceipt, R.drawable.widget_trbtn);
			views.setImageViewResource(R.id.ImageView_Card1, R.drawable.widget_bbtn01);
			views.setImageViewResource(R.id.ImageView_Card2, R.drawable.widget_bbtn02_click);
			views.setImageViewResource(R.id.ImageView_Card3, R.drawable.widget_bbtn03);
		} else if (selectedKey.equals("ACTION_Card3")) {
			barcode = selectedCard3.barcodeNumber;
			barcodeFormat = selectedCard3.barcodeFormat;
			
			views.setImageViewResource(R.id.ImageView_EReceipt, R.drawable.widget_trbtn);
			views.setImageViewResource(R.id.ImageView_Card1, R.drawable.widget_bbtn01);
			views.setImageViewResource(R.id.ImageView_Card2, R.drawable.widget_bbtn02);
			views.setImageViewResource(R.id.ImageView_Card3, R.drawable.widget_bbtn03_click);
		}

		// No number shows the placeholder image and placeholder text; a number with no format
		// shows the placeholder image but still prints the number.
		if (barcode.equals("")) {
			views.setImageViewResource(R.id.ImageView_Barcode, R.drawable.tip_nobarcode);
			views.setTextViewText(R.id.TextView_Barcode, "未建立...");
		} else {
			if (barcodeFormat.equals("")) {
				views.setImageViewResource(R.id.ImageView_Barcode, R.drawable.tip_nobarcode);
			} else {
				BarcodeFormat format = DialogHelper.parseBarcodeFormat(barcodeFormat);
				
				// Fixed pixel size, not scaled by screen density as in Widget_1.
				Bitmap barcodeBitmap = DialogHelper.encodeBarcodeBitmap(barcode, format, 280, 56);
				
				final String setImageBitmap = "setImageBitmap";
				
				views.setBitmap(R.id.ImageView_Barcode, setImageBitmap, barcodeBitmap);
			}
			views.setTextViewText(R.id.TextView_Barcode, barcode);
		}
			
		// Tell the widget manager
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
		Log.d("ZeroCard", "setInitialAndUpdateView_2:" + appWidgetId);
	}
	
	/* Read the three cards stored for the given appWidgetId */
	private MemberCard[] loadWidgetCards(Context context, int appWidgetId) {
		// Fresh cards are returned when the widget has no saved row, so callers always receive
		// three non-null cards in slot order.
		MemberCard card1 = new MemberCard();
		MemberCard card2 = new MemberCard();
		MemberCard card3 = new MemberCard();

		WidgetMultiDatabase widgetMultiDbAdapter = new WidgetMultiDatabase(context);
		widgetMultiDbAdapter.open();

		Cursor widgetCursor = widgetMultiDbAdapter.queryByWidgetId(appWidgetId);

		// Only the first row is read; each slot supplies number, format and store name, which is
		// all updateViewWithCards uses.
		if (widgetCursor.moveToFirst()) {
			card1.barcodeNumber = widgetCursor.getString(widgetCursor.getColumnIndex("barcodeNumber_1"));
			card1.barcodeFormat = widgetCursor.getString(widgetCursor.getColumnIndex("barcodeFormat_1"));
			card1.storeName = widgetCursor.getString(widgetCursor.getColumnIndex("storeName_1"));

			card2.barcodeNumber = widgetCursor.getString(widgetCursor.getColumnIndex("barcodeNumber_2"));
			card2.barcodeFormat = widgetCursor.getString(widgetCursor.getColumnIndex("barcodeFormat_2"));
			card2.storeName = widgetCursor.getString(widgetCursor.getColumnIndex("storeName_2"));

			card3.barcodeNumber = widgetCursor.getString(widgetCursor.getColumnIndex("barcodeNumber_3"));
			card3.barcodeFormat = widgetCursor.getString(widgetCursor.getColumnIndex("barcodeFormat_3"));
			card3.storeName = widgetCursor.getString(widgetCursor.getColumnIndex("storeName_3"));
		}
		widgetCursor.close();

		widgetMultiDbAdapter.close();
		
		return new MemberCard[] { card1, card2, card3 };
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

		Log.d("ZeroCard", "onAppWidgetOptionsChanged: " + appWidgetId);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Unlike Widget_1, this handler does not pass the broadcast to the base class, so each
		// action it reacts to is matched here by name.
		String action = intent.getAction();
		Log.d("ZeroCard", "onReceive, action=" + action);

		Bundle bundle = intent.getExtras();

		if (bundle == null) {
			Log.d("ZeroCard", "bundle == null");
		} else {
			// Bundle.getInt returns 0 when the extra is absent.
			int appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			
			Log.d("ZeroCard", "appWidgetId=" + appWidgetId);

			// E-receipt or card button clicked -> refresh layout
			if (action.equals("ACTION_ERiceive")) {
				// The broadcast carries only the widget id, so the slot cards are reloaded from
				// the database before each redraw.
				MemberCard[] cards = loadWidgetCards(context, appWidgetId);
				updateViewWithCards(context, appWidgetId, cards[0], cards[1], cards[2], "ACTION_ERiceive");
			} else if (action.equals("ACTION_Card1")) {
				MemberCard[] cards = loadWidgetCards(context, appWidgetId);

				updateViewWithCards(context, appWidgetId, cards[0], cards[1], cards[2], "ACTION_Card1");
			} else if (action.equals("ACTION_Card2")) {
				MemberCard[] cards = loadWidgetCards(context, appWidgetId);
				
				updateViewWithCards(context, appWidgetId, cards[0], cards[1], cards[2], "ACTION_Card2");
			} else if (action.equals("ACTION_Card3")) {
				MemberCard[] cards = loadWidgetCards(context, appWidgetId);
				
				updateViewWithCards(context, appWidgetId, cards[0], cards[1], cards[2], "ACTION_Card3");
			} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
				/* Delete setting */
				WidgetMultiDatabase widgetMultiDbAdapter = new WidgetMultiDatabase(context);
		        // Removes this widget's saved slots once the host deletes the widget.
		        widgetMultiDbAdapter.open();

		        boolean result = widgetMultiDbAdapter.deleteWidget(appWidgetId);
		        
				Log.d("ZeroCard", "deleted, appWidgetId=" + appWidgetId + "," + result);

				widgetMultiDbAdapter.close();
			}
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Only logs; widget drawing happens through updateViewWithCards, not here.
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		 Log.d("ZeroCard", "onUpdate");

		for (int appWidgetId : appWidgetIds) {
		}
	}
}
