/*
 * Lets the user pick a one-to-five star rating for a store and sends it to the server. The star
 * buttons store 2, 4, 6, 8 or 10 in selectedStar and redraw through updateStars. OK checks the
 * network, then submitRating posts the review on a worker thread. It returns the value as myStar
 * in the result before finishing. The starting value comes from the myStar extra, where an empty
 * string means no star chosen.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;

public class MembershipCardStoreStar extends Activity implements View.OnClickListener {

	private String themePrefix = "s00";	
	/**
	 * Drawable ids resolved from the theme prefix in onCreate, such as s00_icon_star_on.
	 */
	private int starOnRes;
	private int starOffRes;
	private ImageButton star1Button;
	private ImageButton star2Button;
	private ImageButton star3Button;
	private ImageButton star4Button;
	private ImageButton star5Button;
	private ProgressDialog loadingDialog;
	private Handler handler = new Handler();
	private String storeId;
	private String myStar;
	/**
	 * 0 means no star chosen; otherwise the value is even, from 2 to 10.
	 */
	private int selectedStar = 0;
	
	// The rating is stored as 2, 4, 6, 8 or 10; each lit star stands for 2
	private void updateStars(int star) {
		switch(star) {
			// Any value not listed, such as 0 or an odd number, turns all five stars off.
			default: {
				star1Button.setImageResource(starOffRes);
				star2Button.setImageResource(starOffRes);
				star3Button.setImageResource(starOffRes);
				star4Button.setImageResource(starOffRes);
				star5Button.setImageResource(starOffRes);
				break;
			}
			case 2: {
				star1Button.setImageResource(starOnRes);
				star2Button.setImageResource(starOffRes);
				star3Button.setImageResource(starOffRes);
				star4Button.setImageResource(starOffRes);
				star5Button.setImageResource(starOffRes);
				break;
			}
			case 4: {
				star1Button.setImageResource(starOnRes);
				star2Button.setImageResource(starOnRes);
				star3Button.setImageResource(starOffRes);
				star4Button.setImageResource(starOffRes);
				star5Button.setImageResource(starOffRes);
				break;
			}
			case 6: {
				star1Button.setImageResource(starOnRes);
				star2Button.setImageResource(starOnRes);
				star3Button.setImageResource(starOnRes);
				star4Button.setImageResource(starOffRes);
				star5Button.setImageResource(starOffRes);
				break;
			}
			case 8: {
				star1Button.setImageResource(starOnRes);
				star2Button.setImageResource(starOnRes);
				star3Button.setImageResource(starOnRes);
				star4Button.setImageResource(starOnRes);
				star5Button.setImageResource(starOffRes);
				break;
			}
			case 10: {
				star1Button.setImageResource(starOnRes);
				star2Button.setImageResource(starOnRes);
				star3Button.setImageResource(starOnRes);
				star4Button.setImageResource(starOnRes);
				star5Button.setImageResource(starOnRes);
				break;
			}
		}
	}
	
	/**
	 * Requires extras to be present. myStar is read as a string and parsed in onCreate.
	 */
	private void readExtras() {
		Bundle bundle = getIntent().getExtras();
		storeId = bundle.getString("storeId");
		myStar = bundle.getString("myStar");
	}
	
	private void setupViews() {
		findViewById(R.id.Button_Cancel).setOnClickListener(this);
		findViewById(R.id.Button_OK).setOnClickListener(this);
		star1Button = (ImageButton)findViewById(R.id.ImageButton_Star1);
		star2Button = (ImageButton)findViewById(R.id.ImageButton_Star2);
		star3Button = (ImageButton)findViewById(R.id.ImageButton_Star3);
		star4Button = (ImageButton)findViewById(R.id.ImageButton_Star4);
		star5Button = (ImageButton)findViewById(R.id.ImageButton_Star5);
		
		star1Button.setOnClickListener(this);
		star2Button.setOnClickListener(this);
		star3Button.setOnClickListener(this);
		star4Button.setOnClickListener(this);
		star5Button.setOnClickListener(this);
		
		// Draws the starting rating from the extra before any click.
		updateStars(selectedStar);
	}
	
	/**
	 * The review text is sent empty, with only the numeric rating. After the call returns, the
	 * main thread dismisses the dialog, sets RESULT_OK with myStar and finishes. Cancelling the
	 * dialog does not stop the upload.
	 */
	public void submitRating() {
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.waiting), false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		new Thread() {
			@Override
			public void run() {
				// Push star
				ZeroCardApi.addReview(DialogHelper.getDeviceId(MembershipCardStoreStar.this), storeId, "", String.valueOf(selectedStar));

				// Finish
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadingDialog.dismiss();
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// This is the value that was sent, which is 0 if OK was pressed without
						// choosing a star.
						bundle.putString("myStar", String.valueOf(selectedStar));
						intent.putExtras(bundle);
						
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			};
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.Button_Cancel: {
				// Finishing without setResult returns RESULT_CANCELED, so the caller keeps its
				// values.
				finish();
				break;
			}
			case R.id.ImageButton_Star1: {
				selectedStar = 2;
				updateStars(selectedStar);
				break;
			}
			case R.id.ImageButton_Star2: {
				selectedStar = 4;
				updateStars(selectedStar);
				break;
			}
			case R.id.ImageButton_Star3: {
				selectedStar = 6;
				updateStars(selectedStar);
				break;
			}
			case R.id.ImageButton_Star4: {
				selectedStar = 8;
				updateStars(selectedStar);
				break;
			}
			case R.id.ImageButton_Star5: {
				selectedStar = 10;
				updateStars(selectedStar);
				break;
			}
			case R.id.Button_OK: {
				// With no network, the alert is shown and the screen stays open for another try.
				if(!DialogHelper.isNetworkAvailable(this)) {
					DialogHelper.showAlertDialog(this, "", getString(R.string.no_internet_no_star), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							
						}
					});
				} else {
					submitRating();
				}
				break;
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        themePrefix = AppConfig.getLayoutStyle(this);
        String layout = themePrefix + "_membership_card_store_star";
        int layoutId = getResources().getIdentifier(layout, "layout", getPackageName());
        setContentView(layoutId);
        
        // getIdentifier yields 0 when no drawable by that name exists for the theme.
        String starOnName = themePrefix + "_icon_star_on";
        String starOffName = themePrefix + "_icon_star_off";
        starOnRes = getResources().getIdentifier(starOnName, "drawable", getPackageName());
        starOffRes = getResources().getIdentifier(starOffName, "drawable", getPackageName());
        
        readExtras();
        // An empty extra starts with no stars. Any other value must parse as an integer; for
        // example, "6" lights three stars.
        if(myStar.equals("")) {
        	selectedStar = 0;
        } else {
        	selectedStar = Integer.valueOf(myStar);
        }
		setupViews();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
}
