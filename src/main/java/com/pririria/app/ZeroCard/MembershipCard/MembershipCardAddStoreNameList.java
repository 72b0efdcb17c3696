/*
 * Shows the partner-store picker used when adding a membership card, with a search box and, when
 * store categories exist, a right-hand drawer for choosing a category. onCreate picks a themed
 * layout, and initViews loads the categories and then calls loadStores, which reads each store row
 * (readStore) and builds its list row (addStore). Later, setupDrawer lists only the categories
 * that loadStores marked as having stores. Choosing a category runs filterByCategory, which
 * rebuilds the shown rows from the full row list, and the search text is then applied again.
 * Tapping a store opens an add screen with request code 101, and a successful result closes this
 * screen and opens MembershipCardList.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.StoreListAdapter;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.database.StoreDatabase;
import com.pririria.app.ZeroCard.model.CategoryFilter;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 特約商家名單(會員卡中)
 */
public class MembershipCardAddStoreNameList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private ListView lv_stores;
	private StoreListAdapter mAdapter;
	private DrawerLayout drw_layout;
	private ListView drawer_right;
	private SimpleAdapter mSimpleAdapterCard;
	private EditText et_search;
	//listItem物件的KEY
	private String[] items = { "storeName", "listChoose", "special", "storePicture" }; // 對映到item元件上的Map鍵值字串陣列  
	private int[] itemsID = new int[] { R.id.TextView_StoreName, R.id.RelativeLayout_Select, R.id.ImageView_Special, R.id.ImageView_StoreIcon };
	/**
	 * Rows the list adapter shows. loadStores and addStore fill it, and filterByCategory clears
	 * and refills it from allStoreItems.
	 */
	private List<HashMap<String, Object>> storeItems = new ArrayList<HashMap<String, Object>>();//Item物件集合
	/**
	 * Replaced in onCreate by AppConfig.getLayoutStyle and used as the prefix of every layout name
	 * looked up by getIdentifier.
	 */
	private String mPrefix = "s00";//佈景主題
    
    /**
     * Index of the category entry marked selected before the stores load, so that entry is always
     * listed in the drawer and is its first row.
     */
    private int lv_index=0;
    
    /**
     * addStore appends to stores and allStoreItems in the same order, so stores.get(i) describes
     * allStoreItems.get(i). filterByCategory depends on this pairing.
     */
    private List<StoreInfo2> stores = new ArrayList<StoreInfo2>();
    private List<HashMap<String, Object>> allStoreItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Drawer rows with keys CategoryName, CategoryItem (1 for the highlighted row, 0 otherwise)
     * and CategoryId.
     */
    private ArrayList<HashMap<String, Object>> categoryItems =new ArrayList<HashMap<String, Object>>();
    private ArrayList<CategoryFilter> categoryFilters;
    /**
     * Stays true unless StoreDatabase.loadCategories returns a non-null list. It selects the query
     * in loadStores, whether readStore reads the category column, and whether the drawer is
     * usable.
     */
    private boolean noCategories = true;
    
    /**
     * Every close goes through here, both the back button and a successful add, so the user always
     * lands on MembershipCardList.
     */
    public void finish()
    {
		Intent mIntent = new Intent(this, MembershipCardList.class);
		startActivity(mIntent);
    	
    	super.finish();
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode) 
		{
			// Code 101 is used for all three add screens started here. RESULT_OK means a card was
			// added, so this picker closes.
			case 101:
				if( resultCode == RESULT_OK )
					this.finish();
			  	break;
		  	default:
		  		break;
		}
	}
	
	@Override
	public void onClick( View mView )
	{
		switch( mView.getId() )
		{
			case R.id.ImageButton_Back:
				this.finish();
				break;
			case R.id.RelativeLayout_CoustomStore:
				{
				//自己輸入商家名稱
				Intent mIntent = new Intent( this, MembershipCardAddStore.class );
				startActivityForResult( mIntent, 101 );
				}
				break;
			// This listener is registered only in setupDrawer, so the toggle is reachable only
			// when categories were loaded.
			case R.id.Button_Open:
				if (drw_layout.isDrawerOpen(Gravity.RIGHT))
					drw_layout.closeDrawer(Gravity.RIGHT);
				else
					drw_layout.openDrawer(Gravity.RIGHT);
				break;
			case R.id.Button_Close:
				drw_layout.closeDrawer(Gravity.RIGHT);
				break;
		}
	}//End

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
      // With prefix "s00" the layout looked up is "s00_membership_card_store_name_list".
      mPrefix = AppConfig.getLayoutStyle(this);
      String layoutName = mPrefix + "_membership_card_store_name_list";
      int layId = getResources().getIdentifier(layoutName, "layout", getPackageName());
      setContentView(layId);
      initViews();
      
  }//End
  
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		drw_layout.closeDrawer(Gravity.RIGHT);
		int category = 0;
		
		// Marks only the tapped row with CategoryItem 1 and the others with 0, and reads that
		// row's CategoryId. The ViewBinder set in setupDrawer turns the flag into the row
		// background.
		for(int i=0; i<categoryItems.size() ; i++)
		{
			HashMap<String,Object> item = categoryItems.get(i);
			if( i == position )
			{
				item.put("CategoryItem", 1);
				category = Integer.valueOf(item.get("CategoryId").toString());
			}
			else
				item.put("CategoryItem", 0);

		}
		mSimpleAdapterCard.notifyDataSetChanged();
		
		Log.d("position-index", "-"+position+"-"+category );

		filterByCategory(category);

		String layoutName = mPrefix + "_membership_card_store_listitem";
		int rowId = getResources().getIdentifier(layoutName, "layout", getPackageName());
	  	// A new adapter is built over the refilled storeItems, and the current search text is
	  	// filtered again so the search keeps narrowing the chosen category.
	  	mAdapter = new StoreListAdapter(this, storeItems, rowId, items, itemsID);
	    lv_stores.setAdapter(mAdapter);
	    String fullString = et_search.getText().toString();
	    mAdapter.getFilter().filter(fullString);
	    mAdapter.notifyDataSetChanged();
	}
  
	/**
	 * The category column is read only when categories were loaded (noCategories is false then);
	 * otherwise storeCategory keeps its default.
	 */
	private StoreInfo2 readStore(Cursor cursor) {
		StoreInfo2 store = new StoreInfo2();
		
		// Columns are looked up by name, so each column read here must exist in the cursor given
		// by loadStores.
		store.storeId = cursor.getString(cursor.getColumnIndex("store_id"));
		store.storeName = cursor.getString(cursor.getColumnIndex("store_name"));
		store.storeType = cursor.getString(cursor.getColumnIndex("store_type"));
		store.askJoin = cursor.getString(cursor.getColumnIndex("ask_join"));
		store.joinType = cursor.getString(cursor.getColumnIndex("join_type"));
		store.cardString = cursor.getString(cursor.getColumnIndex("card_str"));
		store.storePicture = cursor.getString(cursor.getColumnIndex("store_picture"));
		
		if (!noCategories)
			store.storeCategory = cursor.getInt(cursor.getColumnIndex("category"));
		
		return store;
	}
	
	private void filterByCategory(int category) {
		// Category 0 copies every row. Otherwise the method walks stores with a running index i
		// and takes allStoreItems.get(i) for each match. For example, with store categories [3, 5,
		// 3] and category 3, rows 0 and 2 are shown.
		storeItems.clear();
		
		// DEBUG
		for (StoreInfo2 s : stores) {
			Log.d("店名", s.storeName);
			Log.d("category", s.storeCategory + "");
		}
		
		if (category == 0) {
			for (int i=0; i<allStoreItems.size(); i++) {
				storeItems.add(allStoreItems.get(i));
			}	
		} else {
			int i = 0;
			for (StoreInfo2 store : stores) {
				if (store.storeCategory == category) {
					storeItems.add(allStoreItems.get(i));
				}
				i++;
			}
			et_search.append("");
		}
	}
	
	private void addStore(final StoreInfo2 store) {
		HashMap<String, Object> it = new HashMap<String, Object>();
		it.put("storeName", store.storeName);		
		// storeType "2" sets the special marker's value and also selects the add flow in the click
		// listener below.
		if (store.storeType.equals("2")) {
		    it.put("special", "View.VISIBLE");
		} else {
		    it.put("special", "View.INVISIBLE");
		}
		
		// A non-empty picture string is decoded from Base64 into a bitmap. An empty one stores the
		// bundled card_mycard drawable id instead.
		if(!store.storePicture.equals(""))
		{
			it.put("storePicture", DialogHelper.decodeBase64Bitmap(store.storePicture));
		}
		else
		{
			it.put("storePicture", R.drawable.card_mycard);
		}
		
		// The row holds its click listener as a value, which the adapter attaches to
		// RelativeLayout_Select through the items and itemsID pairing.
		it.put("listChoose", new View.OnClickListener() {	
			public void onClick(View v) {
			   	// For type "2" stores, the saved membership cards are checked first, comparing
			   	// column 1 of each row with this store's id. On a match, the cursor and database
			   	// are closed before the alert, and the method returns without opening the add
			   	// screen.
			   	if (store.storeType.equals("2"))
			   	{
			   		MembershipCardDatabase myCardDB = new MembershipCardDatabase(MembershipCardAddStoreNameList.this);
			   		myCardDB.open();
			   		Cursor c = myCardDB.queryAll();
			   		// With no saved cards the loop is skipped, and the database is still closed
			   		// below before MembershipCardAddByBD is started.
			   		if (c.getCount() != 0) {
			   			c.moveToFirst();
			   			for (int i=0; i<c.getCount(); ++i) {
			   				if (store.storeId.equals(c.getString(1))) {
			   					c.close();
			   					myCardDB.close();
			   					
			   					String alertMsg = "您已有「" + store.storeName + "」特約商店囉！\n\n" +
			   							"「" + store.storeName + "」感謝您的支持。\n";
			   					new AlertDialog.Builder(MembershipCardAddStoreNameList.this)
			        				   .setMessage(alertMsg)
			        				   .setNegativeButton("確定", null)
			        				   .show();
			   					return;
			   				} else {
			   					c.moveToNext();
			   				}
			   			}
			   			c.close();
			   		}
			   		myCardDB.close();
			   		
			    	Intent mIntent = new Intent(MembershipCardAddStoreNameList.this, MembershipCardAddByBD.class);
			    	Bundle mBundle = new Bundle();
			    	store.writeToBundle(mBundle);
			    	mIntent.putExtras(mBundle);
			    	startActivityForResult(mIntent, 101);
			   	} 
			   	else 
			   	{
			       	// Other store types go to MembershipCardAddList. Both flows pass the store
			       	// through writeToBundle and use code 101, which onActivityResult handles.
			       	Intent mIntent = new Intent(MembershipCardAddStoreNameList.this, MembershipCardAddList.class);
			       	Bundle mBundle = new Bundle();
			       	store.writeToBundle(mBundle);
		        	mIntent.putExtras(mBundle);
			    	startActivityForResult(mIntent, 101);
			   	}
			}//End public void onClick(View v)

		});//End it.put("listChoose", new View.OnClickListener()
			// All three lists grow together, which keeps the positions in stores and allStoreItems
			// in step.
			storeItems.add(it);
			stores.add(store);
			allStoreItems.add(it);
	}//End private void addStore(final StoreInfo2 store)
	
	/**
	 * noCategory is true when no categories were loaded. Only stores whose picture is present
	 * locally are listed. A null cursor shows a database error, closes storeDB and returns.
	 */
	private void loadStores(boolean noCategory, int category) {
		// The database file name is the version string from AppConfig plus ".db".
		String dbName = AppConfig.getStoreNameDbVersion(this) + ".db";
		StoreDatabase storeDB = new StoreDatabase(this, dbName);
		storeDB.open();
		
		Cursor c;
		if (noCategory) {
			c = storeDB.queryStoresWithPictures();
	    	if (c == null) {
	    		Toast.makeText(this, this.getString(R.string.database_break),Toast.LENGTH_SHORT).show();
	    		storeDB.close();
	    		return;
	    	}
	    	storeItems.clear();
			
			while (c.moveToNext()) {
				StoreInfo2 store = readStore(c);
				// Rows whose id fails isCardPrefix are added to no list, so the paired lists stay
				// aligned.
				if (DialogHelper.isCardPrefix(store.storeId)) {
					addStore(store);
				}
			}
		} else {
			c = storeDB.queryStoresWithCategory();
	    	if (c == null) {
	    		Toast.makeText(this, this.getString(R.string.database_break),Toast.LENGTH_SHORT).show();
	    		storeDB.close();
	    		return;
	    	}
			storeItems.clear();
			
			while (c.moveToNext()) {
				// categoryId is used directly as an index into categoryFilters. Every category
				// that has at least one store row is marked selected, before the category and
				// prefix checks, and setupDrawer later lists only the marked ones.
				int categoryId = c.getInt(c.getColumnIndex("category"));
				categoryFilters.get(categoryId).selected = true;
				
				// initViews passes category 0, so every row passes this test on the first load.
				if (categoryId == category || category == 0) {
					StoreInfo2 store = readStore(c);
					if (DialogHelper.isCardPrefix(store.storeId)) {
						addStore(store);
					}
				}
			}	
		}
		
		// Reached only when a cursor was obtained. The null cases above close the database and
		// return earlier.
		c.close();
		storeDB.close();
	}
	
  private void initViews()
  {
	//資訊清單改更新
    if (mAdapter != null)
        mAdapter.notifyDataSetChanged();
	
	// 1. Register listeners
	findViewById(R.id.ImageButton_Back).setOnClickListener(this); 
	findViewById(R.id.RelativeLayout_CoustomStore).setOnClickListener(this);
	lv_stores = (ListView)findViewById(R.id.ListView_StoreName);
	et_search = (EditText)findViewById(R.id.EditText_Search);
	
	// 2. Fill data
	//取用有圖片的特約商家資訊
	categoryFilters = StoreDatabase.loadCategories(this);
	
	if(categoryFilters != null)
	{
		// Index 0 is marked selected before loading, so the drawer list is never empty when
		// setupDrawer runs.
		categoryFilters.get(lv_index).selected = true;
		noCategories = false;
    
    }
	
	// This must run before setupDrawer, because loadStores sets the selected flags that
	// setupDrawer reads.
	loadStores(noCategories, 0);
	
	String layoutName = mPrefix + "_membership_card_store_listitem";
	int rowId = getResources().getIdentifier(layoutName, "layout", getPackageName());
  	mAdapter = new StoreListAdapter(this, storeItems, rowId, items, itemsID);
    lv_stores.setAdapter(mAdapter);
    
    //篩選條件
    et_search.setSingleLine();
    // Each text change re-runs the adapter's filter over the current storeItems.
    et_search.addTextChangedListener(new TextWatcher() {
    	@Override
    	public void afterTextChanged(Editable s) {
        }

    	@Override
    	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {
			mAdapter.getFilter().filter(s);
			mAdapter.notifyDataSetChanged();
    	}//End public void onTextChanged(CharSequence s, int start, int before, int count)
    });//End et_search.addTextChangedListener(new TextWatcher()
    
	// Without categories the drawer is locked closed and the open button is hidden. The Open and
	// Close buttons and the drawer list get no listeners in this case.
	if(noCategories == true)
	{
	  drw_layout = (DrawerLayout) findViewById(R.id.drw_layout);
	  drw_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	  findViewById(R.id.Button_Open).setVisibility(View.INVISIBLE);
	}
	else
	{
	  setupDrawer();
	}
  }//End private void initViews()
  
    public void setupDrawer() 
    {
        drw_layout = (DrawerLayout) findViewById(R.id.drw_layout);
        drw_layout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        drawer_right = (ListView) findViewById(R.id.drawer_right);
        findViewById(R.id.Button_Open).setOnClickListener(this); 
        findViewById(R.id.Button_Close).setOnClickListener(this);
	
		// Adds one row per selected category, in list order. Row 0 is then highlighted as the
		// initial choice.
		for(int i=0; i < categoryFilters.size(); i++)
		{
			if(categoryFilters.get(i).selected == true)
			{			
		      HashMap<String,Object> row = new HashMap<String,Object>();  
		      row.put("CategoryName",categoryFilters.get(i).categoryName);
		      row.put("CategoryItem",0);
		      row.put("CategoryId",categoryFilters.get(i).categoryId);
		      categoryItems.add(row);        
			}
		}
        
		categoryItems.get(0).put("CategoryItem",1);
		String mListItem = mPrefix + "_membership_card_store_name_list_category";
       int listid = getResources().getIdentifier(mListItem, "layout", getPackageName());
       mSimpleAdapterCard = new SimpleAdapter(this, categoryItems, listid, new String[] {"CategoryName","CategoryItem"}, new int[]{R.id.TextView_Category, R.id.View_Category});//簡單配適器
       mSimpleAdapterCard.setViewBinder(new SimpleAdapter.ViewBinder() {
           // For ViewGroup targets (View_Category), the value 1 gives the "list_chose" background
           // and other integers give "z_list_item_check". Returning true stops SimpleAdapter's
           // default binding. Other views return false, so SimpleAdapter sets the category name
           // text itself.
           public boolean setViewValue(View view, Object data, String textRepresentation) {
               boolean bind = false;
               if (view instanceof ViewGroup) 
               {
                   if (data instanceof Integer) 
                   {
	                   if ((Integer)data == 1)
	                   {
	                       view.setBackgroundResource(getResources().getIdentifier("list_chose", "drawable",getPackageName()));
	                   }else{
	                       view.setBackgroundResource(getResources().getIdentifier("z_list_item_check", "drawable",getPackageName()));
	                   }
                   }
                   bind = true;
               }
               return bind;
           }
       });//End mSimpleAdapterCard.setViewBinder(new SimpleAdapter.ViewBinder()
        drawer_right.setTextFilterEnabled(true);
        drawer_right.setAdapter(mSimpleAdapterCard);
        // Row taps go to onItemClick, which changes the highlight and filters the store list.
        drawer_right.setOnItemClickListener(this);
        mSimpleAdapterCard.notifyDataSetChanged();
    
    }//End public void setupDrawer() 
  
  @Override
  public void onStart() 
  {
      super.onStart();
      // Screen entry is reported on start and exit on stop, so the two calls bracket the time the
      // screen is visible.
      AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
  }

  @Override
  public void onStop() 
  {
      super.onStop();
      AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
  }
}//End public class MembershipCardAddStoreNameList extends Activity implements OnClickListener, OnItemClickListener
