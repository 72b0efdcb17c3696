/*
 * Lets the user choose up to three membership cards for one instance of the three-card widget,
 * then saves the choice and redraws that widget. onCreate reads the widget id from the launching
 * Intent, then initViews starts a background thread. That thread reads the widget's saved slot row
 * ids from WidgetMultiDatabase and loads every card from MembershipCardDatabase, marking matching
 * cards as selected. The list is built only after the thread posts back to the UI thread. Tapping
 * a row toggles its "select" entry, and the Finish button turns the selected entries into three
 * slots, writes them, and redraws through Widget_2.updateViewWithCards.
 */
package com.pririria.app.ZeroCard.Widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.database.StoreDatabase;
import com.pririria.app.ZeroCard.database.WidgetMultiDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WidgetConfigure_2Edit extends Activity {
	private int widgetId;  
	private ListView listView;
	private ProgressDialog progressDialog; 
	private Handler handler;
	
	/**
	 * Parallel to cardViewIds: each key's value in a row map is bound by CardListAdapter to the
	 * view id at the same index, and both listIconTouch and listBackground go to the same
	 * RelativeLayout, giving it a click listener and a background.
	 */
	private String[] cardKeys = new String[] {"storePicture", "storeName", "storeType", "listIconTouch", "listBackground" };
	private int[] cardViewIds = new int[] { R.id.ImageView_StorePicture, R.id.TextView_StoreName, R.id.TextView_Note, R.id.RelativeLayout_MembershipList, R.id.RelativeLayout_MembershipList };
	/**
	 * One map per card row; a row's position here must equal its card's index field, because the
	 * row click listener looks its map up with cardList.get(card.index).
	 */
	private List<HashMap<String, Object>> cardList;
	
	private CardListAdapter adapter;
	
	/**
	 * Slot holders filled by collectSelectedCards and written by applyWidgetSelection; slot 1 gets
	 * the first selected row in list order.
	 */
	private MemberCard selectedCard1;
	private MemberCard selectedCard2;
	private MemberCard selectedCard3;
	
	/**
	 * Row ids of the cards currently saved in the widget's three slots, read by the loader thread;
	 * they stay 0 when the widget has no saved row.
	 */
	private int barcodeRowid1;
	private int barcodeRowid2;
	private int barcodeRowid3;

	public WidgetConfigure_2Edit() {
		cardList = new ArrayList<HashMap<String, Object>>();
		handler = new Handler();
		
		selectedCard1 = new MemberCard();
		selectedCard2 = new MemberCard();
		selectedCard3 = new MemberCard();
		
		barcodeRowid1 = 0;
		barcodeRowid2 = 0;
		barcodeRowid3 = 0;
	}
	
	/** Read the appWidgetId from the Intent that started this activity */
	private void readWidgetId() {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
	}
	
	/**
	 * Builds the display map for one card and appends it to cardList, so it must be called in
	 * index order starting from an empty list.
	 */
	private void addCardRow(final MemberCard card) {
		final Context context = this;
		
		HashMap<String, Object> cardMap = new HashMap<String, Object>();
		
		// Picture source in priority order: the card's own Base64 picture, then the store picture
		// looked up by cardId when DialogHelper.isCardPrefix accepts it, else a bundled drawable;
		// the map value is a Bitmap in the first two cases and a resource id otherwise.
		if (!card.storePicture.equals("")) {
			cardMap.put("storePicture", DialogHelper.decodeBase64Bitmap(card.storePicture));
		} else if (DialogHelper.isCardPrefix(card.cardId)) {
			// The store database file name comes from the stored version, e.g. a version "v3"
			// opens "v3.db".
			String db_name = AppConfig.getStoreNameDbVersion(context) + ".db";
			StoreDatabase db = new StoreDatabase(context, db_name);
			db.open();

			String pictureData = "";
			
			Cursor cursor = db.queryPictureById(card.cardId);

			// Every row is visited but each overwrites pictureData, so the last matching row's
			// picture wins; with no rows the empty string is decoded.
			if (cursor.moveToFirst()) {
				do {
					pictureData = cursor.getString(cursor.getColumnIndex("store_picture"));
				} while (cursor.moveToNext());
			}
			cursor.close();
			db.close();
			
			cardMap.put("storePicture", DialogHelper.decodeBase64Bitmap(pictureData));
		} else {
			cardMap.put("storePicture", R.drawable.card_mycard);
		}
		
		cardMap.put("storeName", card.storeName);
		cardMap.put("storeType", card.storeNote);

		// Toggles selection on both the MemberCard and its row map; only the map's "select" value
		// is read by collectSelectedCards, and notifyDataSetChanged redraws the new background.
		cardMap.put("listIconTouch", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> cardMap = cardList.get(card.index);
				
				if ((Boolean) cardMap.get("select")) {
					card.selected = false;
					cardMap.put("select", false);
					cardMap.put("listBackground", R.drawable.widget_set_listbg);
					adapter.notifyDataSetChanged();
				} else {
					card.selected = true;
					cardMap.put("select", true);
					cardMap.put("listBackground", R.drawable.widget_set_listbg_click);
					adapter.notifyDataSetChanged();
				}
			}
		});

		// Initial state comes from loadMemberCards, which marks cards already saved in one of the
		// widget's slots.
		cardMap.put("select", card.selected);
		
		if (card.selected) {
			cardMap.put("listBackground", R.drawable.widget_set_listbg_click);
		} else {
			cardMap.put("listBackground", R.drawable.widget_set_listbg);
		}

		// Kept in the map so collectSelectedCards can rebuild a MemberCard from the row alone.
		cardMap.put("barcodeNum", card.barcodeNumber);
		cardMap.put("barcodeFormat", card.barcodeFormat);
		cardMap.put("barcodeRowid", card.barcodeRowId);
		
		cardList.add(cardMap);
	}

	private void initViews() { 
		listView = (ListView) findViewById(R.id.ListView);

		Button finishButton = (Button) findViewById(R.id.Button_Finish);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectSelectedCards();
			}
		});
		
		// Shown until the loader thread posts back; it can be cancelled, and cancelling runs no
		// extra code.
		progressDialog = ProgressDialog.show(this, "", this.getString(R.string.reading), false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		
		// Load the widget's current selection and all cards off the UI thread
		new Thread() {
			public void run() {
		        // widgetId must already be set by readWidgetId, since this query selects the saved
		        // slots of that widget.
		        WidgetMultiDatabase widgetMultiDbAdapter = new WidgetMultiDatabase(WidgetConfigure_2Edit.this);
		        widgetMultiDbAdapter.open();

		        Cursor widgetCursor = widgetMultiDbAdapter.queryByWidgetId(widgetId);

				if (widgetCursor.moveToFirst()) {
	                barcodeRowid1 = widgetCursor.getInt(widgetCursor.getColumnIndex("barcodeRowid_1"));
	                barcodeRowid2 = widgetCursor.getInt(widgetCursor.getColumnIndex("barcodeRowid_2"));
	                barcodeRowid3 = widgetCursor.getInt(widgetCursor.getColumnIndex("barcodeRowid_3"));
				}
				widgetCursor.close();
				
		        widgetMultiDbAdapter.close();
		        
				MembershipCardDatabase mcAdapter = new MembershipCardDatabase(WidgetConfigure_2Edit.this);
				mcAdapter.open();
				int cardCount = mcAdapter.countAll();
				mcAdapter.close();
            	
				// Counting first skips the full card query when there are no cards, leaving
				// cardList empty.
				if (cardCount != 0) {
	            	loadMemberCards();
	            }
            	
            	// The Handler was created in the constructor on the main thread, so this runnable
            	// runs on the UI thread where views may be touched.
            	handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();

						// The adapter is created only now, after cardList is fully filled by the
						// loader thread.
						adapter = new CardListAdapter(WidgetConfigure_2Edit.this, cardList, R.layout.zc_widget_listitem, cardKeys, cardViewIds);
		            			            	
						listView.setAdapter(adapter);
			      		
						// Only when there are no cards and no e-receipt number set does this alert
						// appear; pressing its button closes the activity.
						if (cardList.size() == 0 && AppConfig.getEReceiptNumber(WidgetConfigure_2Edit.this).equals("")) {
							DialogHelper.showAlertDialog(WidgetConfigure_2Edit.this, "沒有條碼可以建立", "您尚未建立任何會員卡條碼及電子發票共通性載具，請先開啟ZeroCard建立喔！", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
						}
					}
				});
			};
		}.start();
	}

	/**
	 * Reads every card in query order, giving each an index equal to its future position in
	 * cardList before addCardRow appends it.
	 */
	private void loadMemberCards() {
		MembershipCardDatabase mcAdapter = new MembershipCardDatabase(WidgetConfigure_2Edit.this);

		mcAdapter.open();

		Cursor cursor = mcAdapter.queryAll();

		MemberCard memberCard = null;

		if (cursor.moveToFirst()) {
			int index = 0;
			do {
				memberCard = new MemberCard();
				memberCard.barcodeRowId = cursor.getInt(cursor.getColumnIndex("_id"));
				memberCard.cardId = cursor.getString(cursor.getColumnIndex("cardId"));
				memberCard.barcodeNumber = cursor.getString(cursor.getColumnIndex("barcodeNumber"));
				memberCard.barcodeFormat = cursor.getString(cursor.getColumnIndex("barcodeFormat"));
				
				memberCard.storeName = cursor.getString(cursor.getColumnIndex("storeName"));
				memberCard.storeNote = cursor.getString(cursor.getColumnIndex("storeNote"));
				memberCard.storePicture = cursor.getString(cursor.getColumnIndex("storePicture"));
				
				memberCard.index = index;
				
				// A card starts selected when its _id equals any of the three saved slot row ids,
				// e.g. saved ids 4, 9, 0 select only the cards with _id 4 and 9.
				if (memberCard.barcodeRowId == barcodeRowid1 || memberCard.barcodeRowId == barcodeRowid2 || memberCard.barcodeRowId == barcodeRowid3) {
					memberCard.selected = true;
				} else {
					memberCard.selected = false;
				}
				
				addCardRow(memberCard);
				index++;
			} while (cursor.moveToNext());
		}
		cursor.close();

		mcAdapter.close();
	}
	
	private void collectSelectedCards() {
		HashMap<String, Object> cardMap = null;
		
		// Start from empty slots so cards picked in an earlier rejected attempt are not kept
		selectedCard1 = new MemberCard();
		selectedCard2 = new MemberCard();
		selectedCard3 = new MemberCard();
		int selectedIndex = 0;

		// Selected rows fill slots in list order: with rows 2 and 5 selected, row 2 becomes slot
		// 1, row 5 slot 2, and slot 3 stays a fresh MemberCard.
		for (int i = 0; i < cardList.size(); i++) {
			cardMap = cardList.get(i);
			
			if ((Boolean) cardMap.get("select")) {
				// A fourth selected row makes selectedIndex 3 here, so an alert is shown and the
				// method returns before anything is saved.
				if (selectedIndex > 2) {
					DialogHelper.showAlertDialog(this, "", "最多只能選擇3張會員卡喔！請刪減您所選擇的會員卡。", null);					
					return;
				}
		
				// Only barcode number, format, store name and row id are copied; picture and note
				// are not stored in the slot.
				MemberCard card = new MemberCard();

				card.barcodeNumber = (String) cardMap.get("barcodeNum");
				card.barcodeFormat = (String) cardMap.get("barcodeFormat");
				card.storeName = (String) cardMap.get("storeName");
				card.barcodeRowId = (Integer) cardMap.get("barcodeRowid");

				// Slots not filled stay empty.
				switch (selectedIndex) {
					case 0:
						selectedCard1 = card;
						break;
					case 1:
						selectedCard2 = card;
						break;
					case 2:
						selectedCard3 = card;
						break;
				}

				selectedIndex++;
			}
		}
		
		// Reached only when at most three rows are selected.
		applyWidgetSelection();
	}
	
	private void applyWidgetSelection() {
		/* Apply setting */
		WidgetMultiDatabase widgetMultiDbAdapter = new WidgetMultiDatabase(WidgetConfigure_2Edit.this);
		widgetMultiDbAdapter.open();

		// Writes all three slots for this widget in one call; the result is only logged.
		boolean success = widgetMultiDbAdapter.updateWidget(widgetId, selectedCard1, selectedCard2, selectedCard3);
		
		Log.d("ZeroCard", "updateTitle = " + success);
		
		widgetMultiDbAdapter.close();

		// Redraws the widget with the e-receipt button highlighted, whatever the database write
		// returned, then closes the activity.
		Widget_2.updateViewWithCards(this, widgetId, selectedCard1, selectedCard2, selectedCard3, "ACTION_ERiceive");
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zc_widget_configure_2);
				
		// Must run before initViews because the loader thread queries by widgetId.
		readWidgetId();

		// Needs setContentView to have run first, since it looks up the list view and Finish
		// button.
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Paired with trackScreenExit in onStop, both keyed by this class's name.
		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();

		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}
}
