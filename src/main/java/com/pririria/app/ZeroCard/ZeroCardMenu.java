/*
 * Runs the app's main menu screen: it picks a layout by style, wires the menu tiles to other
 * screens, shows a swipeable first-run tutorial, and loads banner, interstitial and delayed video
 * ads. On creation it may check once on a background thread for a newer store-name database and,
 * with the user's consent, download it, verify its SHA-1 against the server value and switch to
 * it. Once that finishes, or when no download is needed, it offers membership cards for suggested
 * stores that the user does not have yet. The worker threads and the UI share state through fields
 * and post their results back through one main-thread Handler. Leaving needs two back presses
 * within two seconds.
 */
package com.pririria.app.ZeroCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynomex.Ad;
import com.cynomex.AdListener;
import com.cynomex.CynoMexLayout;
import com.cynomex.InterstitialAd;
import com.cynomex.InterstitialVideoReq;
import com.cynomex.PushAd;
import com.cynomex.VideoAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.About.About;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CirclePageIndicator;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.EReceipt.EReceiptAdd;
import com.pririria.app.ZeroCard.EReceipt.EReceiptContent;
import com.pririria.app.ZeroCard.Illustration.Illustration;
import com.pririria.app.ZeroCard.MembershipCard.MembershipCardAddList;
import com.pririria.app.ZeroCard.MembershipCard.MembershipCardList;
import com.pririria.app.ZeroCard.Setting.Setting;
import com.pririria.app.ZeroCard.TaskLogin.TaskLogin;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.database.MembershipCardDatabase;
import com.pririria.app.ZeroCard.database.StoreDatabase;
import com.pririria.app.ZeroCard.model.StoreInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Menu activity that acts as the click listener for every menu tile, so onClick dispatches on the
 * view id.
 */
public class ZeroCardMenu extends Activity implements View.OnClickListener {

    /**
     * Video ad request built when the delayed runnable fires; its listener shows it as soon as
     * playback can start.
     */
    private InterstitialVideoReq videoAd;
    /**
     * Kept so onPause can remove the pending video ad from the handler.
     */
    private Runnable videoAdRunnable;
    
    /**
     * Default prefix, replaced in onCreate by the stored layout style before the layout name is
     * built.
     */
    private String layoutPrefix = "s00";
    
    /**
     * Assigned in onResume and read by the suggestion code to refresh the card count.
     */
    private TextView membershipCountView;

	/**
	 * Shared by the database check and the download, so the later dialog replaces the earlier
	 * reference.
	 */
	private ProgressDialog progressDialog;
    /**
     * Replaced by the background check with the server's upgrade info, which may be null; later
     * read by the download, the SHA-1 check and the success message.
     */
    private StoreInfo storeInfo = new StoreInfo();
	private Handler handler = new Handler();
    
	/**
	 * Set by the background check when the server's store database name differs from the stored
	 * one; it decides whether the download prompt appears.
	 */
	private boolean storeNameChanged = false;
	/**
	 * Set only by verifyStoreNameDbSha1 and read on the UI thread to choose the success or failure
	 * message.
	 */
	boolean dbChecksumOk = false;
    /**
     * Set by either progress dialog's cancel listener; a true value stops the posted UI step from
     * dismissing the dialog or showing anything more.
     */
    boolean downloadCancelled = false;
    
    /**
     * Time of the last back press that only showed the exit toast, compared against the next press
     * in finish().
     */
    long lastBackPressTime = 0;
    /**
     * When false, finish() closes at once without the two-press prompt, as the Setting tile needs.
     */
    private boolean confirmExit = true;

    /**
     * Builds a lowercase hex string, two digits per byte. The mask with 0xFF stops negative bytes
     * from sign-extending: -1 gives "ff", not "ffffffff". A single digit such as 0x0A's "a" is
     * padded to "0a", so a 20-byte SHA-1 digest always gives 40 characters.
     */
    private String bytesToHex(byte[] data)
    {
        String hex = "";
        for (byte aData : data) {
            String digits = Integer.toHexString(aData & 0XFF);
            if (digits.length() == 1)
                hex += ("0" + digits);
            else {
                hex += digits;
            }
        }
        return hex;
    }

