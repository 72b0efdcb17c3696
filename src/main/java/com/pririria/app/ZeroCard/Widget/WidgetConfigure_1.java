/*
 * Configuration screen for a home screen widget that shows a single barcode. onCreate reads the
 * widget id from the launching intent. initViews then loads an optional e-receipt entry and all
 * saved membership cards into listData on a background thread, and hands the finished list to the
 * main thread through the handler, which builds the adapter. Tapping a row calls saveCard, which
 * stores the widget row, redraws the widget through Widget_1 and finishes with RESULT_OK carrying
 * the widget id. When nothing can be listed, an alert closes the screen.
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
import com.pririria.app.ZeroCard.database.WidgetDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Contains dialogs for user to select a store's barcode to create widget.
 * Cursor be used to load store name list from database in this activity.
 * <p>
 * Get appWidgetId from extra Bundle, and finish with RESULT_OK.
 */
public class WidgetConfigure_1 extends Activity {
    
    /** The id list key to get data from custom list item layout*/
    private String[] listKeys = {"storePicture", "storeName", "storeType", "listIconTouch"};
    /** The view ids corresponding to data */
    private int[] listViewIds = {R.id.ImageView_StorePicture, R.id.TextView_StoreName, R.id.TextView_Note, R.id.RelativeLayout_MembershipList};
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
    
