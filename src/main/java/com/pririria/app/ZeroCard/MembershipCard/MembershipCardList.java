/*
 * Shows the user's saved membership cards in a list with an "all" tab and a "special" tab,
 * building each row from the card database and the store-name database. onCreate reads either the
 * card database or the smart-card database on a worker thread, then posts back through handler to
 * bind the list. If no smart pick has been done yet and a network is available, syncSmartCards
 * uploads the cards, asks the server for nearby shops by location, rewrites the smart-card
 * database and swaps the list contents. The finish override and the returnToMenu flag decide
 * whether leaving this screen also opens the menu.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.cynomex.InterstitialVideoReq;
import com.cynomex.VideoAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.MyApp;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.database.SmartCardDatabase;
import com.pririria.app.ZeroCard.database.StoreDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo2;
import com.pririria.cell.GeoPoint2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MembershipCardList extends Activity implements View.OnClickListener {
	private ListView listView;
	private Button moreSpecialButton, allCardButton, specialCardButton;
	
	private InterstitialVideoReq interstitialAd;
	
	private CardListAdapter adapter;
	/**
	 * Row map keys, passed to CardListAdapter together with viewIds, which has the same count
	 * (seven) and order; entry 4 is the click listener stored under "listIconTouch".
	 */
	private String[] mapKeys = {"storePicture", "storeName", "storeNote", "discount", "listIconTouch", "specialIcon", "newIcon"};
	private int[] viewIds = {R.id.ImageView_StorePicture, R.id.TextView_StoreName, R.id.TextView_Note, R.id.TextView_Note2, R.id.RelativeLayout_MembershipList, R.id.ImageView_SpecialIcon, R.id.ImageView_NewIcon};

	/**
	 * Rows for the "all" tab; specialItems holds only the rows whose storeType is "2", and each
	 * such row object appears in both lists.
	 */
	private List<HashMap<String, Object>> cardItems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Filled on the worker thread by addSmartCards and handed over to cardItems and specialItems
	 * only after a successful smart sync.
	 */
	private List<HashMap<String, Object>> smartCardItems = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> specialItems = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> smartSpecialItems = new ArrayList<HashMap<String, Object>>();

	/**
	 * Theme prefix that picks layouts, drawables and colors by name, such as
	 * "s00_membership_card_list"; onCreate overwrites it from AppConfig.
	 */
	private String themePrefix = "s00";
	/**
	 * Created along with the activity, so runnables posted from the worker threads run on the UI
	 * thread, where views and the progress dialog may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Resolved in onCreate from "<prefix>_membership_card_listitem"; it is still 0 if
	 * refreshAdapter runs before then.
	 */
	private int itemLayoutId = 0;
	
    /**
     * 用來判斷 按下左、右 tab 要呈現出分頁哪一部分
     */
	private int tabMode = 0;

	private ProgressDialog progressDialog;
	/**
	 * Set only when the smart-reading dialog is cancelled; both posted runnables check it and then
	 * skip dismissing the dialog and updating the list.
	 */
	boolean loadCancelled = false;
	
	/**
	 * 用來判斷 finish() 時要不要 to ZeroCardMenu.
	 */
	private boolean returnToMenu = true;

	/**
	 * Copies the shared card-table columns into a new StoreInfo2; storeType, listDiscount and
	 * isReadDiscount are not read here.
	 */
	private StoreInfo2 cursorToCard(Cursor cursor){
		StoreInfo2 info = new StoreInfo2();
		info.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
		info.storeId = cursor.getString(cursor.getColumnIndex("cardId"));
		info.barcodeNumber = cursor.getString(cursor.getColumnIndex("barcodeNumber"));
		info.barcodeFormat = cursor.getString(cursor.getColumnIndex("barcodeFormat"));
		info.storeName = cursor.getString(cursor.getColumnIndex("storeName"));
		info.note = cursor.getString(cursor.getColumnIndex("storeNote"));
		info.storeAddress = cursor.getString(cursor.getColumnIndex("storeAddress"));
		info.storePhone = cursor.getString(cursor.getColumnIndex("storePhone"));
		info.storePicture = cursor.getString(cursor.getColumnIndex("storePicture"));
		info.storeTime = cursor.getString(cursor.getColumnIndex("storeTime"));
		return info;
	}

	/**
	 * 利用 StoreInfo 裡面的 storeId 去 db 裡面找
	 * 取代 StoreInfo 裡面其他欄位的內容
	 * 若是在活動的清單裡面找不到則不變
	 */
	private StoreInfo2 loadStoreInfo(StoreInfo2 info){

		// Only IDs that pass isCardPrefix are looked up in the versioned store database, whose
		// file name is built from AppConfig's version plus ".db"; other IDs keep the values they
		// came with.
		if ( DialogHelper.isCardPrefix(info.storeId) ) {
			Cursor cursor;
			String dbName = AppConfig.getStoreNameDbVersion(MembershipCardList.this) + ".db";
			StoreDatabase storeDatabase = new  StoreDatabase(MembershipCardList.this, dbName);
			storeDatabase.open();
			cursor = storeDatabase.queryStoreById(info.storeId);
			// If several rows match the ID, each overwrites the previous, so the last row's name,
			// picture and type win.
			if ( cursor.moveToFirst() ) {
				do {
					info.storeName = cursor.getString(cursor.getColumnIndex("store_name"));
					info.storePicture = cursor.getString(cursor.getColumnIndex("store_picture"));
					info.storeType = cursor.getString(cursor.getColumnIndex("store_type"));					
				} while (cursor.moveToNext());
			}
			cursor.close();
			storeDatabase.close();
		}
		
		return info;
	}

	private void bindViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.Button_Add).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.ListView_MembershipList);
		moreSpecialButton = (Button) findViewById(R.id.Button_MoreSpecial);
		moreSpecialButton.setOnClickListener(this);
		allCardButton = (Button) findViewById(R.id.Button_AllCard);
		allCardButton.setOnClickListener(this);
		specialCardButton = (Button) findViewById(R.id.Button_SpecialCard);
		specialCardButton.setOnClickListener(this);
	}

	/**
	 * Rebuilds the smart-card database from a server shop list: each shop ID is matched against
	 * the local card table, and every matching row is enriched, given the server's discount
	 * fields, added to the smart lists and stored.
	 */
	private void addSmartCards(List<StoreInfo2> smartInfo){
		Cursor cursor;

		MembershipCardDatabase cardDB = new MembershipCardDatabase(MembershipCardList.this);
		cardDB.open();
		
		SmartCardDatabase smartCardDB = new SmartCardDatabase(MembershipCardList.this);
		smartCardDB.open();
		// Clears the old smart selection first so the table holds only this run's matches; a shop
		// with no local card adds nothing.
		smartCardDB.deleteAll();
		
		final int size = smartInfo.size();
		for (int i = 0; i < size; ++i) {
			cursor = cardDB.queryByCardId(smartInfo.get(i).storeId);
			if ( cursor.moveToFirst() ) {
				do {
					StoreInfo2 info = cursorToCard(cursor);
					info = loadStoreInfo(info);
					info.listDiscount = smartInfo.get(i).listDiscount;
					info.isReadDiscount = smartInfo.get(i).isReadDiscount;
					HashMap<String, Object> item = toListItem(info);
					// A storeType of "2" marks a special store, so the same item object goes into
					// both smart lists.
					if ( info.storeType.equals("2") )
						smartSpecialItems.add(item);
					smartCardItems.add(item);

					smartCardDB.insertCard(info);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		cardDB.close();
		smartCardDB.close();
	}

	/**
	 * Builds one adapter row: the picture, name, note, a click listener that opens the card
	 * detail, and discount and icon visibility values stored as the strings "View.VISIBLE" or
	 * "View.INVISIBLE".
	 */
	private HashMap<String, Object> toListItem(final StoreInfo2 info){
		HashMap<String, Object> listItem = new HashMap<String, Object>();
		// An empty picture string falls back to the card_mycard drawable ID; otherwise the Base64
		// text is decoded to a bitmap.
		if ( !info.storePicture.equals("") ) {
			listItem.put(mapKeys[0], DialogHelper.decodeBase64Bitmap(info.storePicture));
		} else {
			listItem.put(mapKeys[0], R.drawable.card_mycard);
		}
		listItem.put(mapKeys[1], info.storeName);
		listItem.put(mapKeys[2], info.note);
		
		// Cards whose ID passes isCardPrefix are tracked by ID, and custom stores are tracked by
		// name; the whole StoreInfo2 is then passed to MembershipCardContent through a Bundle.
		listItem.put("listIconTouch", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Analytics
				if ( DialogHelper.isCardPrefix(info.storeId) ) {
					//中文萬用卡
					AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardList.this, "MembershipCardListClick", info.storeId);
				} else {
					//自訂商店
					AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardList.this, "MembershipCardListClick", info.storeName);
				}
				
				final Intent contentIntent = new Intent(
						MembershipCardList.this, MembershipCardContent.class);
				Bundle extras=new Bundle();    
				info.writeToBundle(extras);
				contentIntent.putExtras(extras);
				startActivity(contentIntent);
				// Cleared before finish so the finish override does not also start ZeroCardMenu on
				// top of the detail screen.
				returnToMenu = false;
				finish();
			}
		});
		// Only special stores show the discount text and the special icon; the "new" icon is
		// visible only while isReadDiscount is 0.
		if ( info.storeType.equals("2") ) {
			listItem.put(mapKeys[5], "View.VISIBLE");
			listItem.put(mapKeys[3], info.listDiscount);
			if ( info.isReadDiscount == 0 ) {
				//未讀
				listItem.put(mapKeys[6], "View.VISIBLE");
			} else {
				//已讀
				listItem.put(mapKeys[6], "View.INVISIBLE");
			}
		} else {
			//不是特約商店
			listItem.put(mapKeys[5], "View.INVISIBLE");			//特約商店Icon
			listItem.put(mapKeys[3], "");						//discount文字
			listItem.put(mapKeys[6], "View.INVISIBLE");			//New
		}
		
		return listItem;
	}

	/**
	 * Shows a cancelable progress dialog, runs the upload and the location fetch off the UI
	 * thread, and then replaces the displayed lists only if the fetch succeeded and the dialog was
	 * not cancelled.
	 */
	private void syncSmartCards() {
		progressDialog = ProgressDialog.show(MembershipCardList.this, "",
				getString(R.string.smart_reading), false, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						loadCancelled = true;
					}
				});
		Thread th = new Thread() {
			public void run() {
				Log.d("ZeroCard", "智慧選卡");

				final boolean dataCorrect = fetchSmartCards();
				handler.post(new Runnable() {
					public void run() {
						if (!loadCancelled) {
							progressDialog.dismiss();
							if ( dataCorrect ) {
								cardItems.clear();
								specialItems.clear();
								// The smart lists become the displayed lists by reference, and
								// refreshAdapter rebuilds the adapter for whichever tab is active.
								cardItems = smartCardItems;
								specialItems = smartSpecialItems;
								refreshAdapter();
							}
						}
					}
				});
			}
		};
		th.start();
	}
	
	/**
	 * Uploads local edits first, but only while the edit flag is set; the result reflects only the
	 * location fetch, not the upload.
	 */
	private boolean fetchSmartCards() {
		//不管有無網路，先把資料庫的送到server
		if ( AppConfig.isCardEditOrNot(MembershipCardList.this) ) {
			uploadCards();
		}

		if ( fetchSmartCardsByLocation() ) {
			return true;
		} else {
			return false;
		}
	}
	

	/**
	 * 把不是自訂店家及自訂店家分別 upload
	 */
	private void uploadCards(){
		//把卡片資料丟到 server
		MembershipCardDatabase cardDB = new MembershipCardDatabase(MembershipCardList.this);
		// Splits all stored cards into prefixed card IDs (kept once each) and custom-store
		// records, so that each group can be sent with its own API call.
		cardDB.open();
		Cursor cursor = cardDB.queryAll();
		List<String> cardIds = new ArrayList<String>();
		List<StoreInfo2> customInfo = new ArrayList<StoreInfo2>();
		if ( cursor.moveToFirst() ) {
			do {
				StoreInfo2 info = cursorToCard(cursor);
				if ( DialogHelper.isCardPrefix(info.storeId) ) {
					if ( !cardIds.contains(info.storeId) ) {
						cardIds.add(info.storeId);
					}
				} else {
					customInfo.add(info);
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		cardDB.close();
		boolean successCardId = false;
		boolean successCustomInfo = false;
		final String account = DialogHelper.getDeviceId(MembershipCardList.this);
		if ( cardIds != null ) {
			// The ID list is saved as JSON in AppConfig, and submitMembershipCard is then called
			// with only the device ID as the account.
			AppConfig.setSubmitServiceJson(MembershipCardList.this, ZeroCardApi.toDedupedJson(cardIds));
			successCardId = ZeroCardApi.submitMembershipCard(MembershipCardList.this,account);
		}
		if ( customInfo != null ) {
			successCustomInfo = ZeroCardApi.submitCustomShops(account,customInfo);
		}
		// The edit flag is cleared only when both submissions report success, so a partial failure
		// leads to another upload on the next sync.
		if ( successCardId && successCustomInfo ) {
			AppConfig.setCardEditOrNot(MembershipCardList.this, false);
		}
	}

	/**
	 * Requests smart shops for the application's last known location, with latitude and longitude
	 * sent as decimal strings and the last argument fixed at "0".
	 */
	private boolean fetchSmartCardsByLocation() {
		MyApp myApp = (MyApp) getApplicationContext();
		GeoPoint2 location = myApp.getLocusInfo();

		if ( location == null ) {
			Log.d("ZeroCard", "myLoc == null");
			return false;
		} else {
			String latitude = String.valueOf(location.getLatitude());
			String longitude = String.valueOf(location.getLongitude());

			final String account = DialogHelper.getDeviceId(MembershipCardList.this);
			final List<StoreInfo2> smartInfo = ZeroCardApi.getSmartShops(account,
					latitude, longitude, "0");
			final int size = smartInfo.size();
			Log.d("ZeroCard", "MembershipCardSmartInfo,size=" + size);
			// An empty shop list is treated the same as an error: the smart-card database is left
			// untouched and the restart flag stays set.
			if ( size == 0) {
				//出錯
				return false;
			} else {
				addSmartCards(smartInfo);
				
				//已經選完智慧選卡
				AppConfig.setRestartSmart(MembershipCardList.this, false);
				return true;
			}
		}
	}

	//Load cards from smartCardDB
	private void loadCardsFromSmartDb(){
		// Unlike cursorToCard, this also reads the saved isReadDiscount and listDiscount columns,
		// so that the special-store badges survive between sessions without another server call.
		Cursor cursor;
		SmartCardDatabase smartCardDB = new SmartCardDatabase(MembershipCardList.this);
		smartCardDB.open();
		cursor = smartCardDB.queryAll();
		if ( cursor.moveToFirst() ) {
			do {
				StoreInfo2 info = new StoreInfo2();
				info.rowId = cursor.getInt(cursor.getColumnIndex("_id"));
				info.storeId = cursor.getString(cursor.getColumnIndex("cardId"));
				info.barcodeNumber = cursor.getString(cursor.getColumnIndex("barcodeNumber"));
				info.barcodeFormat = cursor.getString(cursor.getColumnIndex("barcodeFormat"));
				info.storeName = cursor.getString(cursor.getColumnIndex("storeName"));
				info.note = cursor.getString(cursor.getColumnIndex("storeNote"));
				info.storeAddress = cursor.getString(cursor.getColumnIndex("storeAddress"));
				info.storePhone = cursor.getString(cursor.getColumnIndex("storePhone"));
				info.storePicture = cursor.getString(cursor.getColumnIndex("storePicture"));
				info.isReadDiscount = cursor.getInt(cursor.getColumnIndex("isReadDiscount"));
				info.listDiscount = cursor.getString(cursor.getColumnIndex("listDiscount"));
				info = loadStoreInfo(info);
				HashMap<String, Object> item = toListItem(info);
				if ( info.storeType.equals("2") )
					specialItems.add(item);
				cardItems.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		smartCardDB.close();
	}

	// Load cards from cardDB
	private void loadCardsFromDb(){
		// Plain load of every saved card into cardItems and, for storeType "2", into specialItems;
		// it runs on the worker thread and does not touch views.
		Cursor cursor;
		MembershipCardDatabase cardDB = new MembershipCardDatabase(this);
		cardDB.open();
		cursor = cardDB.queryAll();
		if ( cursor.moveToFirst() ) {
			do {
				StoreInfo2 info = cursorToCard(cursor);
				info = loadStoreInfo(info);
				HashMap<String, Object> item = toListItem(info);
				if ( info.storeType.equals("2") )
					specialItems.add(item);
				cardItems.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		cardDB.close();
	}

	private void refreshAdapter(){
		// tabMode 0 shows cardItems and 1 shows specialItems; any other value keeps the previous
		// adapter.
		if ( tabMode == 0 ) {
			// 顯示全部
			adapter = new CardListAdapter(MembershipCardList.this, cardItems, itemLayoutId, mapKeys, viewIds);
		} else if ( tabMode == 1 ) {
			// 顯示特約
			adapter = new CardListAdapter(MembershipCardList.this, specialItems, itemLayoutId, mapKeys, viewIds);
    	}
		listView.setAdapter(adapter);
	}
	
	private void loadInterstitialAd() {
		// The listener shows the ad as soon as it starts and then detaches itself; nothing happens
		// on no-fill or on close.
		interstitialAd = new InterstitialVideoReq(MembershipCardList.this, "YOUR_CYNOMEX_APP_ID", new VideoAdListener()
        {
			@Override
			public void onNofill() {
			}
			
			@Override
			public void onStart() {
				
				interstitialAd.show();
				interstitialAd.removeListener();
			}
			
			@Override
			public void onClose() {
				
			}
        });
		interstitialAd.load();
	}
	
	@Override
	public void finish() {
		// Normal exits (back button, system back) request an interstitial ad and open
		// ZeroCardMenu; every forward navigation sets returnToMenu to false first, so only the
		// target screen is opened.
		if ( returnToMenu ) {
			loadInterstitialAd();
			final Intent menuIntent = new Intent(MembershipCardList.this, ZeroCardMenu.class);
			startActivity(menuIntent);
			
			super.finish();
		} else {
			super.finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.ImageButton_Back:
			finish();
			break;
			
		case R.id.Button_Add:
			final Intent addOneIntent = new Intent(
					MembershipCardList.this,
					MembershipCardAddStoreNameList.class);
			startActivity(addOneIntent);
			returnToMenu = false;
			finish();
			break;

		case R.id.Button_AllCard: {
			// Acts only when switching away from the special tab, swapping which button gets the
			// "_click" drawable and the a25 color, for example "s00_tab_l_click" and
			// "s00_color_a25" on the left button.
			if ( tabMode == 1 ) { //目前tabMode == 特約
				String leftImageName = themePrefix + "_tab_l_click";
				int leftImageId = getResources().getIdentifier(leftImageName, "drawable", getPackageName());
				String rightImageName = themePrefix + "_tab_r";
				int rightImageId = getResources().getIdentifier(rightImageName, "drawable", getPackageName());
				String leftColorName = themePrefix + "_color_a25";
				int leftColorId = getResources().getIdentifier(leftColorName, "color", getPackageName());
				String rightColorName = themePrefix + "_color_a24";
				int rightColorId = getResources().getIdentifier(rightColorName, "color", getPackageName());
				
				allCardButton.setBackgroundResource(leftImageId);
				specialCardButton.setBackgroundResource(rightImageId);
		    	allCardButton.setTextColor(getResources().getColor(leftColorId));
				specialCardButton.setTextColor(getResources().getColor(rightColorId));

				tabMode = 0;
				// The "more special" button appears only on the special tab and opens
				// MembershipCardSpecialDes.
				moreSpecialButton.setVisibility(View.GONE);
				refreshAdapter();
			}
		    break;
		}
			
		case R.id.Button_SpecialCard: {
			if ( tabMode == 0 ) { //目前tabMode==全部
				String leftImageName = themePrefix + "_tab_l";
				int leftImageId = getResources().getIdentifier(leftImageName, "drawable", getPackageName());
				String rightImageName = themePrefix + "_tab_r_click";
				int rightImageId = getResources().getIdentifier(rightImageName, "drawable", getPackageName());
				String leftColorName = themePrefix + "_color_a24";
				int leftColorId = getResources().getIdentifier(leftColorName, "color", getPackageName());
				String rightColorName = themePrefix + "_color_a25";
				int rightColorId = getResources().getIdentifier(rightColorName, "color", getPackageName());

				allCardButton.setBackgroundResource(leftImageId);
				specialCardButton.setBackgroundResource(rightImageId);
		    	allCardButton.setTextColor(getResources().getColor(leftColorId));
				specialCardButton.setTextColor(getResources().getColor(rightColorId));

				tabMode = 1;
				moreSpecialButton.setVisibility(View.VISIBLE);
				refreshAdapter();
			}
		    break;
		}
		
		case R.id.Button_MoreSpecial:
			final Intent specialDesIntent = new Intent(
					MembershipCardList.this,
					MembershipCardSpecialDes.class);
			startActivity(specialDesIntent);
			returnToMenu = false;
			finish();
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		//根據app style取得xml
		themePrefix = AppConfig.getLayoutStyle(MembershipCardList.this);
		// The layout is looked up by name for the theme, for example prefix "s00" gives
		// "s00_membership_card_list"; bindViews must run after setContentView.
		String mcXmlName = themePrefix + "_membership_card_list";
		int resId = getResources().getIdentifier(mcXmlName, "layout", getPackageName());
		setContentView(resId);
		bindViews();

		//admob
		final AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		final String listItemName = themePrefix + "_membership_card_listitem";
		itemLayoutId = getResources().getIdentifier(listItemName, "layout", getPackageName());
		
		//判斷資料庫是否為空，為空就不做任何動作
		final MembershipCardDatabase cardDB = new MembershipCardDatabase(MembershipCardList.this);
		cardDB.open();
		int cardCount = cardDB.countAll();
		cardDB.close();
		
		if ( cardCount != 0 ) {
			// 資料庫不為空，開始讀db
			progressDialog = ProgressDialog.show(MembershipCardList.this, "",
					getString(R.string.reading), false, true,
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) { }
					});
			final Thread th = new Thread() {
				public void run() {
					// When the restart flag is set, the full card table is shown first; otherwise
					// the saved smart selection is shown.
					final boolean useCardDb = AppConfig.isRestartSmart(MembershipCardList.this);
					if ( !useCardDb ) { // 已經智慧選卡過了 讀 smartCardDB
						loadCardsFromSmartDb();
						Log.d("ZeroCard", "已經智慧選卡過，直接讀smartData");
					} else { // 沒網路，也沒有智慧選卡 讀 cardDB
						loadCardsFromDb();
						Log.d("ZeroCard", "無網路，且未智慧選卡過，讀cardDB");
					}

					handler.post(new Runnable() {
						public void run() {
							if (!loadCancelled) {
								progressDialog.dismiss();
								
								//畫面呈現cardList
								refreshAdapter();

								// After the full list is shown, a smart sync runs only if the
								// restart flag was set and a network is available.
								if (DialogHelper
										.isNetworkAvailable(MembershipCardList.this)
										&& useCardDb) { 
									//有網路 且 未智慧選卡過	
									//把sqlite資料送到Server
									syncSmartCards();
								}
							}
						}
					});
				}
			};
			th.start();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Screen entry and exit are reported under the class name, paired with onStop.
		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}
}
