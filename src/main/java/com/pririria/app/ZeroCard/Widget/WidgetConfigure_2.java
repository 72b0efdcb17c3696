/*
 * Configuration screen for a widget that shows up to three barcodes. After onCreate reads the
 * widget id, initViews loads all saved membership cards into listData on a background thread and
 * posts to the main thread to build the adapter. Tapping a row toggles its select flag and
 * background in place. The Finish button runs collectSelected, which fills three slots in list
 * order, refuses more than three, and hands them to saveSelection. saveSelection stores the slots,
 * redraws the widget through Widget_2 and finishes with RESULT_OK carrying the widget id.
 */
package com.pririria.app.ZeroCard.Widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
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

/**
 * Contains dialogs for user to select a store's barcode to create widget.
 * Cursor be used to load store name list from database in this activity.
 * <p>
 * Get appWidgetId from extra Bundle, and finish with RESULT_OK.
 */
public class WidgetConfigure_2 extends Activity {
    
    /** The id list key to get data from custom list item layout */
	private String[] listKeys = {"storePicture", "storeName", "storeType", "listIconTouch", "listBackground"};
	/** The view ids corresponding to data */
	private int[] listViewIds = {R.id.ImageView_StorePicture, R.id.TextView_StoreName, R.id.TextView_Note, R.id.RelativeLayout_MembershipList, R.id.RelativeLayout_MembershipList};
    /** List contents */
	private List<HashMap<String, Object>> listData = new ArrayList<HashMap<String,Object>>();
    /** The widget id extract from Intent extra */
	private int appWidgetId;
    /** The adapter for list view */
	private CardListAdapter adapter;
	/** The communication handler */
	private Handler handler = new Handler();
	/** The progress dialog to show when loading list */
	private ProgressDialog progressDialog;
    /** The list view */
	private ListView listView;
	
    /** Stores selected items */
	private MemberCard selectedFirst = new MemberCard();
	/**
	 * collectSelected fills the three slots in list order; a slot with no pick holds a fresh
	 * MemberCard rather than null.
	 */
	private MemberCard selectedSecond = new MemberCard();
	private MemberCard selectedThird = new MemberCard();
    
	
    /**
     * Load AppWidgetId from Intent extra.
     */
    private void loadAppWidgetId() {        
        // Without extras, appWidgetId keeps its default of 0; with extras but no id, it becomes
        // INVALID_APPWIDGET_ID.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
    }
	    
	    
	
    /**
     * Convenience method to add item to list.
     * 
     * @param memberCard The card to add
     */
    private void addStoreItem(final MemberCard memberCard) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        
        // The picture is the card's own base64 data, else the store database picture when cardId
        // has the store prefix, else a generic drawable.
        if(!memberCard.storePicture.equals("")){ //Metadata非空值
        	map.put("storePicture", DialogHelper.decodeBase64Bitmap(memberCard.storePicture));
        }else if(DialogHelper.isCardPrefix(memberCard.cardId)){//DB內若有圖片
        	String dbName1 = AppConfig.getStoreNameDbVersion(this)+".db";
        	StoreDatabase db1 = new StoreDatabase(this, dbName1);  // 讀細節
        	db1.open();
    		Cursor cs1 = db1.queryPictureById(memberCard.cardId);
    		String temp_name1 = "";
    		// Each matching row overwrites temp_name1, so the last one wins; with no match, the
    		// empty string is passed on to decoding.
    		if (cs1.moveToFirst()) {
    			do {
    				temp_name1 = cs1.getString(cs1.getColumnIndex("store_picture"));
    			} while (cs1.moveToNext());
    		}
    		cs1.close();
    		db1.close();
        	map.put("storePicture", DialogHelper.decodeBase64Bitmap(temp_name1));
        }else{//都不是則用圖示
        	map.put("storePicture", R.drawable.card_mycard);
        }
        