    /**
     * Shows a push message carried in the "pushtext" extra as an alert. Null or empty text shows
     * nothing.
     */
    private void handlePushIntent(Intent intent){
    	Bundle bundle = intent.getExtras();
    	String pushtext = null;
    	if(bundle != null){
    		pushtext = bundle.getString("pushtext");
        	// Removes the extra from the activity's own intent, so a later read of getIntent()
        	// will not show the same message again.
        	this.getIntent().removeExtra("pushtext");
    	}
    	if(pushtext != null && !pushtext.equals("")){
			DialogHelper.showAlertDialog(ZeroCardMenu.this, "", pushtext, null);
    	}
    }

	private void bindClickListeners(){
		findViewById(R.id.RelativeLayout_MembershipCard).setOnClickListener(this);
		findViewById(R.id.RelativeLayout_Task).setOnClickListener(this);
		findViewById(R.id.RelativeLayout_Setting).setOnClickListener(this);
		findViewById(R.id.RelativeLayout_About).setOnClickListener(this);
		findViewById(R.id.RelativeLayout_Illustration).setOnClickListener(this);
		findViewById(R.id.RelativeLayout_EReceipt).setOnClickListener(this);
		findViewById(R.id.ImageView_HomeTeach).setOnClickListener(this);
		// The tutorial opens by itself only while the first-run flag is set. Clearing the flag
		// right away means it appears once, and after that only through its image button.
		if (AppConfig.isHomeTeach(this)) {
			showHomeTeach();
			AppConfig.setHomeTeach(this, false);
		}
	}

	InterstitialAd interstitialAd;

	/**
	 * Creates an interstitial, shows it as soon as it is received, and ignores failures and the
	 * end event.
	 */
	private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(ZeroCardMenu.this, "YOUR_CYNOMEX_APP_KEY");
        
        interstitialAd.setListener(new AdListener() {
        	@Override
        	public void onReceiveAd(Ad ad) {
        		// Posted to the main-thread handler so that show() runs on the UI thread whichever
        		// thread delivers the callback.
        		handler.post (new Runnable() {
					@Override
					public void run() {
	            		interstitialAd.show();
					}
				});
        	}
        	
        	@Override
        	public void onFailedToReceiveAd(Ad ad, CynoMexLayout.ErrorCode errorCode) {
        	}
        	
        	@Override
        	public void onEnd() {
        	}
        
        });
        
