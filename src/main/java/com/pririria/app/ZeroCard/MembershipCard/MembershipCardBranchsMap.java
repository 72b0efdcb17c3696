/*
 * Shows a store's branches and the user's position as image markers on a MapView. onCreate reads
 * the store and coordinates, sets up the map at zoom 16, and shows a progress dialog while a
 * worker thread fetches one page of branches. The result is posted to the main thread. populateMap
 * adds one view per branch plus one for the user, widening a shared microdegree bounding box with
 * each point, then centres and zooms to fit that box the first time. A null result shows a toast
 * instead.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.model.ShopInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.List;

public class MembershipCardBranchsMap extends MapActivity implements View.OnClickListener{

	/**
	 * Replaced in onCreate by AppConfig.getLayoutStyle; it prefixes every layout name looked up by
	 * getIdentifier.
	 */
	private String resourcePrefix = "s00";
	
	// Store info, location and paging arguments
	private StoreInfo2 storeInfo = new StoreInfo2();
    private Double myLocationLat = 0.0;
    private Double myLocationLon = 0.0;
    private int pageSize = 10;
    private int pageIndex = 0;
	
	private MapView mapView;
	private List<ShopInfo> branches;
	private ProgressDialog progressDialog;
	private Handler handler = new Handler();
	/**
	 * The bounds start at opposite extremes so the first expandBounds call sets all four. A value
	 * still at its extreme means no point was added.
	 */
	private int minLatE6 = Integer.MAX_VALUE;
	private int maxLatE6 = Integer.MIN_VALUE;
	private int minLonE6 = Integer.MAX_VALUE;
	private int maxLonE6 = Integer.MIN_VALUE;
	/**
	 * Once set, later populateMap calls leave the user's pan and zoom alone.
	 */
	private boolean centered = false;

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; no route is drawn here.
		return false;
	}
	
	// Load location arguments from the calling Intent
	private void loadLocationArgs() {
		Bundle bundle = this.getIntent().getExtras();
		storeInfo.readFromBundle(bundle);
		myLocationLat = bundle.getDouble("myLocationLat");
		myLocationLon = bundle.getDouble("myLocationLon");
	}
		
	// Expand bounds
	private void expandBounds(int latE6, int lonE6) {
		// Example: points (35000000, 139000000) then (35100000, 138900000) give lat
		// 35000000..35100000 and lon 138900000..139000000.
		if (minLatE6 > latE6)
			minLatE6 = latE6;
		if (maxLatE6 < latE6)
			maxLatE6 = latE6;
		if (minLonE6 > lonE6)
			minLonE6 = lonE6;
		if (maxLonE6 < lonE6)
			maxLonE6 = lonE6;
	}
	
	// Bind views
	private void bindViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		TextView textView = (TextView) findViewById(R.id.TextView_StoreName);
		textView.setText(storeInfo.storeName);
		
		mapView = (MapView) findViewById(R.id.MapView_MyMap);
		mapView.setBuiltInZoomControls(true);
	    // Zoom 16 is only the initial view; populateMap replaces it with zoomToSpan.
	    mapView.getController().setZoom(16);
	}
	
	private void fetchBranches() {		
		// Unlike the list screen, this call sends the device ID rather than AppConfig's pid.
		branches = ZeroCardApi.getSmartPoi(
				DialogHelper.getDeviceId(this),
				String.valueOf(myLocationLat),
				String.valueOf(myLocationLon),
				storeInfo.storeId,
				pageSize,
				pageIndex);
	}
	
	// Load store bitmap
	private Bitmap loadStoreBitmap() {
		Bitmap bitmap = null;
		// Card-prefixed stores get their image from DialogHelper.getStoreBitmap. For other stores,
		// the base64 storePicture is decoded, and an empty string leaves null so the caller falls
		// back to the default drawable.
		if(DialogHelper.isCardPrefix(storeInfo.storeId))
		{
			bitmap =DialogHelper.getStoreBitmap(this,storeInfo.storeId);
		}else{
			if (!storeInfo.storePicture.equals("")) {
				bitmap = DialogHelper.decodeBase64Bitmap(storeInfo.storePicture);
			}
		}
		return bitmap;
	}	
	
	// Populate the map with branch and my-location markers
	private void populateMap() {
		// Old markers are removed and the bounds reset, so each call rebuilds from scratch.
		mapView.removeAllViews();
		resetBounds();
		
		// Populate stores
		String layoutName = resourcePrefix + "_zc_map_store_photo";
		int storeMapLayout = getResources().getIdentifier(layoutName, "layout", getPackageName());
		for (int i=0; i<branches.size(); i++) {
			Double shopLat = Double.valueOf(branches.get(i).lat);
			Double shopLon = Double.valueOf(branches.get(i).lon);
			
			final String address = branches.get(i).address;
			final String branchName = branches.get(i).shopBranchName;
			// Degrees scale to the integer microdegrees that GeoPoint takes. For example,
			// 35.681236 * 1E6 = 35681236.0, and the cast truncates toward zero.
			expandBounds((int) (shopLat * 1E6), (int) (shopLon * 1E6));
			View view = LayoutInflater.from(this).inflate(storeMapLayout, null);
			
			ImageView imageView = (ImageView) view.findViewById(R.id.StorePicture);
			
			// Every branch marker shows the store's image, and it is loaded again for each branch.
			Bitmap bitmap = loadStoreBitmap();
			
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			else {
				imageView.setImageResource(R.drawable.card_mycard);
			}
			
			// A tap shows the branch name and address on two lines.
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(MembershipCardBranchsMap.this,
							branchName + "\n" + address, 
							Toast.LENGTH_SHORT)
							.show();
				}
			});
			
			// BOTTOM_CENTER pins the view's bottom middle to the point, so the image sits above
			// the location.
			MapView.LayoutParams params = new MapView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
					new GeoPoint((int) (shopLat * 1E6), (int) (shopLon * 1E6)),
					MapView.LayoutParams.BOTTOM_CENTER);
			mapView.addView(view, params);
		}
		
		// Populate my location
		layoutName = resourcePrefix + "_zc_map_my_photo";
		int myMapLayout = getResources().getIdentifier(layoutName, "layout", getPackageName());
		// The user's position joins the bounds, so the fitted view covers the user and every
		// branch.
		expandBounds((int) (myLocationLat * 1E6), (int) (myLocationLon * 1E6));
		View view = LayoutInflater.from(this).inflate(myMapLayout, null);
		MapView.LayoutParams params = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				new GeoPoint((int) (myLocationLat * 1E6), (int) (myLocationLon * 1E6)),
				MapView.LayoutParams.BOTTOM_CENTER);	
		mapView.addView(view, params);
		
		// Center and zoom the map once
		MapController mapController = mapView.getController();
		if (!centered) {
			// The camera moves only if a point widened all four bounds.
			if (minLatE6 != Integer.MAX_VALUE
					&& maxLatE6 != Integer.MIN_VALUE
					&& minLonE6 != Integer.MAX_VALUE
					&& maxLonE6 != Integer.MIN_VALUE) {
				// Centres on the midpoint, e.g. (35100000 + 35000000) / 2 = 35050000. Microdegree
				// sums stay within int range.
				mapController.animateTo(
						new GeoPoint((maxLatE6 + minLatE6) / 2, (maxLonE6 + minLonE6) / 2));
				// Spans of 100000 by 100000 microdegrees for the example. With the user as the
				// only point, both spans are 0.
				mapController.zoomToSpan(maxLatE6 - minLatE6, maxLonE6 - minLonE6);
				centered = true;
			}
		}
		mapView.invalidate();
	}
	
	// Reset bounds
	private void resetBounds() {
		minLatE6 = Integer.MAX_VALUE;
		maxLatE6 = Integer.MIN_VALUE;
		minLonE6 = Integer.MAX_VALUE;
		maxLonE6 = Integer.MIN_VALUE;
	}
	
	// Click events
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get resource name prefix
		resourcePrefix = AppConfig.getLayoutStyle(this);
		
		// Load layout
		String layoutName = resourcePrefix + "_membership_card_location";
		int layout = getResources().getIdentifier(layoutName, "layout", getPackageName());
		setContentView(layout);	
		// Load argument
		loadLocationArgs();
		
		// Bind views
		bindViews();
		
		// Load locations
		progressDialog = ProgressDialog.show(
				this, "", getString(R.string.waiting), false, true,
					new DialogInterface.OnCancelListener() {
						// Empty: cancelling only hides the dialog, and the worker still posts
						// populateMap.
						public void onCancel(DialogInterface dialog) {
					
					}
				});
		
		new Thread() {
			public void run() {
				// Fetch locations and store image
				fetchBranches();
				// The bitmap returned here is discarded; populateMap loads it again per marker.
				loadStoreBitmap();
				
				
				// Populate location
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						// Only a null result shows the toast. An empty list still populates,
						// showing just the user marker.
						if (branches != null) {
							// Populate locations
							populateMap();
						} else {
							Toast.makeText(
									MembershipCardBranchsMap.this, 
									getString(R.string.no_location), 
									Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Enter this page
		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leave this page 
		AnalyticsTracker
		.getInstance()
		.trackScreenExit(this, this.getClass().getName());
	}
}
