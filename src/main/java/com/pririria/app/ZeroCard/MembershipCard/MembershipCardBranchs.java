/*
 * Shows a list of a store's branches near the user. onCreate reads the store and the user's
 * coordinates from the Intent extras, then binds the views. loadBranches then fetches one page
 * from ZeroCardApi.getSmartPoi on a worker thread, turning each branch into a row map. The adapter
 * is built or an empty-result alert is shown through a Handler post to the main thread. A tap on a
 * row opens MembershipCardBranchInfo for that branch, and the map button opens
 * MembershipCardBranchsMap with the same store and coordinates.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.model.ShopInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MembershipCardBranchs extends Activity implements View.OnClickListener{

	/**
	 * Set in onCreate from AppConfig.getLayoutStyle. Layouts are found by name, so a prefix P
	 * selects "P_membership_card_branchs" and "P_membership_card_branchs_listitem".
	 */
	private String resourcePrefix;
	
	// Store info, views, adapter and branch data
	private StoreInfo2 storeInfo = new StoreInfo2();
	private TextView storeNameView;
	private ListView listView;
	private CardListAdapter adapter;
	/**
	 * Written on the worker thread by fetchBranches. It stays null when the API returns null.
	 */
	List<ShopInfo> branches = null;
	/**
	 * Both stay 0.0 until readIntentExtras runs. They are sent to the API and forwarded to the
	 * detail and map screens.
	 */
	private Double myLocationLat = 0.0;
	private Double myLocationLon = 0.0;
	/**
	 * Nothing here changes pageIndex, so each load asks for page 0 with a page size of 10.
	 */
	private int pageSize = 10;
	private int pageIndex = 0;
	 /**
	  * Parallel to listViewIds: the key at index i binds to the view id at index i. So
	  * "listIconTouch" pairs the row's RelativeLayout with the OnClickListener stored under that
	  * key, and both arrays must change together.
	  */
	 private String[] listKeys = new String[]
			            { "address", "distance",  "name","listIconTouch"};
	 private int[] listViewIds = new int[]
			            { R.id.TextView_Address, R.id.TextView_Distance, R.id.TextView_Name, R.id.RelativeLayout_MembershipPhoneList};
	
	/**
	 * Filled on the worker thread by addBranchItem. It is read by the adapter only after the
	 * Handler post.
	 */
	private List<HashMap<String, Object>> branchItems = new ArrayList<HashMap<String, Object>>();
	private ProgressDialog progressDialog;
	private Handler handler = new Handler();
	/**
	 * Set by the progress dialog's cancel listener. The worker checks it after the fetch and then
	 * posts nothing, so the list stays empty.
	 */
	private boolean cancelled = false;
	
	// Read intent extras from the calling Intent
	private void readIntentExtras() {
		Bundle bundle = this.getIntent().getExtras();
		storeInfo.readFromBundle(bundle);
		myLocationLat = bundle.getDouble("myLocationLat");
		myLocationLon = bundle.getDouble("myLocationLon");
	}

	
	// Add a branch list item
	private void addBranchItem(final ShopInfo shop) {
		// The distance is formatted with DialogHelper.formatAmount before it goes into the row.
		// The keys below match listKeys.
		String distance = DialogHelper.formatAmount(shop.distance);
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("address", shop.address);
		item.put("distance", distance);
		item.put("name", shop.shopBranchName);
		
		// The listener captures this row's shop. It passes the shop's own fields plus the user's
		// coordinates and the store picture and ID, which the detail screen needs beyond the
		// branch.
		item.put("listIconTouch", new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MembershipCardBranchs.this, MembershipCardBranchInfo.class);
				Bundle bundle = new Bundle();
				shop.writeToBundle(bundle);
				bundle.putDouble("myLocationLat", myLocationLat);
				bundle.putDouble("myLocationLon", myLocationLon);
				bundle.putString("storePicture", storeInfo.storePicture);
				bundle.putString("storeID", storeInfo.storeId);
				intent.putExtras(bundle);
				startActivity(intent);
				
			}
		});
		
		branchItems.add(item);
	}
	
	// Bind views
	private void bindViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.Button_Map).setOnClickListener(this);
		
		storeNameView = (TextView) findViewById(R.id.TextView_StoreName);
		storeNameView.setText(storeInfo.storeName);
		
		listView = (ListView) findViewById(R.id.ListView_MembershipPhoneList);
	}
	
	// Load branches
	private void loadBranches() {
		progressDialog = ProgressDialog.show(
				this, "", getString(R.string.reading), false, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only raises the flag. The worker thread is not stopped, and its fetch
						// still completes.
						cancelled = true;
					}
		});
		new Thread() {
			public void run() {
				// Fetch branches
				fetchBranches();
				if (!cancelled) {
					// The list is shown only when at least one row was added. A null or empty
					// result both take the alert path.
					if (branches != null && branchItems.size() != 0) {
						// The Handler was created with the Activity on the main thread, so this
						// Runnable can touch views and dismiss the dialog.
						handler.post(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								
								// Build list view
								String itemLayout = resourcePrefix + "_membership_card_branchs_listitem";
								int itemLayoutId = getResources().getIdentifier(itemLayout, "layout", getPackageName());
								adapter = new CardListAdapter(
								MembershipCardBranchs.this, 
										branchItems, 
										itemLayoutId,	
										listKeys, 
										listViewIds);
								listView.setAdapter(adapter);
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								progressDialog.dismiss();
								
								// Show empty message dialog
								String message = MembershipCardBranchs.this.getString(R.string.no_branch);
								DialogHelper.showAlertDialog(MembershipCardBranchs.this, "", message,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}
								);
							}
						});
					}
				}
			}
		}.start();
	}
	
	// Fetch branches 
	private void fetchBranches() {		
		// The pid comes from AppConfig. The coordinates travel as strings, e.g. 35.5 becomes
		// "35.5".
		branches = ZeroCardApi.getSmartPoi(
				AppConfig.getPid(this),
				String.valueOf(myLocationLat),
				String.valueOf(myLocationLon),
				storeInfo.storeId,
				pageSize,
				pageIndex);
		if(branches!=null){
			for (ShopInfo shop : branches) {
				addBranchItem(shop);	
			}
		}	
	}
	
	// Click events
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		case R.id.Button_Map:
			Intent intent = new Intent(this, MembershipCardBranchsMap.class);
			Bundle bundle = new Bundle();
			storeInfo.writeToBundle(bundle);
			bundle.putDouble("myLocationLat", myLocationLat);
			bundle.putDouble("myLocationLon", myLocationLon);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get resource name prefix
		resourcePrefix = AppConfig.getLayoutStyle(this);
		
		// Load layout
		String layoutName = resourcePrefix + "_membership_card_branchs";
		int layout = getResources().getIdentifier(layoutName, "layout", getPackageName());
		// The content view must exist before bindViews calls findViewById. readIntentExtras must
		// also run before bindViews, which shows storeName, and before loadBranches, which sends
		// storeId and the coordinates.
		setContentView(layout);
		
		// Read intent extras
		readIntentExtras();
		
		// Bind views
		bindViews();
		
		// Load branches
		loadBranches();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Enter this page
		if(DialogHelper.isCardPrefix(storeInfo.storeId))
		{
			// Card-prefixed stores are labelled by storeId; all others by storeName.
			AnalyticsTracker
			.getInstance()
			.trackScreenWithLabel(this, getClass().getName(), storeInfo.storeId);		
		} else {
			AnalyticsTracker
			.getInstance()
			.trackScreenWithLabel(this, getClass().getName(), storeInfo.storeName);		
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		// Leave this page
		AnalyticsTracker
		.getInstance()
		.trackScreenExit(this, getClass().getName());
	}

}