        interstitialAd.loadAd();
	}
	
	/**
	 * First step of the store database update. A cancelable progress dialog is shown, the upgrade
	 * info is fetched off the UI thread, and the outcome is posted back to choose between the
	 * download prompt and the card suggestions.
	 */
	private void checkStoreNameDb() {
		
		// Reset on each check so that a cancel from an earlier dialog does not block this one.
		downloadCancelled = false;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.database_check), false, true,
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					downloadCancelled = true;
				}
			});
		Thread thread = new Thread() {
    		@Override
			public void run() { 
    			storeInfo = ZeroCardApi.getUpgradeInfo();
    			if (storeInfo != null) {
    	    		// A parameter set counts as usable only when its name, URL and SHA-1 are all
    	    		// non-empty. Either the store set or the extra set is enough to go on to the
    	    		// name comparison.
    	    		Boolean dbParamsOk1 = !storeInfo.storeDbName.equals("") && !storeInfo.storeDbUrl.equals("") && !storeInfo.storeDbSha1.equals("");
    	    		Boolean dbParamsOk2 = !storeInfo.extraDbName.equals("") && !storeInfo.extraDbUrl.equals("") && !storeInfo.extraDbSha1.equals("");
   	    			if (dbParamsOk1 || dbParamsOk2) {
 	    		    	String currentDbName = AppConfig.getStoreNameDbVersion(ZeroCardMenu.this);
 	    		    	
    	    			// Only the store database name is compared with the stored version, even
    	    			// when it was the extra set that passed the check above.
    	    			if (!storeInfo.storeDbName.equals(currentDbName)) {
	    	    			storeNameChanged = true;
    	    			}
    	    		}
    			}
    			handler.post (new Runnable() {
    				@Override
    				public void run() {
    			    	// If the user cancelled, the dialog was already dismissed by the cancel,
    			    	// and no prompt or suggestion follows.
    			    	if (!downloadCancelled) {
    		    			progressDialog.dismiss();
    		    			if (storeNameChanged) {
    		    			    // A new store name is available.
    		    			    showStoreNameDownloadDialog();
    		    			} else if (!AppConfig.isSpecialAsk(ZeroCardMenu.this)) {
    		    				showMembershipCardSuggestions();
    		    			}
    		    		}
    				}
				});
    		}
		};
		thread.start();
	}
	
	/**
	 * Asks whether to download the new store database. Confirming runs the download and the SHA-1
	 * check on a worker thread, then shows the result, whose OK button leads to the card
	 * suggestions. Declining only logs.
	 */
	private void showStoreNameDownloadDialog() {
		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				progressDialog = ProgressDialog.show(ZeroCardMenu.this, "", getString(R.string.download_waiting), false, true,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								downloadCancelled = true;
							}
						});
				Thread thread = new Thread() {
		    		@Override
					public void run() { 
		    			// The suggestion flag is cleared before the download, so the suggestions
		    			// run again against the newly chosen database.
		    			AppConfig.setSpecialAsk(ZeroCardMenu.this, false);
		    		    Log.d("ZeroCard", "downloadStoreNameDB:" + storeNameChanged);
		    		    
		    			if (storeNameChanged) {
		    				downloadStoreNameDb();
		    				// Must run after the download has finished, since it hashes the file
		    				// that was just written under the new name.
		    				verifyStoreNameDbSha1();
		    			}
		    			handler.post (new Runnable() {
		    				@Override
		    				public void run() {
		    			    	if (!downloadCancelled) {
		    			    		progressDialog.dismiss();
		    			    		String message = "";
		    			    		if (storeNameChanged) {
		    			    			// The new Store Name db is ready.
	    			    				if (dbChecksumOk) {
	    			    					// Checksum OK
	    			    					message = getString(R.string.download_db_message_new_1) + " " + storeInfo.storeDbVersion + " " +
	    			    							getString(R.string.download_db_message_new_2) + "\n" +
	    			    							getString(R.string.download_db_message_new_3); 
	    			    				} else {
	    			    					// Checksum Error
	    			    					message = getString(R.string.download_store) + getString(R.string.download_fail);
	    			    				}
		    			    		}	
			    			    	// Success shows the new version number; a checksum mismatch
			    			    	// shows the failure text. Either way, dismissing the dialog
			    			    	// moves on to the suggestions.
			    			    	DialogHelper.showAlertDialog(ZeroCardMenu.this, "", message,
			    			    		new DialogInterface.OnClickListener () {
											@Override
			    			    			public void onClick(DialogInterface dialog, int which) {
												showMembershipCardSuggestions();
											}
			    			    		});
		    			    	}
		    				}
						});
		    		}
				};
				thread.start();
			}
		};
		
		DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
					Log.d("ZeroCard", "downloadCencel");
			}
		};
		
		DialogHelper.showConfirmDialog(this, "", getString(R.string.download_storename_choose), listener1, listener2);
	}
	
	/**
	 * Opens the current store database and lists type "2" stores marked ask_join "1" whose store
	 * id is not yet a saved card id. It then shows one confirm dialog per such store, all at once,
	 * and after that refreshes the card count and records that suggestions were made. If the store
	 * cursor is null, nothing is shown and the flag stays unset.
	 */
	private void showMembershipCardSuggestions() {
		ArrayList<StoreInfo2> storeList;
    	String storeName = AppConfig.getStoreNameDbVersion(this);
    	StoreDatabase db = new StoreDatabase(ZeroCardMenu.this, storeName + ".db");
    	db.open();

    	Cursor cursor;
		// When categories can be loaded the full type query is used; otherwise the basic query is
		// used.
		if (StoreDatabase.loadCategories(this) != null) {
			cursor = db.queryStoresByType("2");
		} else {
			cursor = db.queryStoresByTypeBasic("2");
		}
    	
    	if (cursor != null) {
    		storeList = new ArrayList<StoreInfo2>();
			while (cursor.moveToNext()) {
				
				String askJoin = cursor.getString(cursor.getColumnIndex("ask_join")).trim();
				if (askJoin.equals("1")) {
					// The store is suitable for suggestion.
					String storeId = cursor.getString(cursor.getColumnIndex("store_id")).trim();
					
					Boolean isCardIdInMembershipDb = false;
					// The membership database is opened and closed once for each candidate store.
					// Only an exact id match among the returned rows counts as already added.
					MembershipCardDatabase membershipDb = new MembershipCardDatabase(this);
					membershipDb.open();
					Cursor cursor2 = membershipDb.queryByCardId(storeId);
					if (cursor2.moveToFirst()) {
						do {
							if (storeId.equals(cursor2.getString(cursor2.getColumnIndex("cardId")))) {
								isCardIdInMembershipDb = true;
							}
						} while (cursor2.moveToNext());
					}
					cursor2.close();
					membershipDb.close();
					
					if (!isCardIdInMembershipDb) {
						// The card has not yet been added; it should be suggested.
						StoreInfo2 store = new StoreInfo2();
						store.askJoin = askJoin;
						store.storeId = storeId; 
						store.storeName = cursor.getString(cursor.getColumnIndex("store_name")).trim();
						store.joinType = cursor.getString(cursor.getColumnIndex("join_type")).trim();
						store.cardString = cursor.getString(cursor.getColumnIndex("card_str")).trim();
						storeList.add(store);
					}
	            }
			}
			cursor.close();
			
			if (storeList.size() != 0) {
				for (int i = 0; i < storeList.size(); i++) {
					final StoreInfo2 store = storeList.get(i);
					
					String promotionText = "";
					// If a store has several config rows, each one overwrites promotionText, so
					// the ask_text of the last row is shown. Invalid JSON is logged and leaves the
					// text as it was.
					Cursor cursor3 = db.queryConfigById(store.storeId);
					if (cursor3.moveToFirst()) {
						do {
							String configJsonCombo = cursor3.getString(cursor3.getColumnIndex("cfg_json"));
							if (configJsonCombo != null) {
								try {
									JSONObject configJson = new JSONObject(configJsonCombo);
									promotionText = configJson.optString("ask_text");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						} while (cursor3.moveToNext());
					}
					cursor3.close();
					DialogHelper.showConfirmDialog(this, "建立\"" + store.storeName + "\"會員卡",
							"ZeroCard推薦您建立 \"" + store.storeName + "\" 會員卡\n\n" + promotionText,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The join type decides how the card is created. "1" saves the
									// stored card string as a CODE_128 barcode at once. "2"
									// fetches a serial off the UI thread. "3" opens the add-card
									// screen with the store's fields in a bundle. Any other value
									// does nothing.
									if (store.joinType.equals("1")) {
										// This is an e-barcode.
										store.barcodeNumber = store.cardString;
										store.barcodeFormat = "CODE_128";
										// Save the card to the membership card database.
										MembershipCardDatabase membershipdb = new MembershipCardDatabase(ZeroCardMenu.this);
										membershipdb.open();
										membershipdb.insertCard(ZeroCardMenu.this, store);
										membershipdb.close();
									} else if (store.joinType.equals("2")) {
										Thread thread = new Thread() {
											@Override
											public void run() { 
												// Fetch a serial number for this store.
												String serial = ZeroCardApi.getSerial(ZeroCardMenu.this, store.storeId);
												// An empty serial means none was issued, so no card
												// is saved, but the count is still refreshed.
												if (!serial.equals("")) {
						    	    			    // A serial number is available.
													// Fetched serial number is formatted like a barcode here.
													store.barcodeNumber = serial;
													store.barcodeFormat = "CODE_128";
													// Save the card to the membership card database.
													MembershipCardDatabase membershipDb = new MembershipCardDatabase(ZeroCardMenu.this);
													membershipDb.open();
													membershipDb.insertCard(ZeroCardMenu.this, store);
													membershipDb.close();
												}
												// The count view can only be updated on the UI
												// thread, so the recount and setText are posted back
												// through the handler.
												handler.post (new Runnable() {
													@Override
													public void run() {
								    					MembershipCardDatabase db = new MembershipCardDatabase(ZeroCardMenu.this);
								    					db.open();
								    					int cardNumber = db.countAll();
								    					db.close();
								    					membershipCountView.setText(cardNumber + getString(R.string.membership_card_unit));
													}
												});
											}
										};
										thread.start();
									} else if (store.joinType.equals("3")) {
										// Open the add-card screen for this store.
										Intent intent3 = new Intent(ZeroCardMenu.this, MembershipCardAddList.class);
										Bundle bundle = new Bundle();
										store.writeToBundle(bundle);
										intent3.putExtras(bundle);
										startActivity(intent3);
									}
								}
							},
							null);
				}
			}
			// Closed only after the loop, because each dialog's promotion text was read from this
			// open database.
			db.close();
			
			// Update membership card count after return.
			MembershipCardDatabase membershipdb = new MembershipCardDatabase(ZeroCardMenu.this);
			membershipdb.open();
			int membershipCount = membershipdb.countAll();
			membershipdb.close();
			membershipCountView.setText(String.valueOf(membershipCount) + getString(R.string.membership_card_unit));
			
			// Mark the suggestion step as done.
			AppConfig.setSpecialAsk(ZeroCardMenu.this, true);
    	}
	}
	
	/**
	 * Streams the file at the store database URL into the app's database directory under the new
	 * name, in 4 KB chunks until read returns -1. The old file is left in place; only a passing
	 * SHA-1 check deletes it. URL and I/O failures are logged and not rethrown, so the checksum
	 * step then decides the outcome.
	 */
	private void downloadStoreNameDb() {
		try {
			String smartURL = storeInfo.storeDbUrl;
			URL url = new URL(smartURL);
			URLConnection ucon = url.openConnection();
			ucon.connect();
	        InputStream is = ucon.getInputStream(); // The input stream to read from
	        if (is != null && !is.equals("")) {
	            // The name is trimmed here and in the checksum step, so both refer to the same
	            // file.
	            String storeName = storeInfo.storeDbName.trim() + ".db";
	            File file = getDatabasePath(storeName);
	        	FileOutputStream os = new FileOutputStream(file); // The stream to write to
	            //Read bytes to the Buffer until there is nothing more to read(-1).
	            byte[] buffer = new byte[4096];
	            // write the contents to this new File.
	            int bytesRead;
	            while((bytesRead=is.read(buffer)) != -1){
	            	os.write(buffer, 0, bytesRead);
	            }
	            os.flush();
				os.close();
				is.close();
	    	} else {
	    		throw new RuntimeException("Inputstream is null");
	    	}
		} catch (MalformedURLException e) {
            e.printStackTrace();
            Log.d("ZeroCard", "Store Name Download MalformedURLException:" + e.toString());
		} catch (IOException e) {
            e.printStackTrace();
            Log.d("ZeroCard", "Store Name Download IOException:" + e.toString());
		}
	}
	
	/**
	 * Hashes the downloaded file in 8 KB blocks and compares the hex digest with the server's
	 * value, ignoring case. Only on a match is the old database file deleted and the new name
	 * stored as the current version.
	 */
	private void verifyStoreNameDbSha1() {
		Log.d("ZeroCard", "checkStoreNameDbBySHA1");
        try {
        	
            String newStoreName = storeInfo.storeDbName.trim() + ".db";
            File newStoreDbFile = getDatabasePath(newStoreName);

        	FileInputStream storeFIS = new FileInputStream(newStoreDbFile);
	    
		    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		    byte[] buffer = new byte[8192];
		    for (;;) {
		      int length = storeFIS.read(buffer);
		      if (length <= 0) {
		        break;
		      }
		      sha1.update(buffer, 0, length);
		    }
		    storeFIS.close();
		    byte[] digest = sha1.digest();
		    String checksum = "";
		    checksum = bytesToHex(digest);
		    checksum = checksum.toLowerCase();
		    String expectedChecksum = storeInfo.storeDbSha1.toLowerCase();
		    if (checksum.equals(expectedChecksum)) {
	    		dbChecksumOk = true;

	    		// The old name must be read before setStoreNameDbVersion below overwrites it;
	    		// otherwise the new file would be deleted instead.
	    		String oldStoreName = AppConfig.getStoreNameDbVersion(ZeroCardMenu.this) + ".db";
	    		File smartCardFile = new File(getDatabasePath(oldStoreName).getAbsolutePath());
	    		smartCardFile.delete();
	    		
    	    	AppConfig.setStoreNameDbVersion(ZeroCardMenu.this, storeInfo.storeDbName.trim());
		    } else {
		    	dbChecksumOk = false;
		    }
        } catch (NoSuchAlgorithmException e) { 
        	e.printStackTrace();
            Log.d("ZeroCard", "Store Name Check NoSuchAlgorithmException:" + e.toString());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("ZeroCard", "Store Name Check FileNotFoundException:" + e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("ZeroCard", "Store Name Check IOException:" + e.toString());
        }
	}
	
	/**
	 * Posts the video ad request after the delay stored in TaskPrefs. Then, on a worker thread, it
	 * refreshes those timing settings from the server. The delay for this run was read before the
	 * refresh started.
	 */
	private void scheduleVideoAd() {
		videoAdRunnable = new Runnable() {
			public void run() {
					videoAd = new InterstitialVideoReq(ZeroCardMenu.this,
							"YOUR_CYNOMEX_APP_KEY",
							new VideoAdListener() {
								@Override
								public void onClose() {
								}
		
								@Override
								public void onNofill() {
								}
		
								@Override
								public void onStart() {
									// Showing the ad on start and then removing the listener means
									// later callbacks from this request do nothing.
									videoAd.show();
									videoAd.removeListener();
								}
							});
					videoAd.load();
			}
		};
		handler.postDelayed(videoAdRunnable, TaskPrefs.getAdShowVideoMillis(this));
		
        // Refresh the ad timing settings in the background.
    	Thread thread = new Thread() {
    		@Override
			public void run() { 
    			ZeroCardApi.refreshSecSetting(ZeroCardMenu.this);
    		}
		};
		thread.start();
		
	}
	
	/**
	 * Shows the tutorial overlay with three inflated pages in a ViewPager tied to a circle
	 * indicator. The start button hides the overlay again.
	 */
	void showHomeTeach() {
        View panelView1 = findViewById(R.id.homeTeach);
        panelView1.setVisibility(View.VISIBLE);
        View updateButton = findViewById(R.id.Button_Menu_Start);
        updateButton.setOnClickListener (
        	new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        	        findViewById(R.id.homeTeach).setVisibility(View.GONE);
        		}
        	});
		final LayoutInflater inflater = getLayoutInflater();
		View view1 = inflater.inflate(R.layout.zc_home_teach1, null);
		View view2 = inflater.inflate(R.layout.zc_home_teach2, null);
		View view3 = inflater.inflate(R.layout.zc_home_teach3, null);
		final ArrayList<View> pageViews = new ArrayList<View>();
		pageViews.add(view1);
		pageViews.add(view2);
		pageViews.add(view3);
		ViewPager pager = (ViewPager)findViewById(R.id.ViewPager);
		pager.setAdapter(new HomeTeachPagerAdapter(pageViews));
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);
	}

	/**
	 * Pager adapter over a fixed list of views. Each page's view is also its key object, so
	 * isViewFromObject compares by identity.
	 */
	public class HomeTeachPagerAdapter extends PagerAdapter {
		private List<View> pageViews;

		public HomeTeachPagerAdapter(List<View> views){
			pageViews = views;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position){
			// Each view is added to the container once for its position and removed again in
			// destroyItem, since one view can have only one parent.
			container.addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			container.removeView(pageViews.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object){
			return view == object;
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}
	}	

    /**
     * Treats closing as a two-press exit. Example: a first call at 10000 ms records the time and
     * shows a toast; a second call at 11500 ms is 1500 ms later, under 2000, so the "smartCard"
     * database file is deleted if it exists and the activity closes. A second call at 12500 ms
     * would only restart the window.
     */
    @Override
    public void finish() {
    	if (confirmExit) {
	        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
	        	if (getDatabasePath("smartCard").exists()) {
		    	    boolean result = getDatabasePath("smartCard").delete();
		            Log.d("ZeroCard", "smartCard delete :" + result);
	        	}
	        	super.finish();
	        } else {
	        	lastBackPressTime = System.currentTimeMillis();
	    		Toast.makeText(this, getString(R.string.touch_again_to_close), Toast.LENGTH_SHORT).show();
	        }
    	} else {
    		super.finish();
    	}
    }
	
    /**
     * Each tile logs an analytics action and opens its screen. Setting also closes this menu, and
     * Illustration opens only with a network connection.
     */
    @Override
    public void onClick(View view) {
    	Intent intent;
        switch (view.getId()) {
        case R.id.ImageView_HomeTeach:
        	showHomeTeach();
        	break;
        case R.id.RelativeLayout_MembershipCard:
        	AnalyticsTracker.getInstance().trackAction(this, "MembershipCardButton");
        	intent = new Intent(ZeroCardMenu.this, MembershipCardList.class);
    		startActivity(intent);
    		break;
        case R.id.RelativeLayout_Task:
        	AnalyticsTracker.getInstance().trackAction(this, "TaskdButton");
        	intent = new Intent(ZeroCardMenu.this, TaskLogin.class);
    		startActivity(intent);
    		break;
        case R.id.RelativeLayout_EReceipt:
        	AnalyticsTracker.getInstance().trackAction(this, "EReceiptButton");
        	// An empty stored e-receipt number means none has been registered yet, so the add
        	// screen opens instead of the content screen.
        	if (AppConfig.getEReceiptNumber(this).equals("")) {
				intent = new Intent(ZeroCardMenu.this, EReceiptAdd.class);
			} else {
				intent = new Intent(ZeroCardMenu.this, EReceiptContent.class);
			}
    		startActivity(intent);
    		break;
        case R.id.RelativeLayout_Setting:
        	AnalyticsTracker.getInstance().trackAction(this, "SettingButton");
        	intent = new Intent(ZeroCardMenu.this, Setting.class);
    		startActivity(intent);
    		// Cleared before finish() so the menu closes at once without asking for a second
    		// press.
    		confirmExit = false;
    		finish();
    		break;
        case R.id.RelativeLayout_Illustration:
        	AnalyticsTracker.getInstance().trackAction(this, "IllustrationButton");
        	if (DialogHelper.isNetworkAvailable(ZeroCardMenu.this)) {
        		intent = new Intent(ZeroCardMenu.this, Illustration.class);
        		startActivity(intent);
        	} else {
    			Toast.makeText(this,getString(R.string.no_internet_no_data),Toast.LENGTH_SHORT).show();
        	}
            break;
        case R.id.RelativeLayout_About:
        	AnalyticsTracker.getInstance().trackAction(this, "AboutButton");
        	intent = new Intent(ZeroCardMenu.this, About.class);
    		startActivity(intent);
    		break;
        }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

   		((MyApp) getApplicationContext()).start();
   		
   		// The stored style prefix picks the layout by name; for example the prefix "s00" looks up
   		// the layout "s00_zc_menu".
   		layoutPrefix = AppConfig.getLayoutStyle(this);
    	String viewName = layoutPrefix + "_zc_menu";
        int layoutId = getResources().getIdentifier(viewName, "layout", getPackageName());
        setContentView(layoutId);
		
		// Scheduled before the rest of setup; onPause cancels it if the user leaves before the
		// delay ends.
		scheduleVideoAd();
		
		bindClickListeners();
		
	    // The check flag is set before the check starts, so later creations skip the database
	    // check while the flag stays set. Without a network connection the check is skipped and
	    // the flag is left unset.
	    if (DialogHelper.isNetworkAvailable(ZeroCardMenu.this) && !AppConfig.isCheckDb(ZeroCardMenu.this)) {
	    	AppConfig.setCheckDb(ZeroCardMenu.this, true);
	        checkStoreNameDb();
	    }

        PushAd.enablePush(this, "YOUR_CYNOMEX_APP_KEY");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // Interstitial
        loadInterstitialAd();
        
        // Invites a user without a task login to the task screens, at most once a day.
        DialogHelper.showTaskPrompt(this);
        
        // For push message handling in case this activity is not in the front
        // when the push message is received.
        handlePushIntent(getIntent());
    }
    
	@Override
	protected void onNewIntent(Intent intent) {
        // Handles a push that arrives while this activity already exists, which does not pass
        // through onCreate.
        handlePushIntent(intent);
		super.onNewIntent(intent);
	}

    @Override
    protected void onDestroy() {
		((MyApp) getApplicationContext()).stop();
		super.onDestroy();
	}

    @Override
    protected void onPause() {
		// Cancel the scheduled video Ad.
		if(videoAdRunnable != null){
			// Removes the delayed video ad so it will not appear after the user has left this
			// screen.
			handler.removeCallbacks(videoAdRunnable);
		}
		super.onPause();
    }

    @Override
    protected void onResume() {
    	super.onResume();

    	// Looked up on every resume. It sets the field that the suggestion dialogs later update,
    	// and it recounts cards that other screens may have added.
    	membershipCountView = (TextView) findViewById(R.id.TextView_MembershipNumber);
    	MembershipCardDatabase db = new MembershipCardDatabase(this);
    	db.open();
    	int cardNumber = db.countAll();
    	db.close();
    	membershipCountView.setText(cardNumber + getString(R.string.membership_card_unit));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Screen-view tracking is labeled with the app's version name and matched by the exit
		// event in onStop.
		AnalyticsTracker.getInstance().trackScreenWithLabel(this, "ZeroCardMenu", DialogHelper.getVersionName(this));
	}
	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, "ZeroCardMenu");
	}
}
