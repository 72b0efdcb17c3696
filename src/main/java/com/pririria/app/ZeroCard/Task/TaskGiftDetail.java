/*
 * Shows one gift, rebuilt from the intent's GiftInfo extras, with its name, points, an HTML
 * description in a WebView and a picture loaded on a worker thread. The exchange button is locked
 * when quantity is zero; otherwise it opens TaskGiftExchange with request code 102 and passes the
 * picture as the path of a cached PNG file. Result codes 1002 and 1003 that come back from that
 * chain are handed on unchanged to the caller, and then this screen closes.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.profile.GiftInfo;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TaskGiftDetail extends Activity implements View.OnClickListener
{
	/**
	 * Written by the image thread, then read on the UI thread by the posted runnable and by the
	 * exchange click.
	 */
	private Bitmap picture;
	private GiftInfo gift = new GiftInfo();
	private Handler handler = new Handler();
	
	private void readIntent()
	{
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();	
		gift.readFromBundle(bundle);
	}
	
	private void initViews()
	{
		//Buttons
		this.findViewById(R.id.Button_Back).setOnClickListener(this);
		this.findViewById(R.id.Button_Exchange).setOnClickListener(this);
		
		//Textviews
		((TextView)findViewById(R.id.TextView_GiftName)).setText(gift.giftName);
		((TextView)findViewById(R.id.TextView_GiftPoint)).setText(gift.point);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
		
		WebView webView = (WebView)findViewById(R.id.WebView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		
		WebSettings webSettings = webView.getSettings();
		// JavaScript is on for the gift's HTML, which is loaded as data rather than fetched from a
		// URL.
		webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() 
		{
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) 
			{
				// The progress bar shows while a page loads and hides when it finishes; both
				// updates go through the handler.
				handler.post(new Runnable() 
				{
					public void run() 
					{
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				
				super.onPageStarted(view, url, favicon);
		    }

			@Override
		    public void onPageFinished(WebView view, String url) 
			{
				handler.post(new Runnable() 
				{
					public void run() 
					{
						progressBar.setVisibility(View.GONE);
					}
				});
				
				super.onPageFinished(view, url);
		    }
		});
		// Relative links in giftHtml resolve against the base URL given first; the last argument
		// is the URL kept for history.
		webView.loadDataWithBaseURL("http://rewards.example/", gift.giftHtml, "text/html", "utf-8", "http://rewards.example/");
		
		//Imageviews
		String photo = ProfilePrefs.getPhoto(this);
	    if (!photo.equals(""))
	    {
	    	Bitmap myPicture = DialogHelper.decodeBase64Bitmap(photo);
			((ImageView)findViewById(R.id.ImageView_MyPicture)).setImageBitmap(myPicture);
	    }	
		
		//Textviews 
		((TextView)findViewById(R.id.TextView_MyName)).setText(ProfilePrefs.getName(this));
		((TextView)findViewById(R.id.TextView_MyPoint)).setText(ProfilePrefs.getBonus(this));
		
		new Thread()
		{
			public void run()
			{
				// When the load fails, picture stays null. The image view keeps its default, and
				// no BitmapImage extra is later passed on.
				picture = TaskHelper.loadImage(gift.giftPictureLink);
				handler.post(new Runnable()
				{
					public void run()
					{
						if (picture != null)
						{
							ImageView imgView = (ImageView)findViewById(R.id.ImageView_Picture);
							imgView.setImageBitmap(picture);
						}
					}
				});
			}
		}.start();
		
		// A sold-out gift shows the same full mark as in the grid.
		if(gift.quantity == 0)
		{
			Button exchangeBtn = (Button)findViewById(R.id.Button_Exchange);
			// This must come after setOnClickListener at the top of initViews, since setting a
			// listener marks the view clickable again; the locked background and text show the
			// state.
			exchangeBtn.setClickable(false);
			exchangeBtn.setBackgroundResource(R.drawable.bottom_btn_lock);
			exchangeBtn.setText(this.getResources().getString(R.string.gift_full_btn));
			
			this.findViewById(R.id.ImageView_Full).setVisibility(View.VISIBLE);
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
        			case 102:
        				int giftResult = data.getIntExtra("gitfResult", -1);
        				Intent i;
        				Bundle bundle;
        				// Only these two codes are passed back, each in a fresh intent under the
        				// same "gitfResult" key, so TaskGift reads them as if they came from here;
        				// any other code leaves this screen open.
        				switch(giftResult)
        				{
        					case 1002:
        						//goto gift box
        						i = new Intent();
        						bundle = new Bundle();
        						bundle.putInt("gitfResult", 1002);
        						i.putExtras(bundle);
        						setResult(RESULT_OK, i);
        						this.finish();
        						break;
        					case 1003:
            					//goto task record
            					i = new Intent();
            					bundle = new Bundle();
            					bundle.putInt("gitfResult", 1003);
            					i.putExtras(bundle);
            					setResult(RESULT_OK, i);
            					this.finish();
            					break;
        				}
        				break;
        		}
        	}
       
    }
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.Button_Back:
				finish();
				break;
			case R.id.Button_Exchange:
				Bundle bundle = new Bundle();
				gift.writeToBundle(bundle);
	    		Intent intent = new Intent(this, TaskGiftExchange.class);
	    		intent.putExtras(bundle);
	    		// The picture goes on as a file in the cache folder, named by its path in the
	    		// BitmapImage extra: a bitmap in the intent can pass the binder's size limit. No
	    		// path goes on if the exchange button is pressed before the image thread finishes.
	    		if (picture != null)
	    		{
	    			// The same file name is reused, so each exchange tap overwrites the previous
	    			// picture.
	    			File file = new File(getCacheDir(), "gift_picture.png");
	    			try
	    			{
	    				FileOutputStream out = new FileOutputStream(file);
	    				// The quality value of 100 is ignored for PNG, which is lossless.
	    				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
	    				out.close();
	    				intent.putExtra("BitmapImage", file.getPath());
	    			}
	    			catch (IOException e)
	    			{
	    				// On a write failure the exchange screen still opens, only without a
	    				// picture path.
	    				e.printStackTrace();
	    			}
	    		}
	    		// Request code 102 is matched in onActivityResult above.
	    		startActivityForResult(intent, 102);
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.t_gift_detail);
		
	    // readIntent must run first, since initViews reads the gift it fills.
	    readIntent();
	    initViews();
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}

}