        map.put("storeName", memberCard.storeName);
        map.put("storeType", memberCard.storeNote);
        // The listener looks up the item by memberCard.index, which must equal the item's position
        // in listData. loadCardsFromDb keeps this true by adding cards in order, and nothing else
        // adds items.
        map.put("listIconTouch", new View.OnClickListener() {
        	@Override
        	public void onClick(View v){
        		HashMap<String, Object> map = listData.get(memberCard.index);
        		// Each tap flips both the map's select flag, which collectSelected reads, and
        		// listBackground, which the adapter shows on the row; notifyDataSetChanged then
        		// redraws the list. Example: an unselected row becomes selected with the click
        		// background, and a second tap restores it.
        		if ((Boolean) map.get("select")) {
                    memberCard.selected = false;
        			map.put("select", false);
        			map.put("listBackground", R.drawable.widget_set_listbg);
        			adapter.notifyDataSetChanged();
        		} else {
                    memberCard.selected = true;
        			map.put("select", true);
        			map.put("listBackground", R.drawable.widget_set_listbg_click);
        			adapter.notifyDataSetChanged();                	
        		}
        	}
        });
        
        // The initial flag and background follow memberCard.selected, which loadCardsFromDb always
        // sets to false, so every row starts unselected.
        map.put("select", memberCard.selected);
        if(memberCard.selected)
        	map.put("listBackground", R.drawable.widget_set_listbg_click);
        else
        	map.put("listBackground", R.drawable.widget_set_listbg);
        // The barcode fields are kept in the map because collectSelected rebuilds the chosen cards
        // from the map, not from the MemberCard objects.
        map.put("barcodeNum", memberCard.barcodeNumber);
        map.put("barcodeFormat", memberCard.barcodeFormat);
        map.put("barcodeRowid", memberCard.barcodeRowId);
        listData.add(map);
    }
    
    
    private void initViews() {
        
        
        listView = (ListView)findViewById(R.id.ListView);
        View btnFinish = findViewById(R.id.Button_Finish);
        // Finish does nothing else here; saving, setting the result and closing all happen in
        // saveSelection, reached through collectSelected.
        btnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				collectSelected();
				

			}
        });
        
        // Cancelling only hides the dialog; its listener is empty and loading goes on.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true,
        	new DialogInterface.OnCancelListener() {
	            public void onCancel(DialogInterface dialog) {
	            }
        });
        
        // Database reads run off the main thread. listData is filled here, and the UI reads it
        // only in the posted runnable, after every add.
        final Thread loadCardsThread = new Thread() {
            public void run() {
            	
	            // Check if db is empty, if is not, proceed
	            MembershipCardDatabase db = new MembershipCardDatabase(WidgetConfigure_2.this);
	            db.open();
	            int count = db.countAll();
	            db.close();
	            if (count != 0) {
	            	loadCardsFromDb();
	            }
	            
	            // The handler belongs to the main thread, so the dialog, adapter and alert are all
	            // handled there.
	            handler.post(new Runnable() {
	            	public void run() {
	            		progressDialog.dismiss();
	            		
	            		adapter = new CardListAdapter(WidgetConfigure_2.this, 
		                        listData,
		                        R.layout.zc_widget_listitem,
		                        listKeys,		 
		                        listViewIds);
		                listView.setAdapter(adapter);
		                
		                // The alert shows only when there are no cards and no stored e-receipt
		                // number. This screen does not list the e-receipt itself, so with a number
		                // stored but no cards, the list stays empty and the screen stays open.
		                if (listData.size() == 0 
		                        && AppConfig.getEReceiptNumber(WidgetConfigure_2.this).equals("")) {
		                    DialogHelper.showAlertDialog(WidgetConfigure_2.this, 
		                            "沒有條碼可以建立", 
		                            "您尚未建立任何會員卡條碼及電子發票共通性載具，請先開啟ZeroCard建立喔！",
		                            new DialogInterface.OnClickListener() {  
		                                @Override  
		                                public void onClick(DialogInterface dialog, int which) {   
		                                    finish();
		                                }
		                            }
		                    );
		                }
	            	}
	            });
            }
        };
        loadCardsThread.start();
        
    }
    
    
    
    /**
     * Query cards from database and add to list.
     */
    private void loadCardsFromDb() {
        MembershipCardDatabase dbHelper = new MembershipCardDatabase(WidgetConfigure_2.this);
        dbHelper.open();
        Cursor cs = dbHelper.queryAll();
        // position counts rows in cursor order and becomes each card's index into listData.
        int position = 0;
        
        if (cs.moveToFirst()) {
        	
            do {
            	MemberCard memberCard = new MemberCard();
            	memberCard.barcodeRowId = cs.getInt(cs.getColumnIndex("_id"));
            	memberCard.cardId = cs.getString(cs.getColumnIndex("cardId"));
            	memberCard.barcodeNumber = cs.getString(cs.getColumnIndex("barcodeNumber"));
            	memberCard.barcodeFormat = cs.getString(cs.getColumnIndex("barcodeFormat"));
            	memberCard.storeName = cs.getString(cs.getColumnIndex("storeName"));
            	memberCard.storeNote = cs.getString(cs.getColumnIndex("storeNote"));
            	memberCard.storePicture = cs.getString(cs.getColumnIndex("storePicture"));
                memberCard.selected = false;
                memberCard.index = position;
                
                addStoreItem(memberCard);
                position++;
            } while (cs.moveToNext());
            
        }
        cs.close();
        dbHelper.close();
    }
    
    private void collectSelected() {
        // Start from empty slots so cards picked in an earlier rejected attempt are not kept
        selectedFirst = new MemberCard();
        selectedSecond = new MemberCard();
        selectedThird = new MemberCard();
        int num = 0;
        // Example: with rows 1 and 3 selected out of five, row 1 fills selectedFirst, row 3 fills
        // selectedSecond and selectedThird stays empty. With no rows selected, all three empty
        // slots are saved.
        for(int i = 0; i < listData.size(); i++){
            HashMap<String, Object> map = listData.get(i);
            if ((Boolean) map.get("select")) {
                num++;
                // A fourth selection stops the scan with an alert, and nothing is saved; the slots
                // already filled are reset on the next attempt.
                if (num > 3) {
                    DialogHelper.showAlertDialog(this, "", "最多只能選擇3張會員卡喔！請刪減您所選擇的會員卡。", null);
                    return;
                }
                final MemberCard memberCard = new MemberCard();
                memberCard.barcodeNumber = (String) map.get("barcodeNum");
                memberCard.barcodeFormat = (String) map.get("barcodeFormat");
                memberCard.storeName = (String) map.get("storeName");
                memberCard.barcodeRowId = (Integer) map.get("barcodeRowid");
                switch (num) {
                    case 1:
                        selectedFirst = memberCard;
                        break;
                    case 2:
                        selectedSecond = memberCard;
                        break;
                    case 3:
                        selectedThird = memberCard;
                        break;
                }
            } 
        }
        saveSelection();
    }
    
    private void saveSelection() {
        WidgetMultiDatabase widgetDb = new WidgetMultiDatabase(WidgetConfigure_2.this);
        widgetDb.open();
        // The stored row holds all three slots for this widget id; the returned row id is only
        // logged.
        long rowId = widgetDb.insertWidget(appWidgetId, selectedFirst, selectedSecond, selectedThird);
        Log.d("ZeroCard", "save rowId = " + rowId);
        widgetDb.close();
        
        // Update
        Widget_2.updateViewWithCards(WidgetConfigure_2.this, 
                appWidgetId, 
                selectedFirst, selectedSecond, selectedThird,
                "ACTION_ERiceive");

        // Finish activity
        Log.d("ZeroCard", "appWidgetId=" + appWidgetId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set the result to be returned.
        setResult(RESULT_OK, resultValue);
        finish();
    }
	    
	    
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure activity
        setContentView(R.layout.zc_widget_configure_2);
        loadAppWidgetId();
        
        initViews();
            
    }
    
    @Override  
    public void onStart() {  
        super.onStart();  
        // This is paired with trackScreenExit in onStop and reports the screen by class name.
        AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());  
    }  
    @Override  
    public void onStop() {  
        super.onStop();  
        AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());  
    }
}