    /**
     * Load AppWidgetId from Intent extra.
     */
    private void loadAppWidgetId() {        
        // If the intent has no extras, appWidgetId keeps its default of 0; with extras but no id,
        // it becomes INVALID_APPWIDGET_ID.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            
            Log.d("ZeroCard", "WidgetConfigure4X1, appWidgetId=" + appWidgetId);
        }
    }
    
    /**
     * Convenience method to add item to list.
     * 
     * @param storeInfo The card to add
     */
    private void addStoreItem(final StoreInfo2 storeInfo) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        
        // The picture comes from the card's own base64 data when present, else from the store
        // database when the card id has the store prefix, else from a generic drawable. So the map
        // value is either a decoded picture or a resource id.
        if(!storeInfo.storePicture.equals("")){ //Metadata非空值
        	map.put("storePicture", DialogHelper.decodeBase64Bitmap(storeInfo.storePicture));
        }else if(DialogHelper.isCardPrefix(storeInfo.storeId)){//DB內若有圖片
        	// The store database file name is the stored version string with .db appended; the
        	// database is opened and closed for this one lookup.
        	String dbName1 = AppConfig.getStoreNameDbVersion(this)+".db";
        	StoreDatabase db1 = new StoreDatabase(this, dbName1);  // 讀細節
        	db1.open();
    		Cursor cs1 = db1.queryPictureById(storeInfo.storeId);
    		String temp_name1 = "";
    		// Each matching row overwrites temp_name1, so the last row's picture wins; with no
    		// match, the empty string is passed on to decoding.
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
        
        map.put("storeName", storeInfo.storeName);
        map.put("storeType", storeInfo.note);
        // The listener is stored under listIconTouch, which listViewIds pairs with the row layout;
        // a tap saves this card's name, number and format as the widget's barcode.
        map.put("listIconTouch", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	saveCard(storeInfo.storeName, storeInfo.barcodeNumber, storeInfo.barcodeFormat);
            }
        });
        // This runs on the loading thread; listData is handed to the adapter only after every add
        // is done.
        listData.add(map);
    }
    
    
    private void saveCard(String storeName, String barcodeNum, String barcodeFormat) {
        // Save to db
        WidgetDatabase widgetDatabase = new WidgetDatabase(this);
        widgetDatabase.open();
        // The stored row links the widget id to the chosen barcode; the returned row id is only
        // logged.
        long rowId = widgetDatabase.insertWidget(
                appWidgetId, 
                barcodeNum,        
                barcodeFormat, 
                storeName);
        widgetDatabase.close();
        Log.d("ZeroCard", "insertTitle, appWidgetId=" + appWidgetId + "," + rowId);
        
        // Refresh launcher
        MemberCard widget = new MemberCard();
        widget.barcodeNumber = barcodeNum;
        widget.barcodeFormat = barcodeFormat;
        widget.storeName = storeName;
        // The widget is redrawn here with the chosen card so that it shows the barcode once
        // configuration ends.
        Widget_1.updateView(WidgetConfigure_1.this, appWidgetId, widget);
        
        // Finish activity
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set the result to be returned.
        setResult(RESULT_OK, resultValue);
        finish();
    }
    
    private void initViews() {
        
        
        listView = (ListView)findViewById(R.id.ListView);
        
        // The dialog can be cancelled, but its listener is empty, so cancelling only hides the
        // dialog while loading continues and the list still appears.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    
                }
        });
        
        // Database reads run off the main thread. listData is filled here, and the UI touches it
        // only in the posted runnable, which runs after every add.
        final Thread loadCardsThread = new Thread() {
            public void run() {
                
                // Check if there's an electronic invoice, if does, add to list
                addElectronicInvoiceItem();
                
                // Check if db is empty, if is not, proceed
                MembershipCardDatabase db = new MembershipCardDatabase(WidgetConfigure_1.this);
                db.open();
                int count = db.countAll();
                db.close();
                // queryAll is skipped entirely when the card table is empty.
                if (count != 0) {
                    loadCardsFromDb();
                }
                
                // The handler was created with the activity on the main thread, so this runnable
                // can dismiss the dialog and set the adapter.
                handler.post(new Runnable() {
                    public void run() {
                        progressDialog.dismiss();
                        
                        adapter = new CardListAdapter(WidgetConfigure_1.this, 
                                listData,
                                R.layout.zc_widget_listitem,
                                listKeys,
                                listViewIds);
                        listView.setAdapter(adapter);
                        
                        // An empty list means that neither an e-receipt number nor a card exists.
                        // The alert's button finishes without setting a result, so no widget is
                        // configured.
                        if (listData.size() == 0) {
                            DialogHelper.showAlertDialog(WidgetConfigure_1.this, 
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
     * The item appears only when an e-receipt number is stored; an empty number means there is
     * none.
     */
    private void addElectronicInvoiceItem() {
        final String eReceiptNumber = AppConfig.getEReceiptNumber(WidgetConfigure_1.this);
        final String barcodeFormat = AppConfig.getEReceiptBarcodeFormat(WidgetConfigure_1.this);
        
        if (!eReceiptNumber.equals("")) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("storePicture", R.drawable.card_mycard);
            map.put("storeName", "電子發票共通性載具");
            // The note column shows the carrier number itself; a tap saves it under the fixed
            // carrier name with the stored barcode format.
            map.put("storeType", eReceiptNumber);
            map.put("listIconTouch", new View.OnClickListener() {
                    public void onClick(View v) {
                        // add this barcode to widget
                        saveCard("電子發票共通性載具", eReceiptNumber, barcodeFormat);
                    };
            });
            listData.add(map);
        }
        
    }
    
    /**
     * Query cards from database and add to list.
     */
    private void loadCardsFromDb() {
        MembershipCardDatabase dbHelper = new MembershipCardDatabase(WidgetConfigure_1.this);
        dbHelper.open();
        Cursor cs = dbHelper.queryAll();
        
        // Each row becomes one StoreInfo2 and one list item, in the cursor's order.
        if (cs.moveToFirst()) {
            do {
                final StoreInfo2 storeInfo = new StoreInfo2();
                storeInfo.rowId = cs.getInt(cs.getColumnIndex("_id"));
                storeInfo.storeId = cs.getString(cs.getColumnIndex("cardId"));
                storeInfo.barcodeNumber = cs.getString(cs.getColumnIndex("barcodeNumber"));
                storeInfo.barcodeFormat = cs.getString(cs.getColumnIndex("barcodeFormat"));
                storeInfo.storeName = cs.getString(cs.getColumnIndex("storeName"));
                storeInfo.note = cs.getString(cs.getColumnIndex("storeNote"));
                storeInfo.storeAddress = cs.getString(cs.getColumnIndex("storeAddress"));
                storeInfo.storePhone = cs.getString(cs.getColumnIndex("storePhone"));
                storeInfo.storePicture = cs.getString(cs.getColumnIndex("storePicture"));
                   
                addStoreItem(storeInfo);
                
            } while (cs.moveToNext());
        }
        cs.close();
        dbHelper.close();
    }

    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure activity
        setContentView(R.layout.zc_widget_configure_1);
        
        // Load appWidgetId from intent extra
        loadAppWidgetId();
        
        
        initViews();
        
    
    }

    @Override  
    public void onStart() {  
        super.onStart();  
        // This is paired with trackScreenExit in onStop, so each visible period of this screen is
        // reported by class name.
        AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());  
    }  
    @Override  
    public void onStop() {  
        super.onStop();  
        AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());  
    }
}
