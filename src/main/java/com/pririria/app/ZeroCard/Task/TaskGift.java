/*
 * Shows the user's profile header and a grid of gifts fetched from the server, and routes the user
 * to a gift's detail screen or to other task screens. onCreate fills the header from ProfilePrefs,
 * then loadGifts fetches the list on a worker thread while a cancelable progress dialog shows.
 * Each gift of type 1 to 4 becomes a map in boxList holding its name, points, a lazy image loader
 * and a click listener that opens TaskGiftDetail with request code 101. Results from the detail
 * chain and from TaskMenu (code 888) decide whether to open another screen and close this one, and
 * finish is overridden to need a second tap.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ImageCallback;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.GiftInfo;
import com.pririria.app.ZeroCard.profile.GiftList;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskGift extends Activity implements View.OnClickListener 
{
	private GridView gridView;
	private ProgressDialog progressDialog;
	private CardListAdapter adapter;
	
	/**
	 * Passed with boxViewIds to CardListAdapter; the five keys line up by position with the five
	 * view ids, and they are the keys each box map in addGiftBox fills.
	 */
	private String[] boxKeys = {"BoxTouch", "BoxImage", "BoxName", "BoxPoint", "BoxFull"};
	private int[] boxViewIds = {R.id.LinearLayout_Griditem, R.id.ImageView_Box, R.id.TextView_Name, R.id.TextView_Point, R.id.ImageView_Full};
	/**
	 * Filled on the handler's thread by the runnable fetchGifts posts, then handed to the adapter
	 * in loadGifts.
	 */
	private List<HashMap<String, Object>> boxList = new ArrayList<HashMap<String, Object>>();
	/**
	 * Created with the activity; worker threads post through it so that view changes run on that
	 * thread, in the order they were posted.
	 */
	private Handler handler = new Handler();
	/**
	 * Set when the user cancels the progress dialog; posted work checks it, so a cancelled load
	 * leaves the grid empty and images that arrive later are not set.
	 */
	private boolean cancelled = false;
	
	long lastBackTime = 0;		//上次按下返回鍵的時間
	/**
	 * Cleared just before navigating away after a result, so the finish call that follows closes
	 * at once instead of asking for a second tap.
	 */
	private boolean doubleTapExit = true;
	
	//----------------------------------------------------------------------------------------------------
	//Header
	//----------------------------------------------------------------------------------------------------
	private void setupHeader()
	{
		//Buttons
		this.findViewById(R.id.Button_TaskMenu).setOnClickListener(this);
	
		//Gridview
		gridView = (GridView)findViewById(R.id.GridView);
		
		//Imageviews
		String photo = ProfilePrefs.getPhoto(this);
	    // An empty stored photo leaves the layout's default picture in place.
	    if (!photo.equals(""))
	    {
	    	Bitmap myPicture = DialogHelper.decodeBase64Bitmap(photo);
			((ImageView)findViewById(R.id.ImageView_MyPicture)).setImageBitmap(myPicture);
	    }	
		
		//Textviews 
		((TextView)findViewById(R.id.TextView_MyName)).setText(ProfilePrefs.getName(this));
		((TextView)findViewById(R.id.TextView_MyPoint)).setText(ProfilePrefs.getBonus(this));
	}
	
	//----------------------------------------------------------------------------------------------------
	//Gift Box
	//----------------------------------------------------------------------------------------------------
	private void addGiftBox(final GiftInfo gift)
	{
		HashMap<String, Object> box = new HashMap<String, Object>();
		// The image is not fetched here; GiftImageLoader loads it on its first load call and
		// caches it for later calls.
		box.put("BoxImage", new GiftImageLoader(gift.giftPictureLink));
		box.put("BoxName", gift.giftName);
		box.put("BoxPoint", gift.point);
		// Stored as text, not as a View constant: a sold-out gift (quantity 0) gets "View.VISIBLE"
		// for its full-mark view, and any other quantity gets "View.INVISIBLE".
		box.put("BoxFull", gift.quantity == 0 ? "View.VISIBLE" : "View.INVISIBLE");
		box.put("BoxTouch", new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Bundle bundle = new Bundle();
				// TaskGiftDetail rebuilds the gift from these extras with readFromBundle.
				gift.writeToBundle(bundle);
				
	    		Intent intent = new Intent(TaskGift.this, TaskGiftDetail.class);
	    		intent.putExtras(bundle);
	    		// Request code 101 is matched in onActivityResult, where result 1003 from the
	    		// detail chain opens TaskRecord.
	    		startActivityForResult(intent, 101);
			}
		});
		boxList.add(box);
	}
	
	@SuppressWarnings("unchecked")
	private class GiftImageLoader implements ImageCallback
	{
		private String imageUrl;
		private Object cachedImage;
		
		public GiftImageLoader(String imageUrl)
		{
			this.imageUrl = imageUrl;
		}

		@Override
		public void load(final ImageResult result) 
		{
			// The first call starts a worker thread; once an image is cached, later calls post the
			// cached value straight back.
			if (cachedImage == null)
			{
				new Thread()
				{		
					@Override
					public void run()
					{
						Object image = TaskHelper.loadImage(imageUrl);
						if (image == null)
						{
							// A failed load caches the placeholder's resource id instead of a
							// bitmap, so setImage gets either kind of Object and the load is not
							// retried.
							image = R.drawable.gift_noimg;
						}
						cachedImage = image;
						final Object loadedImage = image;
						handler.post(new Runnable()
						{
							public void run()
							{
								// Skips the update when the gift load was cancelled; the cached
								// value is still kept for a later call.
								if (!cancelled)
								{									
									result.setImage(loadedImage);
								}
							}
						});
					}
				}.start();
			}
			else
			{
				handler.post(new Runnable()
				{
					public void run()
					{
						result.setImage(cachedImage);
					}
				});
			}		
		}
	}
		
	//----------------------------------------------------------------------------------------------------
	// Get gift list, then fill the grid.
	//----------------------------------------------------------------------------------------------------
	private void loadGifts()
	{
		cancelled = false;
		// The dialog can be cancelled by the user, but cancelling only sets the flag; the worker
		// thread still runs to the end.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener() 
		{	
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				cancelled = true;
			}
		});
		
		new Thread() 
		{		
			public void run() 
			{
				final boolean success = fetchGifts();
				// fetchGifts posts its own runnable before returning true, and posts on one
				// handler run in order, so boxList is already filled when this runnable builds the
				// adapter.
				handler.post(new Runnable() 
				{
					public void run() 
					{
						if (!cancelled)
						{							
							progressDialog.dismiss();
							if (success)
							{
								adapter = new CardListAdapter(TaskGift.this, boxList, R.layout.t_gift_griditem, boxKeys, boxViewIds);
								gridView.setAdapter(adapter);
							}
							else
							{
								// A null gift list from the server ends here with an alert instead
								// of a grid.
								DialogHelper.showAlertDialog(TaskGift.this, "", getString(R.string.t_data_adding), null);
							}
						}
					}
				});
			}
		}.start();
	}
	
	private boolean fetchGifts()
	{
		// Runs on the worker thread; a null list is the only failure case and reports false.
		final GiftList list = ZeroCardApi.getGiftList(this);
		if (list == null)
		{
			return false;
		}
		
		// boxList is only touched on the handler's thread, so the boxes are added there rather
		// than on this worker thread.
		handler.post(new Runnable()
		{
			public void run()
			{
				ArrayList<GiftInfo> items = list.gifts;
				for (int i = 0; i < items.size(); i++)
				{
					GiftInfo gift = items.get(i);
					// Gifts of any other type are left out; these four are the types
					// TaskGiftExchange builds a form for.
					if (gift.giftType == 1 || gift.giftType == 2 
								|| gift.giftType == 3 || gift.giftType == 4) 
						addGiftBox(gift);
				}
			}
		});
		
		return true;
	}

	// Requires a second tap within two seconds before closing
	public void finish()
	{
		// Android's default back handling calls finish, so the back key goes through this check
		// too.
		if (doubleTapExit)
		{
			long now = System.currentTimeMillis();
			// Example: a first call at 10000 ms stores 10000 and shows the toast; a call at 11500
			// ms is 1500 ms later, under 2000, so the activity closes, while a call at 12500 ms
			// would only store the new time. Because lastBackTime starts at 0, the first call only
			// shows the toast.
			if (now - lastBackTime < 2000)
			{
				super.finish();
			}
			else
			{
				lastBackTime = now;
				Toast.makeText(TaskGift.this, getString(R.string.t_touch_again_to_close), Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			super.finish();
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);

        	if (resultCode == RESULT_OK)
        	{
        		switch(requestCode)
        		{
        			case 101:
        				// Detail and exchange screens pass their code back under this same
        				// "gitfResult" key; only 1003 acts here, so 1002 leaves the grid shown.
        				int giftResult = data.getIntExtra("gitfResult", -1);
        				if (giftResult == 1003)
        				{
        					Intent i = new Intent(this, TaskRecord.class);
        				    startActivity(i); 
        				    doubleTapExit = false;
        	                this.finish();
        				}
        				break;
        			case 888:
        				// TaskMenu reports the chosen item under "menuClickKey"; each case turns
        				// off the double tap before finishing so the screen closes at once, and an
        				// unknown key does nothing.
        				int keyCode = data.getIntExtra("menuClickKey", -1);
        				Intent intent;
        				switch(keyCode)
        				{
        					case TaskMenu.MENU_CLICK_TASK_LIST:
        						intent = new Intent(this, TaskTaskList.class);
        						startActivity(intent); 
        						doubleTapExit = false;
        						finish();
        						break;
        					case TaskMenu.MENU_CLICK_TASK_RECORD:
        						intent = new Intent(this, TaskRecord.class);
        						startActivity(intent); 
        						doubleTapExit = false;
        						finish();
        						break;
        					case TaskMenu.MENU_CLICK_TASK_SETTING:
        						intent = new Intent(this, TaskSetting.class);
        						startActivity(intent); 
        						doubleTapExit = false;
        						finish();
        						break;
        					// Home opens no screen; it only closes this one.
        					case TaskMenu.MENU_CLICK_HOME:
        						doubleTapExit = false;
        						finish();
        						break;
        					case TaskMenu.MENU_CLICK_GAME:
        						intent = new Intent(this, TaskGame.class);
        						startActivity(intent); 
        						doubleTapExit = false;
        						finish();
        						break;
        				}
        				break;
        			
        		}
        	}
    }
	
	@Override
	public void onClick(View v) 
	{
		switch (v.getId())
		{
		case R.id.Button_TaskMenu:
			Intent intent = new Intent(this, TaskMenu.class);
			startActivityForResult(intent, 888);
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_gift_grid);
		
		setupHeader();
		
		loadGifts();
		
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		// Paired with trackScreenExit in onStop for each visible span.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
