/*
 * Shows one store's coupons in two tabs: "my coupons", read from the local CouponDatabase, and
 * "all coupons", fetched from the server. Each load runs on a background thread and posts back
 * through the handler, which turns coupons into row maps in myCoupons or allCoupons. refreshTabs
 * then builds a new CardListAdapter over the current tab's list. Stale flags decide whether
 * switching tabs reloads the list or only redraws it. Opening an all-coupons row records it in
 * CardDatabase. Later fetches prune expired records there and mark the recorded coupons as
 * isReadNotGet, which hides their "new" marker.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.database.CardDatabase;
import com.pririria.app.ZeroCard.database.CouponDatabase;
import com.pririria.app.ZeroCard.model.CouponInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MembershipCardCoupon extends Activity implements
		CardListAdapter.ValueBinder, View.OnClickListener
{
	// class data field
	private String				themePrefix	= "s00";

	private StoreInfo2					storeInfo	= new StoreInfo2();

	private TextView					storeNameView;
	private Button						allCouponButton, myCouponButton;

	/**
	 * Parallel to viewIds: the key at index i is bound to the view id at index i, for example
	 * "image" to WebView_Picture.
	 */
	private String[]					mapKeys =
	{
			"text1", "text2", "listClick", "image", "new"
	};

	private int[]						viewIds =
	{
			R.id.TextView_Line1, R.id.TextView_Line2,
			R.id.RelativeLayout_TopView, R.id.WebView_Picture,
			R.id.ImageView_New
	};

	private ListView					listView;
	/**
	 * Filled with type 1 rows by loadAllCoupons; myCoupons is filled with type 2 rows by
	 * loadMyCoupons.
	 */
	private List<HashMap<String, Object>>	allCoupons	= new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>>	myCoupons	= new ArrayList<HashMap<String, Object>>();
	private CardListAdapter				adapter;

	private Handler						handler		= new Handler();
	private ProgressDialog				progressDialog;

	// tab index. 0 for all-coupon, 1 for my-coupon
	private int							tabIndex	= 1;

	/**
	 * Starts true so the first switch to the all-coupons tab fetches from the server. my-coupons
	 * starts fresh because onCreate loads it.
	 */
	private boolean 					allCouponsStale = true;
	private boolean						myCouponsStale = false;
	/**
	 * Set once a detail screen returns "refreshList" and never cleared; it makes Back return
	 * RESULT_OK.
	 */
	private boolean						couponsChanged = false;
	
	/**
	 * Index into allCoupons of the last opened all-coupons row, used when the detail screen
	 * returns "refreshNotGet".
	 */
	private int							clickedPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		themePrefix = AppConfig.getLayoutStyle(this);
		
		String resourceName;
		int resourceId;

		// get the themed layout resource ID
		resourceName = themePrefix + "_membership_card_coupon";
		resourceId = this.getResources().getIdentifier(resourceName, "layout",
				this.getPackageName());
		this.setContentView(resourceId);

		readIntentExtras();

		initViews();

		// Set before loading so the refreshTabs run after the load shows the my-coupons tab.
		tabIndex = 1;

		loadMyCoupons();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The screen is labelled by store id when it has the card prefix, otherwise by store name.
		if(DialogHelper.isCardPrefix(storeInfo.storeId) == true)
		{
			AnalyticsTracker.getInstance().trackScreenWithLabel(this, this.getClass().getName(), storeInfo.storeId);
		}
		else
		{
			AnalyticsTracker.getInstance().trackScreenWithLabel(this, this.getClass().getName(), storeInfo.storeName);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}

	private void readIntentExtras()
	{
		Bundle bundle = getIntent().getExtras();

		storeInfo.readFromBundle(bundle);
	}

	/**
	 * Builds one row map and appends it to the list chosen by type: 2 goes to myCoupons and 1 to
	 * allCoupons. Any other type builds a map that is added nowhere. position is used only by
	 * clicks on type 1 rows.
	 */
	private void addCouponItem(final CouponInfo coupon, final int type, final int position)
	{
		HashMap<String, Object> map;

		map = new HashMap<String, Object>();

		// Timestamps are in seconds and are multiplied by 1000 for formatDate; for example, a
		// startTs of 5 becomes 5000 ms.
		map.put("text1",
				"\u9818\u53d6\u671f\u9593 " + DialogHelper.formatDate(coupon.startTs * 1000) + " ~ "
						+ DialogHelper.formatDate(coupon.endTs * 1000));

		map.put("text2", coupon.listTitle);

		map.put("image", coupon.listPictureHtml);

		map.put("listClick", new View.OnClickListener(){
			@Override
			public void onClick(View view)
			{
				Intent intent;
				Bundle param;
				
				// Only all-coupon rows are recorded, by store id, coupon id and end time, which
				// loadAllCoupons later uses for pruning and the read mark.
				if(type == 1)
				{
					clickedPosition = position;
					
					CardDatabase cardDatabase;
					
					cardDatabase = new CardDatabase(MembershipCardCoupon.this);
					cardDatabase.open ();
					cardDatabase.insertCard (MembershipCardCoupon.this, storeInfo.storeId, coupon.couponId, coupon.endTs);
					cardDatabase.close ();
				}		
				
				// jump to coupon detail page
				intent = new Intent(MembershipCardCoupon.this,
						MembershipCardCouponDetail.class);

				param = new Bundle();
				
				coupon.writeToBundle(param);
				
				param.putString("storeName", storeInfo.storeName);
				// "from" passes the row type to the detail screen.
				param.putInt("from", type);
				
				intent.putExtras(param);

				// Request code 100 is the one handled in onActivityResult.
				startActivityForResult(intent, 100);				
			}
		});

		if (type == 2)
		{
			// hide the "new" icon
			map.put("new", "View.INVISIBLE");
			
			myCoupons.add(map);
		}
		else if (type == 1)
		{
			// An all-coupons row that is already recorded locally hides its "new" marker; all
			// others show it.
			if (coupon.isReadNotGet == true)
			{
				// hide the "new" icon
				map.put("new", "View.INVISIBLE");
			}
			else
			{
				map.put("new", "View.VISIBLE");
			}
			
			allCoupons.add(map);
		}
	}

	private void initViews()
	{
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);

		allCouponButton = (Button) findViewById(R.id.Button_AllCoupon);
		myCouponButton = (Button) findViewById(R.id.Button_MyCoupon);

		allCouponButton.setOnClickListener(this);
		myCouponButton.setOnClickListener(this);

		storeNameView = (TextView) findViewById(R.id.TextView_StoreName);
		storeNameView.setText(storeInfo.storeName);

		listView = (ListView) findViewById(R.id.ListView);
	}

	private void loadMyCoupons()
	{	
		// Cancelling hides the dialog but does not stop the load, whose posted runnable still
		// dismisses it.
		this.progressDialog = ProgressDialog.show(this, "", getString(R.string.reading),
				false, true, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
		});

		// new thread to load the saved coupons from the local database
		new Thread(){
			@Override
			public void run()
			{
				// The list is rebuilt from scratch on every load, so rows are never duplicated
				// across reloads. The rows are read here and put in the list on the main thread,
				// which the shown adapter reads.
				final List<CouponInfo> saved = new ArrayList<CouponInfo>();

				CouponDatabase db = new CouponDatabase(MembershipCardCoupon.this);
				db.open ();
				Cursor cursor = db.queryAll();
				
				// moveToFirst is false for an empty table, so saved stays empty and the empty
				// alert below is shown.
				if (cursor.moveToFirst())
					{
						do
						{
							CouponInfo couponInfo = new CouponInfo();

							couponInfo.rowId = cursor.getInt(cursor
									.getColumnIndex("_id"));
							couponInfo.couponId = cursor.getString(cursor
									.getColumnIndex("couponId"));
							couponInfo.couponSerial = cursor.getString(cursor
									.getColumnIndex("couponSerial"));
							couponInfo.couponHtml = cursor.getString(cursor
									.getColumnIndex("couponHtml"));
							couponInfo.startTs = cursor.getLong(cursor
									.getColumnIndex("startTs"));
							couponInfo.endTs = cursor.getLong(cursor
									.getColumnIndex("endTs"));
							couponInfo.usedText = cursor.getString(cursor
									.getColumnIndex("usedText"));
							couponInfo.couponState = cursor.getInt(cursor
									.getColumnIndex("couponState"));
							couponInfo.listPictureHtml = cursor.getString(cursor
									.getColumnIndex("listPictureHtml"));
							couponInfo.listTitle = cursor.getString(cursor
									.getColumnIndex("listTitle"));
							couponInfo.usedTs = cursor.getLong(cursor
									.getColumnIndex("usedTs"));

							saved.add(couponInfo);							
						}
						while (cursor.moveToNext());
					}				
				cursor.close();
				
				db.close ();
				
				handler.post(new Runnable(){
					@Override
					public void run()
					{
						progressDialog.dismiss();

						myCoupons.clear();
						for (CouponInfo couponInfo : saved)
						{
							// Position 0 is passed because type 2 rows never use it.
							addCouponItem(couponInfo, 2, 0);
						}
						refreshTabs();
						
						// With no saved coupons, the alert's listener switches to the all-coupons
						// tab, fetches it and clears its stale flag.
						if(myCoupons.size() == 0)
						{
							DialogHelper.showAlertDialog(MembershipCardCoupon.this, "", "\u60a8\u76ee\u524d\u6c92\u6709\u5df2\u9818\u53d6\u7684\u597d\u5eb7\u5238", new DialogInterface.OnClickListener(){
								
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// switch to all-coupons tab
									tabIndex = 0;
									refreshTabs();
									
									loadAllCoupons();
									allCouponsStale = false;
								}
							});
						}
					}
				});
			}
		}.start();
	}

	private void loadAllCoupons()
	{
		progressDialog = ProgressDialog.show(this, "", "\u7dda\u4e0a\u597d\u5eb7\u5238\u8b80\u53d6\u4e2d\uff0c\u8acb\u7a0d\u5019...",
				false, true, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
					}
		});

		new Thread(){
			@Override
			public void run()
			{
				List<CouponInfo>	coupons;

				// Fetches this store's coupons with the device id; null and empty results are
				// handled separately below.
				coupons = ZeroCardApi.getCouponList (DialogHelper.getDeviceId(MembershipCardCoupon.this), storeInfo.storeId, 10, 0);
				
				handler.post(new Runnable(){
					@Override
					public void run()
					{
						progressDialog.dismiss();

						// For both null and empty results allCoupons is left as it was, and
						// refreshTabs still runs.
						if (coupons == null)
						{
							DialogHelper.showAlertDialog(MembershipCardCoupon.this,  "", getString (R.string.no_data), null);
						}
						else if(coupons.size() == 0)
						{
							DialogHelper.showAlertDialog(MembershipCardCoupon.this,  "", getString (R.string.no_coupon), null);
						}
						else
						{
							allCoupons.clear();
							
							// delete expired card
							// mark read-but-not-get coupons
							String		couponIds = "";
							CardDatabase cardDatabase;
	
							// This database work runs inside the posted runnable, on the main
							// thread.
							cardDatabase = new CardDatabase(MembershipCardCoupon.this);
							cardDatabase.open ();
	
							Cursor cursor = cardDatabase.queryByCardId(storeInfo.storeId);
	
							if (cursor.moveToFirst())
							{
								do
								{
									// endTs is in seconds, so it is scaled to milliseconds before
									// comparing with now; for example, endTs 5 gives 5000 ms,
									// which is already past, so the record is deleted.
									if((cursor.getLong(cursor.getColumnIndex("endTs")) * 1000) < System.currentTimeMillis())
									{
										// this card is expired
										cardDatabase.deleteCard(cursor.getLong(cursor.getColumnIndex("_id")));
									}
									else
									{
										// Ids of unexpired rows are joined with a trailing comma,
										// e.g. "a1,b2,". They are later matched whole, comma to
										// comma.
										couponIds += cursor.getString(cursor.getColumnIndex("couopnId")) + ",";
									}
								}
								while (cursor.moveToNext());
							}
	
							cursor.close();
	
							cardDatabase.close ();

							for(int i = 0; i < coupons.size(); i++)
							{
								CouponInfo coupon = coupons.get(i);
								
								// Every fetched coupon gets state 1 before it is listed.
								coupon.couponState = 1;
								
								// A leading comma is added so the first id is also delimited:
								// "a1,b2," becomes ",a1,b2,". That contains ",b2," but not ",2,",
								// so partial ids never match.
								if(("," + couponIds).contains("," + coupon.couponId + ",") == true)
								{
									coupon.isReadNotGet = true;
								}
								
								// Since allCoupons was cleared and every type 1 row is appended, i
								// equals the row's index, which clickedPosition later relies on.
								addCouponItem(coupon, 1, i);
							}
						}
						
						refreshTabs();
					}
				});
			}
		}.start();
	}

	/**
	 * Highlights the active tab by swapping the "_click" drawables and the a25/a24 colors, then
	 * replaces the adapter with one over that tab's list. A tabIndex other than 0 or 1 leaves the
	 * previous adapter.
	 */
	private void refreshTabs()
	{		
		String resourceName;
		int layoutId, resourceId1, resourceId2;

		// get the themed layout resource ID of the list item
		resourceName = themePrefix + "_membership_card_coupon_listitem";
		layoutId = getResources().getIdentifier(resourceName, "layout",
				getPackageName());

		if (tabIndex == 0)
		{
			// all-coupons tab is activated
			// change the states of all-coupons tab and my-coupons tab
			resourceName = themePrefix + "_tab_l_click";
			resourceId1 = getResources().getIdentifier(resourceName, "drawable",
					this.getPackageName());
			resourceName = themePrefix + "_tab_r";
			resourceId2 = getResources().getIdentifier(resourceName, "drawable",
					this.getPackageName());

			resourceName = themePrefix + "_color_a25";
			int color1 = getResources().getIdentifier(resourceName, "color",
					this.getPackageName());

			resourceName = themePrefix + "_color_a24";
			int color2 = getResources().getIdentifier(resourceName, "color",
					this.getPackageName());

			allCouponButton.setBackgroundResource(resourceId1);
			myCouponButton.setBackgroundResource(resourceId2);

			// color1 and color2 are resource ids, so they are resolved to color values here.
			allCouponButton.setTextColor(getResources().getColor(color1));
			myCouponButton.setTextColor(getResources().getColor(color2));

			adapter = new CardListAdapter(this, allCoupons, layoutId, mapKeys, viewIds);
		}
		else if (tabIndex == 1)
		{
			// my-coupons tab is activated
			// change the states of all-coupons tab and my-coupons tab
			resourceName = themePrefix + "_tab_l";
			resourceId1 = getResources().getIdentifier(resourceName, "drawable",
					this.getPackageName());
			resourceName = themePrefix + "_tab_r_click";
			resourceId2 = getResources().getIdentifier(resourceName, "drawable",
					this.getPackageName());

			resourceName = themePrefix + "_color_a24";
			int color1 = getResources().getIdentifier(resourceName, "color",
					this.getPackageName());

			resourceName = themePrefix + "_color_a25";
			int color2 = getResources().getIdentifier(resourceName, "color",
					this.getPackageName());

			allCouponButton.setBackgroundResource(resourceId1);
			myCouponButton.setBackgroundResource(resourceId2);

			allCouponButton.setTextColor(getResources().getColor(color1));
			myCouponButton.setTextColor(getResources().getColor(color2));

			adapter = new CardListAdapter(this, myCoupons, layoutId, mapKeys, viewIds);
		}

		listView.setAdapter(adapter);
	}

	// callback of the list adapter's value binder
	// used to set the value of each listview item
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation)
	{
 		boolean ret = false;

		// Only WebViews are bound here, loading the row's HTML string; the method returns true for
		// them and false for every other view.
		if ((view instanceof WebView))
		{
			WebView webView = (WebView) view;
			String url = "http://zerocard.example/";
			String str = (String) data;

			webView.loadDataWithBaseURL(url, str, "text/html", "utf-8", url);

			WebSettings webSettings = webView.getSettings();
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			webSettings.setJavaScriptEnabled(true);

			ret = true;
		}

		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK is handled; other results leave the lists unchanged.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 100: // 由優惠券詳情頁
				{
					String refresh = data.getStringExtra("refresh");

					// On "refreshList" both tabs are marked stale and only the current tab is
					// reloaded at once. The other tab reloads when it is next selected.
					if (refresh.equals("refreshList"))
					{
						allCouponsStale = true;
						myCouponsStale = true;
						couponsChanged = true;
						
						// in this case, we must refresh the tabs
						if (tabIndex == 1)
						{
							loadMyCoupons();
							
							myCouponsStale = false;
						}
						else
						{
							loadAllCoupons();
							allCouponsStale = false;
						}
					}
					else if (refresh.equals("refreshNotGet"))
					{
						// On "refreshNotGet" the marker of the row at clickedPosition in
						// allCoupons is hidden and the current adapter is redrawn.
						HashMap<String, Object>	map = allCoupons.get(clickedPosition);
						
						map.put("new", "View.INVISIBLE");
						
						adapter.notifyDataSetChanged();
					}

					break;
				}
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		int viewId = view.getId();

		switch (viewId)
		{
			case R.id.ImageButton_Back:
			{
				// Without a change no result is set here.
				if(couponsChanged == true)
				{
					setResult(RESULT_OK, new Intent());
				}
				
				finish();
				break;
			}
			case R.id.Button_AllCoupon:
			{
				// Tapping the tab that is already active does nothing.
				if (tabIndex == 1)
				{
					// switch to all-coupons tab
					tabIndex = 0;

					if(allCouponsStale == true)
					{
						// all-coupons has changed, send request to server to get the newest data
						loadAllCoupons();
						// The flag is cleared as soon as the fetch starts, not when it finishes.
						allCouponsStale = false;
					}
					else
					{
						refreshTabs();
					}
				}

				break;
			}
			case R.id.Button_MyCoupon:
			{
				if (tabIndex == 0)
				{
					// switch to my-coupons tab
					tabIndex = 1;
					
					if(myCouponsStale == true)
					{
						// my-coupons has changed, reload them from the local database
						loadMyCoupons();
						myCouponsStale = false;
					}
					else
					{
						refreshTabs();
					}
				}

				break;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A progress dialog still showing when the screen is destroyed is dismissed here.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
}
