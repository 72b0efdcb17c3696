/*
 * Shows one saved membership card: its picture, a barcode drawn from the card number, and a grid
 * of buttons that open related screens. onCreate picks a skin prefix and reads the card from the
 * launching intent into storeInfo. setupViews then builds the views and fills menuItems, which
 * CardListAdapter binds through boxKeys and boxViewIds. For cards whose storeId passes
 * DialogHelper.isCardPrefix, the button list and the picture-flip setting come from a JSON config
 * in the local store database, and a worker thread then stores a fresh copy from ZeroCardApi;
 * other cards get only branch and share buttons. Network and geocoding work runs on worker
 * threads, whose results are posted through handler so that views and menu items change on the
 * main thread.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.Barcode;
import com.pririria.app.ZeroCard.MyApp;
import com.pririria.app.ZeroCard.ZeroCardWebView;
import com.pririria.app.ZeroCard.database.StoreDatabase;
import com.pririria.app.ZeroCard.model.ShopInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;
import com.pririria.cell.GeoPoint2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MembershipCardContent extends Activity implements OnClickListener
{
	/**
	 * Prepended to layout and drawable names that are looked up by name; onCreate replaces this
	 * default with AppConfig.getLayoutStyle before setupViews runs, so every lookup uses the
	 * chosen skin.
	 */
	private String skinPrefix = "s00";
	
	private GridView gridView;
	private ImageView cardPictureView;
	private RelativeLayout barcodeLayout;
	private Bitmap barcodeBitmap;
	
	private CardListAdapter gridAdapter;
	private StoreInfo2 storeInfo = new StoreInfo2();

	/**
	 * Stays CODE_128 unless the card carries a non-empty barcodeFormat string, which setupViews
	 * parses.
	 */
	private com.google.zxing.BarcodeFormat  barcodeFormat = com.google.zxing.BarcodeFormat.CODE_128;
	/**
	 * Built with the Activity on the main thread, so Runnables posted to it from worker threads
	 * run where views and menuItems may be touched.
	 */
	private Handler handler = new Handler();  

	private ProgressDialog progressDialog;

	/**
	 * When false, taps no longer swap the picture and the barcode, and addShareButton leaves its
	 * button out; setPicFlip sets it from the store config.
	 */
	private Boolean picFlipEnabled = true;

	/**
	 * These two arrays line up by index: BoxTouch and BoxImage both target RelativeLayout_Item,
	 * BoxName targets TextView_Name and BoxNum targets TextView_Num, so adding a key needs an id
	 * at the same index.
	 */
	private String[] boxKeys =
	{
		"BoxTouch",
		"BoxImage",
		"BoxName",
		"BoxNum"
	};
	private int[] boxViewIds =
	{
		R.id.RelativeLayout_Item,
		R.id.RelativeLayout_Item,
		R.id.TextView_Name,
		R.id.TextView_Num
	};
	/**
	 * One map per grid button, in display order; the adapter is given this same list, so a put
	 * followed by notifyDataSetChanged updates the shown badge.
	 */
	private List<HashMap<String,Object>> menuItems = new ArrayList<HashMap<String,Object>>();

	/**
	 * Both stay 0 unless the config lists promo_list or coupon; their request codes come only from
	 * those buttons, so onActivityResult reads them only after the matching button was added.
	 */
	private int promoPosition = 0;
	private int couponPosition = 0;
	/**
	 * Filled on openBranchInfo's worker thread, then written to a bundle on the main thread.
	 */
	private ShopInfo branchQuery = new ShopInfo();
	
	/**
	 * Long-press on the picture or barcode opens the Barcode screen with the raw number and format
	 * string; setPicFlip(false) and hidePicFlipTip detach it.
	 */
	private View.OnLongClickListener barcodeLongClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			Intent i = new Intent();
			i.setClass(MembershipCardContent.this, Barcode.class);
			i.putExtra("barcodeNumber", storeInfo.barcodeNumber);
			i.putExtra("barcodeFormat", storeInfo.barcodeFormat);
			startActivity(i);
			return true;
		}
	};
	
	/**
	 * Read by finish(): Edit sets it false so that closing does not also reopen the card list;
	 * every other exit keeps the default true.
	 */
	private boolean returnToList = true;

    /**
     * Must run before setupViews, which reads storeInfo fields such as note, barcodeFormat and
     * storePhone.
     */
    private void loadExtras()
    {
		Bundle b = this.getIntent().getExtras();
	    storeInfo.readFromBundle(b);
    }
    
    /**
     * Enabling only sets the flag, since the listeners attached in setupViews are still in place;
     * disabling also hides the tip and icon and removes both long-press listeners, while onClick
     * checks the flag before swapping.
     */
    private void setPicFlip(Boolean enabled){
    	picFlipEnabled = enabled;
    	if (!enabled){
    		this.findViewById(R.id.LinearLayout_Tip_PicFlip).setVisibility(View.GONE);
    		this.findViewById(R.id.ImageView_PicFlip_Icon).setVisibility(View.INVISIBLE);
    		barcodeLayout.setOnLongClickListener(null);
    		cardPictureView.setOnLongClickListener(null);
    	}
    }

    /**
     * The intro HTML is captured when the button is built, so the screen opened later shows the
     * config text read during setupViews.
     */
    private void addIntroButton(final String introHtml){
		HashMap<String,Object> item;
		item = new HashMap<String,Object>();
		String imageName = skinPrefix + "_button_cbtn_info";
		int cardImageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
		item.put("BoxImage", cardImageId);
		item.put("BoxName", "商店介紹");
		item.put("BoxTouch", new OnClickListener()
			{
				public void onClick(View v)
				{
					// Each button logs the storeId as its label for prefix cards and the storeName
					// for other cards.
					if (DialogHelper.isCardPrefix(storeInfo.storeId)){
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardIntroButton", storeInfo.storeId);
					}else{
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardIntroButton", storeInfo.storeName);
					}

						
					Intent i = new Intent(MembershipCardContent.this, MembershipCardStoreIntroduction.class);
					Bundle b = new Bundle();
					b.putString("storeId",    storeInfo.storeId);
					b.putString("storeName",  storeInfo.storeName);
					b.putString("introHtml",  introHtml);
					i.putExtras(b);
					startActivity(i);
				}
			}
		);
		menuItems.add(item);
    }
    
    /**
     * Builds the whole screen in a fixed order: texts, the picture, the barcode, then the buttons;
     * the adapter is created last, after menuItems is complete.
     */
    private void setupViews()
    {
		String itemLayoutName;
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.Button_Edit).setOnClickListener(this);
		TextView tv;

		tv = ((TextView)findViewById(R.id.TextView_StoreName));
		tv.setText(storeInfo.storeName);

	    // The note block is made visible only for a non-empty note.
	    if (!storeInfo.note.equals("")){
	    	findViewById(R.id.LinearLayout_Note).setVisibility(View.VISIBLE);
	    	tv = ((TextView)findViewById(R.id.TextView_Note));
	    	tv.setText(storeInfo.note);
	    }

		gridView = (GridView) findViewById(R.id.GridView);
		
		cardPictureView = (ImageView) findViewById(R.id.ImageView_CardPicture);
		cardPictureView.setOnClickListener(this);
		cardPictureView.setOnLongClickListener(barcodeLongClickListener);
		
		barcodeLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_Barcode);
		barcodeLayout.setOnClickListener(this);
		barcodeLayout.setOnLongClickListener(barcodeLongClickListener);
		// The card picture shows first and the barcode is hidden; tapping either view swaps them
		// while flipping is enabled.
		cardPictureView.setVisibility(View.VISIBLE);
		barcodeLayout.setVisibility(View.GONE);

		Bitmap b = null;
		// Only prefix cards look up a stored picture, kept as a Base64 string in the card_pic
		// column.
		if (DialogHelper.isCardPrefix(storeInfo.storeId)){
			String dbName = AppConfig.getStoreNameDbVersion(this) + ".db";
			StoreDatabase dbStore2 = new StoreDatabase(this, dbName);
	        dbStore2.open();
	        Cursor c = dbStore2.queryCardPicById(storeInfo.storeId);
	        String card_pic = "";
            // With several rows the last row's value wins; with none, card_pic stays empty and no
            // decode is tried.
            if (c.moveToFirst()) {
	            do {
	            	card_pic = c.getString(c.getColumnIndex("card_pic"));
	        		
	            } while (c.moveToNext());
	        }
	        c.close();
	        dbStore2.close();
	        if (!card_pic.equals("")){
		        b = DialogHelper.decodeBase64Bitmap(card_pic);
	        }
		}
		// No row, an empty column or a failed decode leaves b null, which falls back to the
		// default card drawable.
		if (b != null){
			cardPictureView.setImageBitmap(b);
		}else{
			cardPictureView.setImageResource(R.drawable.defaultcard);
		}
			
		ImageView barcodeView = (ImageView) findViewById(R.id.ImageView_BarcodePicture);
	    // A barcode bitmap of 450 by 100 is drawn only when a format is stored; without one a tip
	    // image is shown and hidePicFlipTip removes the long-press route to the Barcode screen.
	    if (!storeInfo.barcodeFormat.equals("")){
	    	barcodeFormat = DialogHelper.parseBarcodeFormat(storeInfo.barcodeFormat);
			barcodeBitmap = DialogHelper.encodeBarcodeBitmap(storeInfo.barcodeNumber, barcodeFormat, 450, 100);

			barcodeView.setImageBitmap(barcodeBitmap);
	    }else{
	    	barcodeView.setImageResource(R.drawable.tip_nobarcode);
	    	hidePicFlipTip();
	    }

		tv = ((TextView)findViewById(R.id.TextView_BarcodeNumber));
		tv.setText(storeInfo.barcodeNumber);
		
		// Prefix cards read their stored JSON config; the last row of cfg_json wins, as with
		// card_pic.
		if (DialogHelper.isCardPrefix(storeInfo.storeId)){
			
			String jsonCfgStr = "";
			String dbName = AppConfig.getStoreNameDbVersion(this) + ".db";
			Log.d("dbName", dbName);
			StoreDatabase dbStore = new StoreDatabase(this, dbName);
	        dbStore.open();
	        Cursor c = dbStore.queryConfigById(storeInfo.storeId);

            if (c.moveToFirst()) {
	            do {
	            	jsonCfgStr = c.getString(c.getColumnIndex("cfg_json"));
	            } while (c.moveToNext());
	        }
            c.close();
            c = dbStore.queryTypeById(storeInfo.storeId);
            if (c.moveToFirst()) {
	            do {
	            	c.getInt(c.getColumnIndex("store_type"));
	            } while (c.moveToNext());
	        }
            c.close();
	        dbStore.close();
	        
    		if (jsonCfgStr != null){
				try {
					JSONObject config = new JSONObject(jsonCfgStr);
			        Log.d("pic_flip", "" + config.optInt("pic_flip", 1));
			        
			        // pic_flip defaults to 1 when the key is absent, so flipping stays on unless
			        // the config holds another value, for example 0.
			        if (config.optInt("pic_flip", 1) == 1){
			        	setPicFlip(true);
			        }else{
			        	setPicFlip(false);
			        }

	        		// The store's stored config lists which buttons to show, in order
	        		JSONArray functionList = config.optJSONArray("func");

	        		// Buttons follow the order of the func array; unknown names are skipped, and a
	        		// repeated name adds a second button, with promoPosition or couponPosition
	        		// then pointing at the later one.
	        		if (functionList != null){
		        		for (int i = 0; i < functionList.length(); i++){
		        			String optionName = functionList.getString(i);
		        			if (optionName.equals("promo_list")){
		        				// This records the index the promo item gets in menuItems, which
		        				// onActivityResult later uses to find it.
		        				promoPosition = menuItems.size();
		        				addPromoButton();
			        		}else if (optionName.equals("coupon")){
			        			// This is the index the coupon item gets in menuItems;
			        			// onActivityResult uses it to find the item when refreshing its
			        			// count.
			        			couponPosition = menuItems.size();
			        			addCouponButton();
			        		}else if (optionName.equals("guestbook")){
			        			addGuestbookButton();
			        		}else if (optionName.equals("intro_html")){
			        			addIntroButton(config.optString("intro_html",""));
			        		}else if (optionName.equals("shop")){
			        			addBranchButton();
			        		}else if (optionName.equals("fanpage")){
			        			addFanpageButton(config.optString("fanpage",""));
			        		}
			        	}
			        }

				} catch (JSONException e) {
					// A parse error keeps whatever buttons were already added before the bad
					// entry; the share button below is still added.
					e.printStackTrace();
				}
			}
    		// Added last and after setPicFlip, so its picFlipEnabled check sees the config's
    		// value.
    		addShareButton();

		}
		else{
			// Other cards skip the config, keep flipping enabled, and get only the branch and
			// share buttons.
			addBranchButton();
			addShareButton();
		}
		
		// The grid item layout is chosen by skin name in the same way as the screen layout in
		// onCreate.
		itemLayoutName = skinPrefix + "_membership_card_content_griditem";
		int itemLayoutId = getResources().getIdentifier(itemLayoutName, "layout", getPackageName());
		gridAdapter = new CardListAdapter(this, menuItems, itemLayoutId, boxKeys, boxViewIds);
		gridView.setAdapter(gridAdapter);
    }

    /**
     * The button opens ZeroCardWebView with "from" set to 1, the store name as title and the URL
     * from the config.
     */
    private void addFanpageButton(final String fanpageUrl)
    {
		HashMap<String,Object> item;
		item = new HashMap<String,Object>();
		String imageName = skinPrefix + "_button_cbtn_fbfans";
		int cardImageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
		item.put("BoxImage", cardImageId);
		item.put("BoxName", "粉絲團");
		item.put("BoxTouch", new OnClickListener()
			{
				public void onClick(View v)
				{
					if (DialogHelper.isCardPrefix(storeInfo.storeId)){
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardFbButton", storeInfo.storeId);
					}else{
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardFbButton", storeInfo.storeName);
					}

					Intent i = new Intent(MembershipCardContent.this, ZeroCardWebView.class);
					Bundle b = new Bundle();
					b.putInt("from", 1);
					b.putString("title",   storeInfo.storeName);
					b.putString("webview", fanpageUrl);
					i.putExtras(b);
					startActivity(i);
				}
			}
		);
		menuItems.add(item);
    }

	/**
	 * Runs off the main thread and writes the raw shop-info response as the store's config; a null
	 * response leaves the stored config as it was. Nothing is posted back, so the open screen
	 * stays as setupViews built it.
	 */
	private void cacheStoreInfo()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				String data = ZeroCardApi.getShopInfo(DialogHelper.getDeviceId(MembershipCardContent.this), storeInfo.storeId);
				if (data != null){
					String dbName = AppConfig.getStoreNameDbVersion(MembershipCardContent.this) + ".db";
					StoreDatabase dbStore = new StoreDatabase(MembershipCardContent.this, dbName);
					dbStore.open();
					dbStore.updateStoreConfig(storeInfo.storeId, data);
					dbStore.close();
				}
			}
		}.start();
	}

	/**
	 * Unlike setPicFlip(false), this leaves picFlipEnabled and the flip icon alone, so taps still
	 * swap the picture and barcode; only the tip and the long-press route go away.
	 */
	private void hidePicFlipTip(){
		this.findViewById(R.id.LinearLayout_Tip_PicFlip).setVisibility(View.GONE);
		barcodeLayout.setOnLongClickListener(null);
		cardPictureView.setOnLongClickListener(null);
	}
    
    private void addPromoButton()
    {
		HashMap<String,Object> item;
		item = new HashMap<String,Object>();
		String imageName = skinPrefix + "_button_cbtn_news";
		int cardImageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
		item.put("BoxImage", cardImageId);
		item.put("BoxName", "優惠通知");
		// The "N" badge appears only while isReadDiscount is 0; onActivityResult clears it when
		// the news screen returns.
		if (storeInfo.isReadDiscount == 0){
			item.put("BoxNum", "N");
		}
		item.put("BoxTouch", new OnClickListener()
			{
				public void onClick(View v)
				{
					if (DialogHelper.isCardPrefix(storeInfo.storeId)){
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardDiscountButton", storeInfo.storeId);
					}else{
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardDiscountButton", storeInfo.storeName);
					}

						
					if (DialogHelper.isNetworkAvailable(MembershipCardContent.this))
					{
						Intent i = new Intent(MembershipCardContent.this, MembershipCardDiscountNews.class);
						Bundle b = new Bundle();
						storeInfo.writeToBundle(b);
						i.putExtras(b);
						// Request code 666 routes the return to the badge-clearing case in
						// onActivityResult.
						startActivityForResult(i, 666);
					}
					else
					{
						Toast.makeText(MembershipCardContent.this, getString(R.string.no_internet_no_discount), Toast.LENGTH_SHORT).show();
					}
				}
			}
		);
		menuItems.add(item);
    }
    
    private void addCouponButton()
    {
		final HashMap<String,Object> item;
		item = new HashMap<String,Object>();
		String imageName = skinPrefix + "_button_cbtn_coupon";
		int cardImageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
		item.put("BoxImage", cardImageId);
		item.put("BoxName", "好康券");
		// Fetches coupons in the background; the posted Runnable writes the count into this same
		// item map held by the grid, and only when the list is non-empty, so a null or empty reply
		// leaves no badge.
		new Thread()
		{
			@Override
			public void run()
			{
				final List couponList = ZeroCardApi.getCouponList(DialogHelper.getDeviceId(MembershipCardContent.this), storeInfo.storeId, 10, 0);
				handler.post(new Runnable()
					{
						public void run()
						{
							if(couponList != null  && couponList.size() != 0){
								item.put("BoxNum",  String.valueOf(couponList.size()));
								}
						}
				});
			}
		}.start();
		item.put("BoxTouch", new OnClickListener()
			{
				public void onClick(View v)
				{
					if (DialogHelper.isCardPrefix(storeInfo.storeId)){
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardCouponButton", storeInfo.storeId);
					}else{
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardCouponButton", storeInfo.storeName);
					}

					Intent i = new Intent(MembershipCardContent.this, MembershipCardCoupon.class);
					Bundle b = new Bundle();
					storeInfo.writeToBundle(b);
					i.putExtras(b);
					// Request code 667 makes onActivityResult fetch the count again, but only when
					// the coupon screen returns RESULT_OK.
					startActivityForResult(i, 667);
				}
			}
		);
		menuItems.add(item);
    }
    
    private void addGuestbookButton()
    {
		HashMap<String,Object> item;
		item = new HashMap<String,Object>();
		String imageName = skinPrefix + "_button_cbtn_guestbook";
		int cardImageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
		item.put("BoxImage", cardImageId);
		item.put("BoxName", "留言板");
		item.put("BoxTouch", new OnClickListener()
			{
				public void onClick(View v)
				{
					if (DialogHelper.isCardPrefix(storeInfo.storeId)){
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardCommentButton", storeInfo.storeId);
					}else{
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardCommentButton", storeInfo.storeName);
					}

						
					// Like the discount button, the guestbook opens only with a network connection
					// and shows a toast otherwise.
					if (DialogHelper.isNetworkAvailable(MembershipCardContent.this))
					{
						Intent i = new Intent(MembershipCardContent.this, MembershipCardComment.class);
						Bundle b = new Bundle();
						storeInfo.writeToBundle(b);
						i.putExtras(b);
						startActivity(i);
					}
					else
					{
						Toast.makeText(MembershipCardContent.this, getString(R.string.no_internet_no_comment), Toast.LENGTH_SHORT).show();
					}
				}
			}
		);
		menuItems.add(item);
    }
    
    private void addBranchButton()
    {
		HashMap<String,Object> item;
		item = new HashMap<String,Object>();
		String imageName = skinPrefix + "_button_cbtn_store";
		int cardImageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
		item.put("BoxImage", cardImageId);
		item.put("BoxName", "門市資訊");
		item.put("BoxTouch", new OnClickListener()
			{
				public void onClick(View v)
				{
					if (DialogHelper.isCardPrefix(storeInfo.storeId)){
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardBranchButton", storeInfo.storeId);
					}else{
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardBranchButton", storeInfo.storeName);
					}
					// Which screen opens depends on the card type; see openBranches.
					openBranches();
				}
			}
		);
		menuItems.add(item);
    }
    private void addShareButton()
    {
		HashMap<String,Object> item;
		item= new HashMap<String,Object>();
		String imageName = skinPrefix + "_button_cbtn_share";
		int cardImageId = getResources().getIdentifier(imageName, "drawable", getPackageName());
		item.put("BoxImage", cardImageId);
		item.put("BoxName", "分享卡號");
		item.put("BoxTouch", new OnClickListener()
			{
				public void onClick(View v)
				{
					if (DialogHelper.isCardPrefix(storeInfo.storeId)){
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardShareCardButton", storeInfo.storeId);
					}else{
						AnalyticsTracker.getInstance().trackActionWithLabel(MembershipCardContent.this, "MembershipCardShareCardButton", storeInfo.storeName);
					}

					// For store name "A" and number "123" the text is the store_name string, ":A",
					// a newline, the card_number string and ":123".
					String sendText = getString(R.string.store_name) + ":" + storeInfo.storeName + "\n" + getString(R.string.card_number) + ":" + storeInfo.barcodeNumber;
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
					startActivity(sendIntent);
				}
			}
		);
		// The share button is left out when flipping is disabled or the card has no barcode
		// number.
		if (picFlipEnabled && storeInfo.barcodeNumber != null){
			menuItems.add(item);
		}
	}
	
	/**
	 * Zero means unknown in openBranchInfo's checks; as fields, values found on an earlier tap
	 * stay in place when a later lookup finds nothing.
	 */
	double myLatitude = 0;
	double myLongitude = 0;
	double storeLatitude = 0;
	double storeLongitude = 0;
    
    /**
     * Prefix cards open the branch list, which needs both a network and a location from MyApp, and
     * a toast explains which is missing; other cards build a single branch view from their own
     * stored data.
     */
    private void openBranches(){
		if (DialogHelper.isCardPrefix(storeInfo.storeId)){
			if (DialogHelper.isNetworkAvailable(this))
			{
				GeoPoint2 location = ((MyApp)getApplicationContext()).getLocusInfo();
				if (location != null){
					Double myLocationLat = location.getLatitude();
					Double myLocationLon = location.getLongitude();					
					Intent i = new Intent(this, MembershipCardBranchs.class);
					Bundle b = new Bundle();
					storeInfo.writeToBundle(b);
					b.putDouble("myLocationLat", myLocationLat);
					b.putDouble("myLocationLon", myLocationLon);
					i.putExtras(b);
					startActivity(i);
				}else{
					Toast.makeText(this, getString(R.string.no_branch), Toast.LENGTH_SHORT).show();
					
				}

			}else{
				Toast.makeText(this, getString(R.string.no_internet_no_branch), Toast.LENGTH_SHORT).show();
			}
		}else{
			openBranchInfo();
		}
    }
    
    // Geocodes the card's own store address and measures the distance from the current location
    private void openBranchInfo(){
    	// The dialog can be cancelled, but the cancel handler is empty, so the worker keeps
    	// running and still opens the info screen unless the Activity is finishing.
    	progressDialog = ProgressDialog.show(this, "", getString(R.string.waiting), false, true, new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog){
			}
		});
		new Thread(){
			public void run(){
				
				// Holds the single stored phone, or stays empty when none was entered.
				JSONArray phones = new JSONArray();
				if (!storeInfo.storePhone.equals("")){
					phones.put(storeInfo.storePhone);
				}
				branchQuery.phones = phones;
				branchQuery.address   = storeInfo.storeAddress;
				branchQuery.shopTime = storeInfo.storeTime;
				branchQuery.shopName = storeInfo.storeName;
				if (DialogHelper.isNetworkAvailable(MembershipCardContent.this))
	    		{
		    		GeoPoint2 location = ((MyApp)getApplicationContext()).getLocusInfo();
		    		if (location != null){
		    			myLatitude = location.getLatitude();
		    			myLongitude = location.getLongitude();		    			
		    		}
	    		}

	    		// Geocoding runs only with a non-empty address and a network, and takes just the
	    		// first match; no match or an exception leaves the store coordinates unchanged.
	    		if (!storeInfo.storeAddress.equals("") && DialogHelper.isNetworkAvailable(MembershipCardContent.this)) {
	    			try {
	    				Log.d("ZeroCard", "startGeocoder");
		    			Geocoder coder = new Geocoder(MembershipCardContent.this, Locale.getDefault());
		    			List<Address> list = coder.getFromLocationName(storeInfo.storeAddress, 1);
		    			if (!list.isEmpty()){
		    				Log.d("ZeroCard", "GeocoderSuccess");
		    				Address addr = list.get(0);
		    				storeLatitude = addr.getLatitude();
		    				storeLongitude = addr.getLongitude();
		    			}else{
		    				Log.d("ZeroCard", "GeocoderFail");

		    			}
	    			}catch(Exception ex){
	    				ex.printStackTrace();
	    				Log.d("ZeroCard", "GeocoderException: " + ex.toString());

	    			}
	    		}
	    		// Written even when they are still 0, so the next screen gets "0.0" for an address
	    		// that was not found.
	    		branchQuery.lat  = String.valueOf(storeLatitude);
	    		branchQuery.lon  = String.valueOf(storeLongitude);
	    		// Distance, in metres, is computed only when all four values are non-zero; a
	    		// coordinate of exactly 0 is treated as unknown.
	    		if (storeLatitude != 0 && storeLongitude != 0 && myLatitude != 0 && myLongitude != 0){
		    		Location selfLocation = new Location("");
		    		selfLocation.setLatitude(myLatitude);
		    		selfLocation.setLongitude(myLongitude);
		    		Location storeLocation = new Location("");
		    		storeLocation.setLatitude(storeLatitude);   
		    		storeLocation.setLongitude(storeLongitude); 
		    		
		    		branchQuery.distance = selfLocation.distanceTo(storeLocation);
	    		}

				handler.post(new Runnable(){
					public void run(){
						// A screen left meanwhile opens nothing and shows nothing.
						if (isFinishing()) return;
						progressDialog.dismiss();
						
						boolean errorCHK = false;
						String errorText = "";

						// The error needs no phone, no hours and both store coordinates at 0; an
						// address that failed to geocode counts as missing.
						if (storeInfo.storePhone.equals("") && storeLatitude == 0 && storeLongitude == 0 && storeInfo.storeTime.equals("")){
				    		errorCHK = true;
				    		errorText = "您沒有輸入門市資訊";
						}

						if (!errorCHK){				    		
			    			Intent i = new Intent(MembershipCardContent.this, MembershipCardBranchInfo.class);
							Bundle b = new Bundle();
							branchQuery.writeToBundle(b);
							b.putDouble("myLocationLat", myLatitude);
							b.putDouble("myLocationLon", myLongitude);
							b.putString("storePicture", storeInfo.storePicture);
							b.putString("storeID", storeInfo.storeId);
							i.putExtras(b);
							startActivity(i);
				    		
							return;
						}else{
							DialogHelper.showAlertDialog(MembershipCardContent.this, "", errorText, null);
						}
					}
				});
			}
		}.start();
    }
    
    /**
     * When returnToList is true the card list is started before this screen closes, so any finish
     * call, back included, returns to the list.
     */
    @Override
    public void finish()
    {
    	if (returnToList)
    	{
			startActivity(new Intent(this, MembershipCardList.class));
			super.finish();
    	}
    	else
    	{
    		super.finish();
    	}
    }
    
    /**
     * 666 clears the promo badge whatever resultCode is; 667 refetches on RESULT_OK and sets the
     * coupon badge to the new count, or clears it for a null or empty reply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	switch (requestCode)
    	{
    	case 666:
    		menuItems.get(promoPosition).put("BoxNum", null);
    		gridAdapter.notifyDataSetChanged();
    		break;
    	case 667:
			if (resultCode == RESULT_OK){
				new Thread()
				{
					@Override
					public void run()
					{
						final List couponList = ZeroCardApi.getCouponList(DialogHelper.getDeviceId(MembershipCardContent.this), storeInfo.storeId, 10, 0);
						handler.post(new Runnable()
							{
								public void run()
								{
									if(couponList!= null  && couponList.size() != 0){
										menuItems.get(couponPosition).put("BoxNum",  String.valueOf(couponList.size()));
										gridAdapter.notifyDataSetChanged();
	 								}
									else{
										menuItems.get(couponPosition).put("BoxNum",  null);
										gridAdapter.notifyDataSetChanged();
	 								}
								}
							});
					}
				}.start();
			}
    		break;
    	default:
    		break;
    	}
    }
    
	/**
	 * Edit hands storeInfo to the editor and closes this screen without reopening the list; the
	 * picture and barcode views swap only while flipping is enabled.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ImageButton_Back:
			returnToList = true;
			finish();
			break;
		case R.id.Button_Edit:
			Intent i = new Intent(this, MembershipCardEdit.class);
			Bundle b = new Bundle();
			storeInfo.writeToBundle(b);
			i.putExtras(b);
			startActivity(i);
			returnToList = false;
			finish();
			break;
		case R.id.ImageView_CardPicture:
			if (picFlipEnabled){
			cardPictureView.setVisibility(View.GONE);
			barcodeLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.RelativeLayout_Barcode:
			if (picFlipEnabled){
			cardPictureView.setVisibility(View.VISIBLE);
			barcodeLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * The skin must be read before the layout is chosen, and extras before setupViews;
	 * cacheStoreInfo starts after setupViews has already read the stored config.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		skinPrefix = AppConfig.getLayoutStyle(this);
		String layoutName = skinPrefix + "_membership_card_content";
		int layoutId = getResources().getIdentifier(layoutName, "layout", getPackageName());

		setContentView(layoutId);
	    loadExtras();
	    setupViews();
		
		if (DialogHelper.isCardPrefix(storeInfo.storeId)){
			cacheStoreInfo();
		}

		final AdView	mAdView = (AdView) findViewById(R.id.adView);
		AdRequest	mAdRequest = new AdRequest.Builder().build();
		mAdView.loadAd(mAdRequest);	
	}

	/**
	 * Screen views are labelled the same way as button taps: storeId for prefix cards, storeName
	 * otherwise.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (DialogHelper.isCardPrefix(storeInfo.storeId)){
			AnalyticsTracker.getInstance().trackScreenWithLabel(this, getClass().getName(), storeInfo.storeId);
		}else{
			AnalyticsTracker.getInstance().trackScreenWithLabel(this, getClass().getName(), storeInfo.storeName);
		}

	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
