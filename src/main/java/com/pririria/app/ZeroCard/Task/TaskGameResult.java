/*
 * Shows the outcome of a fortune draw. The point value passed in the launching intent picks a
 * result image, and the Facebook buttons share that image as a photo. onCreate reads the points,
 * builds the view, starts loading an interstitial video ad and sets up the share dialog, whose
 * callbacks arrive through onActivityResult. Meanwhile a background thread refreshes the profile
 * from the server and stores the new bonus. Screen entry and exit are reported to analytics.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.cynomex.InterstitialVideoReq;
import com.cynomex.VideoAdListener;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;
import com.pririria.app.ZeroCard.api.ZeroCardApi;

public class TaskGameResult extends Activity {

	/**
	 * Drawable id of the shown image; sharePhoto decodes this same resource, so it has to be set
	 * in setupResultView before either share button can be pressed.
	 */
	private int resultImageRes;
	private String point = "0";

	CallbackManager callbackManager;
	ShareDialog shareDialog;
	/**
	 * Only saved and restored across recreation under pendingPublishReauthorization; nothing else
	 * here reads it.
	 */
	private boolean pendingPublish = false;
	private InterstitialVideoReq interstitialAd;

	private void loadPointData() {
		// Requires a "point" string extra; TaskGameStart supplies it from the points of a
		// successful draw.
		point = getIntent().getExtras().getString("point");
		Log.d("point", point);
		// 重新取得資料並儲存
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProfilePrefs prefs = ZeroCardApi
						.getProfile(TaskGameResult.this, 4);
				if (prefs != null) {
					ProfilePrefs.setBonus(TaskGameResult.this, prefs.bonus);
				}
			}
		}).start();
	}

	private void setupResultView() {
		findViewById(R.id.Button_Sure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		ImageView result = (ImageView) findViewById(R.id.ImageView_Result);

		// Points other than 1, 3 or 100 keep this default image.
		resultImageRes = R.drawable.chieng_001;
		// Math.random() is below 1, so this gives 0 to 3 and indexes one of the four variants; for
		// example, 0.6 * 4 = 2.4 gives index 2.
		int random = (int)(Math.random() * 4);
		if (point.equals("1")) {
			int[] list = { R.drawable.chieng_002, R.drawable.chieng_002_1,
					R.drawable.chieng_002_2, R.drawable.chieng_002_3 };
			if(random==list.length){
				random=0;
			}
			resultImageRes = list[random];
		} else if (point.equals("3")) {
			int[] list = { R.drawable.chieng_003, R.drawable.chieng_003_1,
					R.drawable.chieng_003_2, R.drawable.chieng_003_3 };
			if(random==list.length){
				random=0;
			}
			resultImageRes = list[random];
		} else if (point.equals("100")) {// 再 齣到100 就真的幸運了
			resultImageRes = R.drawable.chieng_004;
			findViewById(R.id.LinearLayout_Bottom).setVisibility(View.GONE);
			findViewById(R.id.LinearLayout_FB_Share_Ok).setVisibility(
					View.VISIBLE);
		}
		result.setImageResource(resultImageRes);

		// =========== facebook
		findViewById(R.id.Button_FB).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sharePhoto();
			}
		});
		findViewById(R.id.Button_FB_Share_Ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sharePhoto();
					}
				});
		// =========== facebook
	}

	private void loadInterstitialAd() {
		interstitialAd = new InterstitialVideoReq(
				TaskGameResult.this,
				"YOUR_CYNOMEX_APP_KEY",
				new VideoAdListener() {
					public void onClose() {
					}

					public void onNofill() {
					}

					public void onStart() {
						interstitialAd.show();
						interstitialAd.removeListener();
					}
				});
		interstitialAd.load();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_game_result);

		if (savedInstanceState != null) {
			pendingPublish = savedInstanceState.getBoolean(
					"pendingPublishReauthorization", false);
		}
		loadPointData();
		setupResultView();
		loadInterstitialAd();

		
		// The callback manager and share dialog are created after this call; the share buttons
		// wired earlier only use them when clicked, after onCreate has returned.
		FacebookSdk.sdkInitialize(this.getApplicationContext());
		// ==========facebook start
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void	onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }

            @Override
            public void onSuccess(Sharer.Result result) {

            }
        });

		// ==========facebook end
	}

	public void sharePhoto() {
		// Does nothing when photo content cannot be shown; otherwise the chosen result drawable is
		// decoded to a bitmap and offered as a single-photo post.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			Bitmap image = BitmapFactory.decodeResource(this.getResources(),
					resultImageRes);
			SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
			SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo)
					.build();
			shareDialog.show(content);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result here is how the share dialog's registered callback learns the
		// outcome; without it those callbacks never run.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("pendingPublishReauthorization", pendingPublish);
	}

	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this,
				getClass().getName());
	}
}
