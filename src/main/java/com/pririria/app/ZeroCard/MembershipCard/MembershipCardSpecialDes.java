/*
 * Shows the special stores (store type "2") as a swipeable pager of cards the user can still join,
 * with a right-hand drawer that filters them by category. onCreate requests a location and calls
 * loadData. loadData fetches the server's store list on a worker thread. Back on the main thread
 * it runs loadCards, which takes the local rows minus cards already held and matches them against
 * the server list, then setupPager, then either setupDrawer or a locked drawer. allCards holds
 * every joinable card and shownCards the filtered subset the pager adapter reads. filterCards and
 * onActivityResult rebuild shownCards and the pager from allCards.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CirclePageIndicator;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.database.StoreDatabase;
import com.pririria.app.ZeroCard.model.CategoryFilter;
import com.pririria.app.ZeroCard.model.StoreInfo2;
import com.pririria.cell.GeoPoint2;
import com.pririria.mobilelocus.LocationCallback;
import com.pririria.mobilelocus.LocationTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipCardSpecialDes extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, LocationCallback {
	
	/**
	 * Builds one page per entry in shownCards, passing the position and the whole list to each
	 * fragment. setupPager creates a new adapter whenever the list changes.
	 */
	public class CardPagerAdapter extends FragmentPagerAdapter {
	
		public CardPagerAdapter(FragmentManager fm) {
			super(fm);
		}
	
		@Override
		public int getCount() {
			return shownCards.size();
		}
	
		@Override
		public Fragment getItem(int position) {
			return SpecialDescFragment.newInstance(position, shownCards);
		}
		
	}

	private DrawerLayout drawerLayout;
	private String themePrefix = "s00";
	private SimpleAdapter categoryAdapter;
	
	private ViewPager viewPager;
	private CirclePageIndicator pageIndicator;
	private CardPagerAdapter pagerAdapter;
	private ProgressDialog loadingDialog;
	
	/**
	 * Cards currently paged. loadCards also uses this list as a scratch list before matchCards
	 * replaces its contents.
	 */
	private List<StoreInfo2> shownCards = new ArrayList<StoreInfo2>();
	/**
	 * Every joinable card that the server also returned. Filters copy from here, and a successful
	 * join removes the card from here.
	 */
	private List<StoreInfo2> allCards = new ArrayList<StoreInfo2>();
	
	/**
	 * Rows of the drawer list. Each map holds the category name, a 0/1 highlight flag under
	 * CategoryItem and the category id.
	 */
	private ArrayList<HashMap<String, Object>> categoryData = new ArrayList<HashMap<String, Object>>();
	private ListView categoryListView;
	
	//----- Location 資訊 -----//
	private String latitude = "";
	private String longitude = "";
	
	//----- Cloud 資料 -----//
	List<StoreInfo2> serverStores;
	
	private ArrayList<CategoryFilter> categories;
	/**
	 * Category 0 means no filter. It is also the category sent to the server and the one marked
	 * selected when categories load.
	 */
	private int defaultCategory = 0;
	/**
	 * Set to false only when loadCategories returns a list. It decides which store query runs and
	 * whether the drawer is usable.
	 */
	private boolean noCategories = true;			//<==本地端資料庫中是否沒有類別
	
	/**
	 * Rebuilds shownCards for the chosen category and refreshes the pager. When a non-zero
	 * category has no cards, it falls back to the default category, which is 0 and so cannot
	 * recurse further. It then drops that category and rebuilds the drawer. Example: picking
	 * category 5 with no cards shows all cards, removes the entry whose id is 5, and leaves the
	 * drawer with its first row highlighted.
	 */
	private void filterCards(int categoryId) {
		shownCards.clear();
		if(categoryId == 0) {
			for(StoreInfo2 card : allCards) {
				shownCards.add(card);
			}
		} else {
			for(StoreInfo2 card : allCards) {
				if(card.storeCategory == categoryId) {
					shownCards.add(card);
				}
			}
			if(shownCards.size() == 0) {
				filterCards(defaultCategory);
				//----- 從類別表中傾除不存在的類別 -----//
				int c = 0;
				int i = 0;
				for(CategoryFilter category : categories) {
					if(category.categoryId == categoryId) {
						i = c;
					}
					c++;
				}
				categories.remove(i);
				setupDrawer();
				// Returning here skips a second pager rebuild, since the fallback call above
				// already did it.
				return;
			}
		}
		setupPager();
		// onItemClick changed the rows' highlight flags, so the list is told to redraw.
		categoryAdapter.notifyDataSetChanged();
		drawerLayout.closeDrawer(Gravity.RIGHT);
	}
	
	/**
	 * Creates a fresh adapter over shownCards on every call, so the pages reflect the current
	 * list. With no cards, the add button is hidden and a non-cancelable dialog offers only OK,
	 * which finishes the screen.
	 */
	private void setupPager() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.Button_AddCard).setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.ViewPager);
        pagerAdapter = new CardPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        
        pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        pageIndicator.setViewPager(viewPager);
        
        // Checked on the cards, not the pager's children, which are not laid out yet here.
        if(shownCards.size() == 0){
        	findViewById(R.id.Button_AddCard).setVisibility(View.INVISIBLE);
        }
        
        //----- 卡片已滿的對話框 -----//
		if(shownCards.size() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage(R.string.membership_add_full).setCancelable(false)
			.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// finish is overridden to open MembershipCardList first.
					finish();
					}
			});
	    	builder.show();
		}
        
	}
	
	/**
	 * Lists only the categories marked selected and highlights the first row. It expects at least
	 * one selected category, which loadData provides by marking the default one.
	 */
	private void setupDrawer() {
		drawerLayout = (DrawerLayout)findViewById(R.id.drw_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		categoryListView = (ListView)findViewById(R.id.drawer_right);
		
		findViewById(R.id.Button_Open).setOnClickListener(this);
		findViewById(R.id.Button_Close).setOnClickListener(this);
		
		categoryData.clear();
		for(CategoryFilter category : categories) {
			if(category.selected) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("CategoryName", category.categoryName);
				map.put("CategoryItem", 0);
				map.put("CategoryId", category.categoryId);
				categoryData.add(map);
			}
		}
		categoryData.get(0).put("CategoryItem", 1);
		// The row layout is picked by theme prefix; for example, s00 gives
		// s00_membership_card_store_name_list_category.
		String item = themePrefix + "_membership_card_store_name_list_category";									
		int itemId = getResources().getIdentifier(item, "layout", getPackageName());
		categoryAdapter = new SimpleAdapter(this, categoryData, itemId, new String[] {
			"CategoryName", "CategoryItem"}, new int[] { R.id.TextView_Category,
				R.id.View_Category});
		// Only ViewGroup targets get the 0/1 flag painted as a background. Returning false for
		// other views leaves SimpleAdapter to bind the category name as text.
		categoryAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			@Override
			public boolean setViewValue(View view, Object data, String name) {
				boolean result = true;
				
				if (view instanceof ViewGroup) {
					if (data instanceof Integer) {
						if(((Integer) data).intValue() == 1)
							view.setBackgroundResource(getResources().getIdentifier(
									"list_chose", "drawable", getPackageName()));
						else
							view.setBackgroundResource(getResources().getIdentifier(
									"z_list_item_check", "drawable", getPackageName()));
					}
				} else {
					result = false;
				}
				
				return result;
			}
		});
		categoryListView.setTextFilterEnabled(true);
		categoryListView.setAdapter(categoryAdapter);
		categoryListView.setOnItemClickListener(this);
	}
	
	/**
	 * Reads type "2" stores from the local store database. It keeps those with a cfg_json value,
	 * valid JSON and no store_id already in the membership database, then hands off to matchCards.
	 * Without categories the basic query is used and no category column is read.
	 */
	private void loadCards() {
		String dbName = AppConfig.getStoreNameDbVersion(this) + ".db";
		StoreDatabase storeDatabase = new StoreDatabase(this, dbName);
		storeDatabase.open();
		
		Cursor privateStoreCursor = null;
		if(noCategories) {
			privateStoreCursor = storeDatabase.queryStoresByTypeBasic("2");
		} else {
			privateStoreCursor = storeDatabase.queryStoresByType("2");
		}
		if(privateStoreCursor.moveToFirst()) {
			do {
				String configString = privateStoreCursor.getString(privateStoreCursor.getColumnIndex("cfg_json"));
				if(configString != null) {
					try {
						JSONObject configJson = new JSONObject(configString);
						StoreInfo2 card = new StoreInfo2();
						
						//----- 先確認 DB 與本地端是不是有重複 -----//
						Boolean notAdded = true;
						// The membership database is opened and scanned once per store row. Column
						// 1 of each row is compared with this store's store_id.
						MembershipCardDatabase memberDb = new MembershipCardDatabase(this);
						memberDb.open();
						Cursor checkCursor = memberDb.queryAll();
						if(checkCursor.getCount()!=0){
							checkCursor.moveToFirst();
							for(int i=0 ; i<checkCursor.getCount() ; i++){
								if(privateStoreCursor.getString(privateStoreCursor.getColumnIndex("store_id")).equals(checkCursor.getString(1))){
									Log.d("zeroCard","重複"+card.storeName);
									notAdded = false;
								}
								checkCursor.moveToNext();
							}
						}
						checkCursor.close();
						memberDb.close();
						if(notAdded) {
							card.storeId = privateStoreCursor.getString(privateStoreCursor.getColumnIndex("store_id"));
							card.storeName = privateStoreCursor.getString(privateStoreCursor.getColumnIndex("store_name"));
							card.storeType = privateStoreCursor.getString(privateStoreCursor.getColumnIndex("store_type"));
							card.askJoin = privateStoreCursor.getString(privateStoreCursor.getColumnIndex("ask_join"));
							card.joinType = privateStoreCursor.getString(privateStoreCursor.getColumnIndex("join_type"));
							card.cardString = privateStoreCursor.getString(privateStoreCursor.getColumnIndex("card_str"));
							// A missing vip_html key yields an empty string rather than an
							// exception.
							card.vipHtml = configJson.optString("vip_html", ""); 
							if(!noCategories) {
								int category = privateStoreCursor.getInt(privateStoreCursor.getColumnIndex("category"));
								// The category value is used directly as an index into categories,
								// so it relies on the list's positions matching category ids.
								categories.get(category).selected = true;
								card.storeCategory = category;
							}
							
							// serverStores is null-checked here, and the distance comes from the
							// last server entry with the same storeId.
							if(serverStores != null) {
								for(StoreInfo2 store : serverStores) {
									if(card.storeId.equals(store.storeId)) {
										card.distance = store.distance;
									}
								}
							}
							shownCards.add(card);
						}
					} catch (JSONException ex) {
						// A row whose cfg_json fails to parse is logged and skipped.
						ex.printStackTrace();
					}
				}
			} while(privateStoreCursor.moveToNext());
		}
		privateStoreCursor.close();
		storeDatabase.close();
		matchCards();
	}
	
	/**
	 * Copies into allCards only the cards whose storeId the server returned. A card appears once
	 * per matching server entry. A null serverStores throws here. The pages then show allCards, as
	 * the default category does.
	 */
	private void matchCards() {
		for(StoreInfo2 serverStore : serverStores) {
			for(StoreInfo2 card : shownCards) {
				if(serverStore.storeId.equals(card.storeId) ) {
					allCards.add(card);
					// Marks the card's category so that setupDrawer lists it.
					if(!noCategories) {
						categories.get(card.storeCategory).selected = true;
					}
				}
			}
		}			
		// shownCards held the local candidates; it is now replaced by the matched set.
		shownCards.clear();
		shownCards.addAll(allCards);
	}
	
	/**
	 * Shows a progress dialog and loads categories, where null means none. It then fetches the
	 * server list off the main thread. The Handler is created here on the main thread, so the
	 * posted block that builds cards, pager and drawer runs there.
	 */
	private void loadData() {
		loadingDialog = ProgressDialog.show(this, "", "卡片資料讀取中。");
		categories = StoreDatabase.loadCategories(this);
		if(categories != null){
			categories.get(defaultCategory).selected = true;
			noCategories = false;
		}
				
		//----- 讀取店家的線上資料 -----//
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// latitude and longitude start empty and change only in onLocation, so the request
				// carries whatever they hold when this thread runs.
				String member = DialogHelper.getDeviceId(MembershipCardSpecialDes.this);
				String category = String.valueOf(defaultCategory);
				serverStores = ZeroCardApi.getSpecialShops(
						member, latitude, longitude, category);
						
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A screen destroyed meanwhile (rotated or closed) builds no pages.
						if(getSupportFragmentManager().isDestroyed()) return;
						loadCards();
						setupPager();
						// Without categories, the drawer is locked shut and its open button is
						// hidden.
						if(noCategories) {
							drawerLayout = (DrawerLayout)findViewById(R.id.drw_layout);
							drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
							findViewById(R.id.Button_Open).setVisibility(View.INVISIBLE);
						} else {
							setupDrawer();
						}
						loadingDialog.dismiss();
					}
				});
			}
		}).start();
	}
	
	/**
	 * A null location is ignored, and the previous strings are kept.
	 */
	@Override
	public void onLocation(GeoPoint2 coordinates) {
		if(coordinates != null) {
			latitude = String.valueOf(coordinates.getLatitude());
			longitude = String.valueOf(coordinates.getLongitude());
		}
		
	}
	
	/**
	 * Every finish, including the back button and the empty-pager dialog, first opens the card
	 * list screen.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent(this, MembershipCardList.class);
		startActivity(intent);
		super.finish();
	}
	
	/**
	 * Holds the page current when the add button was pressed, and selectedCategoryId the drawer's
	 * category. onActivityResult uses both to remove the joined card and refilter.
	 * selectedCategoryId stays 0 until a drawer row is chosen.
	 */
	private int selectedPosition;
	private int selectedCategoryId;
	
	/**
	 * Request 9 comes from the add button. On success, the joined card is removed from allCards by
	 * storeId and the pager is refiltered. Example: allCards holds A, B and C, the filter shows B
	 * and C, and page 1 was chosen. C matches at index 2 and is removed, so the refilter shows B
	 * alone.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 9:
			if(resultCode == RESULT_OK) {
				Log.d("mList.size-Before", allCards.size()+"");
				if(allCards.size()>0){
					//----- 從本機資料庫中移除新增好的店家資料 -----//
					int c = 0;
					int p = 0;
					for(StoreInfo2 card : allCards) {
						if(card.storeId.equals(shownCards.get(selectedPosition).storeId)) {
							p = c;
						}
						c++;
					}
					allCards.remove(p);
						
					//----- 重新過濾卡片資料 -----//
					filterCards(selectedCategoryId);
				}
			}
			break;
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		// joinType 1 or 2 opens MembershipCardAddByBD, and any other value opens
		// MembershipCardAddList. Both receive the card in the extras and report back to
		// onActivityResult under request 9.
		case R.id.Button_AddCard:
			Log.d("ZeroCard","p:"+viewPager.getCurrentItem());
			selectedPosition = viewPager.getCurrentItem();
			StoreInfo2 card = shownCards.get(selectedPosition);
			if(card.joinType.equals("1") || card.joinType.equals("2")) {
				Intent intent = new Intent(this, MembershipCardAddByBD.class);
				Bundle bundle = new Bundle();
				card.writeToBundle(bundle);
				intent.putExtras(bundle);
				startActivityForResult(intent, 9);
			} else {				
				Intent intent = new Intent(this, MembershipCardAddList.class);
				Bundle bundle = new Bundle();
				card.writeToBundle(bundle);
				intent.putExtras(bundle);
				startActivityForResult(intent, 9);
			}
			break;
		case R.id.Button_Open:
			if(drawerLayout.isDrawerOpen(Gravity.RIGHT)){
				drawerLayout.closeDrawer(Gravity.RIGHT);
			} else {
				drawerLayout.openDrawer(Gravity.RIGHT);
			}
			break;
			
		case R.id.Button_Close:
			drawerLayout.closeDrawer(Gravity.RIGHT);
			break;
			
		case R.id.ImageButton_Back:
			finish();
			break;
		}
	}
	
	/**
	 * The layout is picked by theme prefix. The location request is made before loadData, so an
	 * early reply can fill latitude and longitude before the worker thread reads them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		themePrefix = AppConfig.getLayoutStyle(this);
		String layout = themePrefix + "_membership_card_special_des";
		int layoutId = getResources().getIdentifier(layout, "layout", getPackageName());
		setContentView(layoutId);
		LocationTracker.getInstance(this).requestLocation(this);
		loadData();

	}
	
	/**
	 * Dismisses a progress dialog that is still showing, so its window does not outlive the
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Highlights only the tapped row and records its category id. filterCards then rebuilds the
	 * pager and notifies the adapter.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		for(int i=0; i<categoryData.size(); i++) {
			HashMap<String, Object> map = categoryData.get(i);
			if(i == position) {
				map.put("CategoryItem", 1);
				selectedCategoryId = Integer.valueOf(map.get("CategoryId").toString());
				Log.d("CategoryId", selectedCategoryId+"");
			} else {
				map.put("CategoryItem", 0);
			}
		}
		filterCards(selectedCategoryId);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Screen tracking starts here and ends in onStop, once for each period the screen is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this,getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this,getClass().getName());
	}
}
