/*
 * Shows one store branch: its name, address, tappable phone numbers, parking, opening hours and
 * distance, plus a map with a marker for the store and, when known, a marker for the user.
 * onCreate applies a themed layout, readIntentExtras fills branchInfo and the user location from
 * the launching Intent, and bindViews fills the views and calls updateMap when the branch has
 * coordinates. updateMap collects both marker positions in the min/max bounds fields through
 * expandBounds, then centres and zooms the map over them once. The navigate button opens a maps
 * directions URL from the user's position to the branch.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.model.ShopInfo;

import org.json.JSONException;

public class MembershipCardBranchInfo extends MapActivity implements View.OnClickListener {
	private MapView mapView;
	private String themePrefix = "s00";

	private ShopInfo branchInfo = new ShopInfo();
	/**
	 * Bounds are kept in microdegrees. They start at the opposite extremes so that the first
	 * expandBounds call sets both the minimum and the maximum.
	 */
	private int minLatitude = Integer.MAX_VALUE;
	private int maxLatitude = Integer.MIN_VALUE;
	private int minLongitude = Integer.MAX_VALUE;
	private int maxLongitude = Integer.MIN_VALUE;
	/**
	 * Set after the first centring, so the map is centred and zoomed at most once.
	 */
	private boolean mapCentered = false;
	/**
	 * The value 0 stands for an unknown location. updateMap skips the user marker when either
	 * coordinate is 0.
	 */
	private double myLatitude = 0;
	private double myLongitude = 0;
	private String storePicturePath = "";
	private String storeId = "";
	
	/**
	 * Builds an underlined phone number that opens the dialer when tapped.
	 */
	private View buildPhoneLink(final String phoneNumber) {
		TextView textView = new TextView(this);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(lp);
		// The colour comes from the s00 resource whatever themePrefix is.
		textView.setTextColor(getResources().getColor(R.drawable.s00_color_a28)); 
		textView.setTextSize(16F);
		textView.setText(Html.fromHtml("<u>" + phoneNumber + "</u>"));  
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in and does not place the
				// call.
				Uri number = Uri.parse("tel:" + phoneNumber);
		        Intent dial = new Intent(Intent.ACTION_DIAL, number);
		        startActivity(dial);
			}
		});
		
		return textView;
	}
	
	/**
	 * Must run before bindViews, which reads branchInfo and the fields set here.
	 */
	private void readIntentExtras() {
		Bundle mBundle = getIntent().getExtras(); 
		branchInfo.readFromBundle(mBundle);
		
		myLatitude = mBundle.getDouble("myLocationLat");
		myLongitude = mBundle.getDouble("myLocationLon");
		storePicturePath = mBundle.getString("storePicture");
		storeId = mBundle.getString("storeID");
	}//End private void readIntentExtras()
	
	/**
	 * Widens the box to include the point. The first point after resetBounds becomes both the
	 * minimum and the maximum.
	 */
	private void expandBounds(int lat, int lon) {
		if (minLatitude > lat) 
            minLatitude = lat;
        if (maxLatitude < lat) 
            maxLatitude = lat;
        if (minLongitude > lon) 
            minLongitude = lon;
        if (maxLongitude < lon) 
            maxLongitude = lon;
	}//End private void expandBounds(int lat, int lon)
	
	private void bindViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
    	mapView = (MapView) findViewById(R.id.MapView_MyMap);
		mapView.setBuiltInZoomControls(true);
		
		((TextView) findViewById(R.id.TextView_StoreName)).setText(branchInfo.shopName);
		((TextView) findViewById(R.id.TextView_BranchName)).setText(branchInfo.shopBranchName);
		((TextView) findViewById(R.id.TextView_Address)).setText(branchInfo.address);
		((Button) findViewById(R.id.Button_Navigate)).setOnClickListener(this);
		
		LinearLayout phoneLayout = (LinearLayout)findViewById(R.id.LinearLayout_Phone);
		// The phone section is hidden when there is no array or it is empty. Each element is read
		// as text, so a number given as a JSON number shows as its digits.
		if (branchInfo.phones == null || branchInfo.phones.length() == 0)
			findViewById(R.id.RelativeLayout_Phone).setVisibility( View.GONE );
		else
		    for (int i=0; i<branchInfo.phones.length(); i++) 
				try {
					// If one element cannot be read, its stack trace is printed and that element
					// is skipped, while the others are still added.
					phoneLayout.addView(buildPhoneLink(branchInfo.phones.getString(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}

		// hasCar 0 and 1 give a text, and any other value hides the parking row.
		if (branchInfo.hasCar == 0)
			((TextView) findViewById(R.id.TextView_Stop)).setText("無停車場");
		else if (branchInfo.hasCar == 1)
			((TextView) findViewById(R.id.TextView_Stop)).setText("有停車場");
		else
            findViewById(R.id.RelativeLayout_Stop).setVisibility( View.GONE );

		if (branchInfo.shopTime.equals(""))
			findViewById(R.id.RelativeLayout_Time).setVisibility( View.GONE );
		else
			((TextView) findViewById(R.id.TextView_Time)).setText(branchInfo.shopTime);
		
		//顯示距離
		if (branchInfo.distance != 0 )
		{
			TextView mDistance = (TextView) findViewById(R.id.TextView_Distance);
			String distance = DialogHelper.formatAmount(branchInfo.distance);
			mDistance.setText(getString(R.string.phone_des_1) + distance + getString(R.string.phone_des_2));
		}
		
		// The map is drawn only when both branch coordinates are non-zero.
		if (Double.valueOf(branchInfo.lat)!=0 && Double.valueOf(branchInfo.lon)!=0)
		    updateMap();
	}//End private void bindViews()
	
	private Bitmap loadStoreImage() {
		Bitmap storePicture = null;
		if (DialogHelper.isCardPrefix(storeId))
			storePicture = DialogHelper.getStoreBitmap(this, storeId);
		else
			if (!storePicturePath.equals(""))
				storePicture = DialogHelper.decodeBase64Bitmap(storePicturePath);
		
		return storePicture;
	}//End private Bitmap loadStoreImage()
	
	private void updateMap() {
		// Clean map
		mapView.removeAllViews();
		resetBounds();
		
		// Add store
		double lat = Double.valueOf(branchInfo.lat);
		double lon = Double.valueOf(branchInfo.lon);
		
		String layoutName = themePrefix + "_zc_map_store_photo";
	   	int layoutId = getResources().getIdentifier(layoutName, "layout", getPackageName());
	   	
	   	// Degrees are scaled to microdegrees and truncated. For example, 25.0330 becomes 25033000.
	   	expandBounds((int) (lat * 1E6), (int) (lon * 1E6));
		
	    View mView = LayoutInflater.from(this).inflate(layoutId, null);  
	    ImageView storePictureView = (ImageView) mView.findViewById(R.id.StorePicture);    
	    // A store id that passes isCardPrefix uses the stored store bitmap. Otherwise a non-empty
	    // Base64 picture is decoded, and anything that yields null falls back to card_mycard.
	    Bitmap storePicture = loadStoreImage();
	    if (storePicture != null)
	    	storePictureView.setImageBitmap(storePicture);
	    else
	    	storePictureView.setImageResource(R.drawable.card_mycard);
	    
	    MapView.LayoutParams mapParams = new MapView.LayoutParams(
	        ViewGroup.LayoutParams.WRAP_CONTENT,   
	        ViewGroup.LayoutParams.WRAP_CONTENT,   
	        new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)),  
	        MapView.LayoutParams.BOTTOM_CENTER);  
		mapView.addView( mView, mapParams );
	    
	    // Add me
	    if (myLatitude == 0 || myLongitude == 0) {
	    } else {
	    	String myLayoutName = themePrefix + "_zc_map_my_photo";
	    	int myLayoutId = getResources().getIdentifier(myLayoutName, "layout", getPackageName());
	    	
	    	expandBounds((int) (myLatitude * 1E6), (int) (myLongitude * 1E6));
	    	
		    View myView = LayoutInflater.from(this).inflate(myLayoutId, null);  
		    MapView.LayoutParams myMapParams = new MapView.LayoutParams(
		        ViewGroup.LayoutParams.WRAP_CONTENT,   
		        ViewGroup.LayoutParams.WRAP_CONTENT,   
		        new GeoPoint((int) (myLatitude * 1E6), (int) (myLongitude * 1E6)),  
		        MapView.LayoutParams.BOTTOM_CENTER);  
		    mapView.addView(myView, myMapParams);
	    }
	    
	    // Center map
	    MapController mapController = mapView.getController(); 
	    // Centres on the midpoint of the box and zooms to its span. For example, a store at
	    // 25033000 and a user at 25047800 give a centre latitude of 25040400 and a latitude span
	    // of 14800.
	    if (!mapCentered && minLatitude != Integer.MAX_VALUE && maxLatitude != Integer.MIN_VALUE
	    		&& minLongitude != Integer.MAX_VALUE && maxLongitude != Integer.MIN_VALUE) {
	        mapController.animateTo(new GeoPoint(	
	        		(maxLatitude + minLatitude)/2, (maxLongitude + minLongitude)/2)); 
	        mapController.zoomToSpan(maxLatitude - minLatitude, 
	        		maxLongitude - minLongitude); 
	        
	        mapCentered = true;
	    }
	    
	    // Redraws the map with the markers just added.
	    mapView.invalidate(); 
	}//End private void updateMap()
	
	private void resetBounds() {
		minLatitude = Integer.MAX_VALUE;
		maxLatitude = Integer.MIN_VALUE;
		minLongitude = Integer.MAX_VALUE;
		maxLongitude = Integer.MIN_VALUE;
	}//End private void resetBounds()
	
    @Override
    protected boolean isRouteDisplayed() {
        // MapActivity requires this. It reports that no route is shown.
        return false;
    }//End protected boolean isRouteDisplayed()

	@Override
	public void onClick( View mView )
	{
		switch (mView.getId())
		{
			case R.id.ImageButton_Back:
				finish();
				break;
			case R.id.Button_Navigate:
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				// The URL has the user's coordinates as the start and the branch coordinates as
				// the destination, and ACTION_VIEW hands it to whatever app handles the link.
				intent.setData(Uri.parse("http://maps.google.com/maps?f=d&saddr=" + myLatitude + "," + myLongitude + "&daddr=" + branchInfo.lat + "," + branchInfo.lon + "&hl=tw"));
				startActivity(intent);
				break;
		}
	}//End
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		themePrefix = AppConfig.getLayoutStyle(this);
		// With theme "s00" the layout looked up is "s00_membership_card_branch_info".
		String layoutName = themePrefix + "_membership_card_branch_info";
    	int layoutId = getResources().getIdentifier(layoutName, "layout", getPackageName());
	    setContentView(layoutId);

	    readIntentExtras();
    	bindViews();
	}//End protected void onCreate(Bundle savedInstanceState)
    
    @Override
    public void onStart() {
        super.onStart();
        AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();
        AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
    }
}//End public class MembershipCardBranchInfo extends MapActivity implements OnClickListener
