/*
 * Shows a store's comments under two tabs, fetched from ZeroCardApi.getComments with type "2" for
 * the all tab and "4" for the my tab. Each tab keeps its own cached list of row maps, plus a flag
 * saying whether it still needs a fetch. loadComments fetches on a worker thread, then on the main
 * thread appends rows and calls refreshAdapter, which restyles both tabs for tabIndex and binds
 * that tab's list. Leaving a comment opens MembershipCardCommentWrite with request 105; a
 * RESULT_OK return clears both caches and reloads the all tab.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.model.ItemRecord;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MembershipCardComment extends Activity implements View.OnClickListener{
	
	/**
	 * Replaced in onCreate; it prefixes the layout, drawable and colour names looked up by
	 * getIdentifier.
	 */
	private String resourcePrefix = "s00";
	
	// Store info, views, adapter and comment data
	private StoreInfo2 storeInfo = new StoreInfo2();
	private TextView storeNameView;
	private Button allTab;
	private Button myTab;
	private ListView listView;
	private CardListAdapter adapter;
	// Key Array and Value Array for adapter
	 private String[] listKeys = new String[]
			            { "commentName", "commentContent",  "commentTime", "reply", "replyContent", "replyTime" };
	 private int[] listViewIds = new int[]
			            { R.id.TextView_Name, R.id.TextView_Content, R.id.TextView_Time, R.id.LinearLayout_Reply, R.id.TextView_ReplyContent, R.id.TextView_ReplyTime };
	/**
	 * Holds the type "2" rows; myComments holds the type "4" rows.
	 */
	private List<HashMap<String, Object>> allComments = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> myComments = new ArrayList<HashMap<String, Object>>();
	private ProgressDialog progressDialog;
	private Handler handler = new Handler();
	private int tabIndex = 0; // 0: "All comments", 1: "My comments"
	/**
	 * False because onCreate already loads the all tab. myNeedsLoad starts true so the first
	 * my-tab tap fetches. Each flag is cleared when its load starts, not when it finishes.
	 */
	private boolean allNeedsLoad = false;
	private boolean myNeedsLoad = true;

	// Read intent extras from the calling Intent
	private void readIntentExtras() {
		Bundle bundle = this.getIntent().getExtras();
		storeInfo.readFromBundle(bundle);
	}
	
	// Add comment item
	private void addCommentItem(final ItemRecord itemRecord, String type) {
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("commentName", itemRecord.title);
		item.put("commentContent", itemRecord.description);
		item.put("commentTime", itemRecord.commentTime);
		// With no reply, the row gets "GONE" and no replyContent or replyTime keys.
		if (itemRecord.reply.equals("")) {
			item.put("reply", "GONE");
		}
		else {
			item.put("reply", "VISIBLE");
			item.put("replyContent", itemRecord.reply);
			// updatedTs is multiplied by 1000L so the product is computed as a long. For example,
			// 1500000000 becomes 1500000000000, which would overflow an int.
			item.put("replyTime", DialogHelper.formatDateTime(itemRecord.updatedTs * 1000L));
		}
		
		// Rows of any other type are dropped.
		if (type.equals("2"))
			allComments.add(item);
		else if (type.equals("4"))
			myComments.add(item);
	}	
	
	// Load comments
	private void loadComments(final String type) {
		// The listener is empty: cancelling hides the dialog, but the fetch still runs and its
		// rows are still added.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				
				}
				});
		
		// The API call runs off the main thread. Its result is final so the posted Runnable can
		// read it.
		new Thread() {
			public void run() {
				// Fetch comments
				final List<ItemRecord> records = fetchComments(type);
				
				// Populate comments
				handler.post(new Runnable() {
					public void run() {
						// The adapter shows whichever tab is current when the fetch ends, not
						// necessarily the type just fetched. The lists change only here, on the
						// main thread.
						progressDialog.dismiss();
						for (ItemRecord itemRecord : records)
							addCommentItem(itemRecord, type);
						refreshAdapter();
					}
				});
			}
		}.start();
	}
	
	// Bind views
	private void bindViews() {
		findViewById(R.id.ImageButton_Back).setOnClickListener(this);
		findViewById(R.id.Button_LeaveMessage).setOnClickListener(this);
		allTab = (Button) findViewById(R.id.Button_AllMsg);
		myTab = (Button) findViewById(R.id.Button_MyMsg);
		allTab.setOnClickListener(this);
		myTab.setOnClickListener(this);
		
		storeNameView = (TextView) findViewById(R.id.TextView_StoreName);
		storeNameView.setText(storeInfo.storeName);
		
		listView = (ListView) findViewById(R.id.ListView_Comment);
	}
	
	// Fetch comments
		private List<ItemRecord> fetchComments(String type) {		
			// Only element 0 of the returned array is used, cast to a list of ItemRecord.
			List<ItemRecord> list = (ArrayList<ItemRecord>) ZeroCardApi.getComments(DialogHelper.getDeviceId(this),storeInfo.storeId, type)[0];
	
			List<ItemRecord> records = new ArrayList<ItemRecord>();
			int rows = list.size();
			for (int i=0; i<rows; ++i) {
				ItemRecord itemRecord = new ItemRecord();
				itemRecord.title = list.get(i).title;
				itemRecord.description = list.get(i).description;
				// Keeps only the first 16 characters. A shorter commentTime throws
				// StringIndexOutOfBoundsException.
				itemRecord.commentTime = list.get(i).commentTime.substring(0, 16);
				itemRecord.reply = list.get(i).reply;
				itemRecord.updatedTs = list.get(i).updatedTs;
				
				records.add(itemRecord);
			}
			return records;
		}
	
	
	// Refresh adapter
	private void refreshAdapter() {
		// Refresh list view adapter
		String itemLayout = resourcePrefix + "_membership_card_comment_listitem";
		int itemLayoutId = getResources().getIdentifier(itemLayout, "layout", getPackageName());
		
		// The active tab gets the "_click" background and colour "_color_a25". The inactive tab
		// gets the plain background and "_color_a24".
		if (tabIndex == 0) {
			// All comments
			String tabAllBackground = resourcePrefix + "_tab_l_click";	
			int tabAllBackGroundId = getResources().getIdentifier(tabAllBackground, "drawable", getPackageName());
			
			String tabMyBackground = resourcePrefix + "_tab_r";
			int tabMyBackGroundId = getResources().getIdentifier(tabMyBackground, "drawable", getPackageName());
			
			String tabAllColor = resourcePrefix + "_color_a25";
			int tabAllColorId = getResources().getIdentifier(tabAllColor, "color", getPackageName());
			
			String tabMyColor = resourcePrefix + "_color_a24";
			int tabMyColorId = getResources().getIdentifier(tabMyColor, "color", getPackageName());
			
			allTab.setBackgroundResource(tabAllBackGroundId);
			myTab.setBackgroundResource(tabMyBackGroundId);
			allTab.setTextColor(getResources().getColor(tabAllColorId));
			myTab.setTextColor(getResources().getColor(tabMyColorId));
			
			adapter = new CardListAdapter(
					MembershipCardComment.this, 
					allComments, 
					itemLayoutId,
					listKeys, 
					listViewIds);
		} else if (tabIndex == 1) {
			// My comments
			String tabAllBackground = resourcePrefix + "_tab_l";	
			int tabAllBackGroundId = getResources().getIdentifier(tabAllBackground, "drawable", getPackageName());
			
			String tabMyBackground = resourcePrefix + "_tab_r_click";
			int tabMyBackGroundId = getResources().getIdentifier(tabMyBackground, "drawable", getPackageName());
			
			String tabAllColor = resourcePrefix + "_color_a24";
			int tabAllColorId = getResources().getIdentifier(tabAllColor, "color", getPackageName());
			
			String tabMyColor = resourcePrefix + "_color_a25";
			int tabMyColorId = getResources().getIdentifier(tabMyColor, "color", getPackageName());
			
			allTab.setBackgroundResource(tabAllBackGroundId);
			myTab.setBackgroundResource(tabMyBackGroundId);
			allTab.setTextColor(getResources().getColor(tabAllColorId));
			myTab.setTextColor(getResources().getColor(tabMyColorId));
			
			adapter = new CardListAdapter(
					MembershipCardComment.this, 
					myComments, 
					itemLayoutId,
					listKeys, 
					listViewIds);
		}
		// A new adapter is set each time, so switching tabs rebinds from the cached list without
		// fetching.
		listView.setAdapter(adapter);
	}
	
	// Activity result
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 105 matches the request code used when opening MembershipCardCommentWrite.
		switch (requestCode) {
		case 105:
			if (resultCode == RESULT_OK) {
				// After a new comment both lists are cleared and the empty all tab shown; it reloads
				// now and the my tab on its next selection.
				allComments.clear();
				myComments.clear();
				allNeedsLoad = false;
				myNeedsLoad = true;
				tabIndex = 0;
				// Refreshing before the fetch shows the emptied all tab, styled as active, while
				// the reload runs.
				refreshAdapter();
				loadComments("2");
			}
			break;
		}
	}
	
	// Click events
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageButton_Back:
			finish();
			break;
			
		case R.id.Button_LeaveMessage:
			// Go to MembershipCardCommentWrite
			Intent intent = new Intent(this, MembershipCardCommentWrite.class);
			
			Bundle bundle = new Bundle();
			storeInfo.writeToBundle(bundle);
			intent.putExtras(bundle);
			startActivityForResult(intent, 105);
			break;
			
		case R.id.Button_AllMsg:
			// Tapping the tab already shown does nothing.
			if (tabIndex == 1) {
				tabIndex = 0;
				// A cached tab is redrawn without a network call.
				if (allNeedsLoad) {
					loadComments("2");
					allNeedsLoad = false;
				}
				else
					refreshAdapter();
			}
			break;
			
		case R.id.Button_MyMsg:
			if (tabIndex == 0) {
				tabIndex = 1;
				if (myNeedsLoad) {
					loadComments("4");
					myNeedsLoad = false;
				}
				else
					refreshAdapter();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get resource name prefix
		resourcePrefix = AppConfig.getLayoutStyle(this);
		
		// Load layout
		String layoutName = resourcePrefix + "_membership_card_comment";
		int layout = getResources().getIdentifier(layoutName, "layout", getPackageName());
		setContentView(layout);
		
		// Read intent extras
		readIntentExtras();
		
		// Bind views
		bindViews();
		
		// Load comments: type = 2
		String type = "2";
		// The all tab loads at start, matching tabIndex 0 and allNeedsLoad false.
		loadComments(type);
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
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a still-open progress dialog from outliving the Activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
