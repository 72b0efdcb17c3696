/*
 * Shows the user's task history and gift redemption history in one list, switched by two tabs.
 * Each tab change calls loadRecords, which downloads that tab's group on a worker thread only once
 * (guarded by taskLoaded and giftLoaded), turns each record into a map row through addTaskItem or
 * addGiftItem on the UI thread, and then binds a new CardListAdapter. The point totals above the
 * list are shared by both tabs and hold whatever the last successful download set. Tapping a gift
 * row opens its detail page with request code 400, and a RESULT_OK from it clears the gift rows
 * and forces a fresh download. The menu returns through request code 888 and leads to other
 * screens, and leaving by back needs a second press within two seconds.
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ItemGroup;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;
import com.pririria.app.ZeroCard.profile.Reward;
import com.pririria.app.ZeroCard.profile.RewardGroup;
import com.pririria.app.ZeroCard.profile.TaskItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaskRecord extends Activity implements OnClickListener {

	/** Tab類型 */
	int currentTab; // 目前按下的tab
	/**
	 * Becomes true only after getDoTaskList returns a group; while it is true, fetchTaskRecords
	 * skips the download and the rows already in taskItems are shown again.
	 */
	private boolean taskLoaded; // 是否已讀取Task File
	/**
	 * Same role for the gift tab; onActivityResult resets it to false after a detail page reports
	 * a change, so fetchGiftRecords downloads again.
	 */
	private boolean giftLoaded; // 是否已讀取Gift File

	/** UI */
	private ListView listView;
	/**
	 * Replaced by a new CardListAdapter on every load, bound to the row list that matches the tab
	 * being loaded.
	 */
	private CardListAdapter adapter;
	private Button taskTabButton;
	private Button giftTabButton;
	private ProgressDialog loadingDialog;
	private TextView nowPointView;
	private TextView totalPointView;
	private TextView totalExchangeView;
	private ImageView bearImage;

	/** Task列表用 */
	private String[] taskKeys = { "t_listTouch", // OnListItemTouch
			"t_listBackground", // layout(被按下的顏色)
			"t_icon", // 列表項目Icon
			"t_point", // 點數
			"t_name", // 任務名稱
			"t_date", // 任務日期
			"t_state", // 任務狀態Icon
			"t_point_background" // 點數背景
	};
	/**
	 * Must keep the same length and order as taskKeys (eight entries each), since both arrays go
	 * to CardListAdapter together; the touch key and the background key both point at the row
	 * layout.
	 */
	private int[] taskIds = { R.id.RelativeLayout_Listitem,
			R.id.RelativeLayout_Listitem, R.id.ImageView_MissionIcon,
			R.id.TextView_Point, R.id.TextView_TaskName, R.id.TextView_Date,
			R.id.ImageView_State, R.id.ImageView_PointBackground };
	/**
	 * Rows built by addTaskItem on the UI thread; nothing clears this list, so the task tab keeps
	 * its rows once loaded.
	 */
	private List<HashMap<String, Object>> taskItems = new ArrayList<HashMap<String, Object>>();

	/** Gift列表用 */
	private String[] giftKeys = { "g_listTouch", // OnListItemTouch
			"g_point", // 點數
			"g_name", // 獎品名稱
			"g_date", // 獎品日期
			"g_read" // 獎品已讀狀態Icon
	};
	/**
	 * Parallel to giftKeys in the same way, five keys against five view ids.
	 */
	private int[] giftIds = { R.id.RelativeLayout_Listitem,
			R.id.TextView_Point, R.id.TextView_TaskName, R.id.TextView_Date,
			R.id.ImageView_ReadIcon };
	/**
	 * Cleared only in onActivityResult before a forced reload; without that clear, the second
	 * download would append every reward again after the old rows.
	 */
	private List<HashMap<String, Object>> giftItems = new ArrayList<HashMap<String, Object>>();

	/** API相關 */
	private Handler handler = new Handler();
	/**
	 * Filled from the downloaded group's total and used only to decide whether the empty-list
	 * bear tip is shown.
	 */
	private int taskCount = 0;
	/**
	 * Gift counterpart of taskCount, read by loadRecords to choose between the no-exchange tip and
	 * hiding the bear.
	 */
	private int giftCount = 0;
	/**
	 * Shared by both tabs: each successful fetch overwrites all three, and loadRecords copies them
	 * into the header views only when the fetch succeeded.
	 */
	private String nowPointText = " - ";
	private String totalPointText = " - ";
	private String totalExchangeText = " - ";

	/** 確認退出用 */
	long lastBackTime = 0;
	/**
	 * While true, finish() asks for a second back press; the menu paths set it to false so their
	 * own finish() call closes at once.
	 */
	private boolean confirmExit = true;

	/** 初始化UI */
	private void initViews() {

		/* 設定按鈕綁定 */
		findViewById(R.id.Button_TaskMenu).setOnClickListener(this);
		taskTabButton = ((Button) findViewById(R.id.Button_TaskTab));
		taskTabButton.setOnClickListener(this);
		giftTabButton = ((Button) findViewById(R.id.Button_GiftTab));
		giftTabButton.setOnClickListener(this);

		/* 初始化列表 */
		listView = ((ListView) findViewById(R.id.ListView));

		/* 顯示個人照片 */
		String photo = ProfilePrefs.getPhoto(this);
		// An empty string skips decoding, so the picture view keeps whatever image the layout
		// gives it.
		if (!photo.equals("")) {
			Bitmap myPicture = DialogHelper.decodeBase64Bitmap(photo);
			ImageView pictureView = ((ImageView) findViewById(R.id.ImageView_MyPicture));
			pictureView.setImageBitmap(myPicture);
		}

		/* 顯示名字 */
		TextView nameView = ((TextView) findViewById(R.id.TextView_MyName));
		nameView.setText(ProfilePrefs.getName(this));

		/* 其他內容 */
		nowPointView = ((TextView) findViewById(R.id.TextView_NowPoint));
		totalPointView = ((TextView) findViewById(R.id.TextView_TotalPoint));
		totalExchangeView = ((TextView) findViewById(R.id.TextView_TotalExchangePoint));
		bearImage = ((ImageView) findViewById(R.id.ImageView_Bear));
	}// initViews

	/**
	 * 加入Gift列表項目
	 * 
	 * @param reward
	 *            Reward獎品資料
	 */
	private void addGiftItem(Reward reward) {
		HashMap<String, Object> item = new HashMap<String, Object>();

		item.put("g_point", reward.point);

		// 項目名稱，因為有產生 {獎品名稱 x數量} 的需求，故用＋號先連接...
		String itemName = reward.title + " x" + reward.quantity;
		item.put("g_name", itemName);

		// 項目日期
		if (reward.sentTs != 0) {
			// Timestamps are in seconds, and the 1000L multiply is done in long to get
			// milliseconds. For example, 1400000000 s becomes 1400000000000 ms, which would
			// overflow an int. A nonzero sentTs shows the ship date; otherwise the redeem date
			// comes from txnTs.
			String itemDate = DialogHelper.formatDate(reward.sentTs * 1000L)
					+ " 出貨";
			item.put("g_date", itemDate);
		} else {
			String itemDate = DialogHelper.formatDate(reward.txnTs * 1000L)
					+ " 兌換";
			item.put("g_date", itemDate);
		}

		// 已讀未讀Icon
		if (reward.status == 1)
			item.put("g_read", R.drawable.icon_news);
		else
			item.put("g_read", null);

		// 點擊詳細資料，啟動Intent
		item.put("g_listTouch", new OnClickListener() {

			@Override
			public void onClick(View view) {
				// 設定Intent參數
				Bundle extras = new Bundle();
				// The reward status travels as isRead; the detail page returns RESULT_OK only when
				// it is 1, and that result is what triggers the gift list reload.
				extras.putString("tradeId", reward.rewardId);
				extras.putInt("isRead", reward.status);
				Intent intent = new Intent(TaskRecord.this,
						TaskRecordGiftDetail.class);
				intent.putExtras(extras);
				// Request code 400 is the one matched in onActivityResult to reload gifts.
				startActivityForResult(intent, 400);
			}
		});

		giftItems.add(item);
	}// addGiftItem

	/**
	 * 加入Task列表項目
	 * 
	 * @param task
	 *            Task任務資料
	 */
	private void addTaskItem(final TaskItem task) {
		HashMap<String, Object> item = new HashMap<String, Object>();

		// 項目圖示
		item.put("t_icon", TaskHelper.getTypeIcon(task.type));

		// 項目點數
		item.put("t_point", task.pt);

		// 項目名稱
		item.put("t_name", task.name);

		// 項目日期
		String itemDate = DialogHelper.formatDate(task.execTs * 1000L);
		item.put("t_date", itemDate);

		// 項目狀態
		int itemState = -1;
		// Done tasks (state 255) swap in a different point background; every other state keeps
		// this default.
		int itemStateBackground = R.drawable.mission_list_pt_bg;
		if (task.state == 255) { // 任務已完成
			itemState = R.drawable.mission_icon_done;
			itemStateBackground = R.drawable.record_getlist_pt_bg;
		} else if (task.state == 201
				|| task.state == 91) { // 任務失敗
			itemState = R.drawable.mission_icon_fail;
		} else { // 其餘任務待審核
			itemState = R.drawable.mission_icon_review;
		}
		if (itemState != -1) {
			item.put("t_state", itemState);
		} else {
			item.put("t_state", null);
		}
		item.put("t_point_background", itemStateBackground);

		// 點擊詳細資料，啟動Intent
		item.put("t_listTouch", new OnClickListener() {

			@Override
			public void onClick(View view) {
				// 設定詳細資料
				Bundle extras = new Bundle();
				extras.putString("taskId", task.taskId);
				Intent intent = new Intent(TaskRecord.this,
						TaskRecordTaskDetail.class);
				intent.putExtras(extras);
				// Started without a request code because the task detail page sends nothing back,
				// so the task list is never reloaded after it.
				startActivity(intent);
			}
		});

		taskItems.add(item);
	}// addTaskItem

	/** 讀取記錄 */
	private void loadRecords() {
		// 啟動讀取對話框
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.reading),
				false, true, new DialogInterface.OnCancelListener() {

					// Cancelling only closes the dialog; the worker thread keeps running and its
					// posted runnable still dismisses the dialog and binds the list.
					public void onCancel(DialogInterface dialogInterface) {
					}
				});

		// 開始讀取資料
		new Thread() {
			public void run() {
				// The tab is read on the worker thread when it starts: 0 loads tasks, any other
				// value loads gifts.
				if (currentTab == 0) {
					// The blocking download runs here, off the UI thread; its item-adding runnable
					// is posted before the one below through the same handler, so the rows exist
					// when the adapter is built.
					final boolean success = fetchTaskRecords();
					handler.post(new Runnable() {

						@Override
						public void run() {
							loadingDialog.dismiss();
							// On failure the adapter is still rebuilt below, so the list shows
							// rows from an earlier load, or none.
							if (!success)
								DialogHelper.showAlertDialog(TaskRecord.this,
										"", getString(R.string.t_read_fail), null);
							else {
								// 設定其他項目文字
								nowPointView.setText(nowPointText);
								totalPointView.setText(totalPointText);
								totalExchangeView.setText(totalExchangeText);

								// 是否要顯示熊
								if (taskCount == 0) {
									bearImage.setVisibility(View.VISIBLE);
									bearImage
											.setImageResource(R.drawable.tip_norecord);
								} else {
									bearImage.setVisibility(View.GONE);
								}
							}

							// 初始化Adapter
							adapter = new CardListAdapter(TaskRecord.this,
									taskItems, R.layout.t_record_task_listitem,
									taskKeys, taskIds);

							// 放入資料
							listView.setAdapter(adapter);
						}
					});
				} else {
					// Same flow for the gift tab, using giftCount and the no-exchange tip.
					final boolean success = fetchGiftRecords();
					handler.post(new Runnable() {

						@Override
						public void run() {
							loadingDialog.dismiss();
							if (!success)
								DialogHelper.showAlertDialog(TaskRecord.this,
										"", getString(R.string.t_read_fail), null);
							else {
								// 設定其他項目文字
								nowPointView.setText(nowPointText);
								totalPointView.setText(totalPointText);
								totalExchangeView.setText(totalExchangeText);

								// 是否要顯示熊
								if (giftCount == 0) {
									bearImage.setVisibility(View.VISIBLE);
									bearImage
											.setImageResource(R.drawable.tip_noexchange);
								} else {
									bearImage.setVisibility(View.GONE);
								}
							}

							// 初始化Adapter
							adapter = new CardListAdapter(TaskRecord.this,
									giftItems, R.layout.t_record_gift_listitem,
									giftKeys, giftIds);

							// 放入資料
							listView.setAdapter(adapter);
						}
					});
				}// if
			}// run
		}.start();
	}// loadRecords

	/** 下載兌換記錄清單 */
	private boolean fetchGiftRecords() {
		// 如果還未讀取過檔案則讀取，否則跳過
		boolean success = true;
		// When already loaded, returns true without a download and without touching the point
		// texts, so loadRecords shows the cached rows and whatever totals the last download set.
		if (!giftLoaded) {
			// 下載資料
			final RewardGroup group = ZeroCardApi.getTradeRecordList(this);
			// A null group is the failure signal; the flag stays false so the next load tries
			// again.
			if (group == null) {
				success = false;
				giftLoaded = false;
			} else {
				// 其他文字
				nowPointText = group.currentPoints;
				totalPointText = group.allPoints;
				totalExchangeText = group.redeemedPoints;
				// The gift total comes from the group. A value of 0 makes loadRecords show the
				// no-exchange tip.
				giftCount = group.total;

				// 更新結果
				handler.post(new Runnable() {
					// Rows are added on the UI thread, where giftItems backs the adapter; this
					// runnable is queued before the one loadRecords posts, so the rows are in
					// place when the adapter is created.
					public void run() {
						ArrayList<Reward> rwds = group.rewards;
						for (int i = 0; i < rwds.size(); i++) {
							Reward current = rwds.get(i);
							addGiftItem(current);
						}
					}
				});

				// 更新點數
				ProfilePrefs.setBonus(this, nowPointText);

				// 設定讀取成功
				giftLoaded = true;
			}// if
		}// if
		return success;
	}

	/** 讀取任務記錄清單 */
	private boolean fetchTaskRecords() {
		// 如果還未讀取過檔案則讀取，否則跳過
		boolean success = true;
		// Same caching rule as fetchGiftRecords: once loaded, later calls return true with no
		// download.
		if (!taskLoaded) {
			// 下載資料
			final ItemGroup group = ZeroCardApi.getDoTaskList(this);
			// A null group means the download failed; nothing is changed and the flag stays false
			// for a retry.
			if (group == null) {
				success = false;
				taskLoaded = false;
			} else {
				// 其他文字
				nowPointText = group.currentPoints;
				totalPointText = group.allPoints;
				totalExchangeText = group.redeemedPoints;
				taskCount = group.total;

				// 更新結果
				handler.post(new Runnable() {
					// Queued ahead of the UI runnable in loadRecords, so taskItems is filled
					// before the adapter reads it.
					public void run() {
						ArrayList<TaskItem> items = group.items;
						for (int i = 0; i < items.size(); i++) {
							TaskItem current = items.get(i);
							addTaskItem(current);
						}
					}// run
				});

				// 更新點數
				ProfilePrefs.setBonus(this, group.currentPoints);
				// 完成讀取
				taskLoaded = true;
			}// if
		}// if
		return success;
	}// fetchTaskRecords

	/** 確認退出 */
	@Override
	public void finish() {
		// Every finish() call passes through here, including the back key's default. Example: a
		// press at time t only shows the toast and records t; a second press at t+1500 ms closes,
		// while one at t+2500 ms shows the toast again and restarts the two-second window.
		if (confirmExit) {
			// 如果這次按下BACK時間與上次距離小於2秒，則強制退出
			if (System.currentTimeMillis() - lastBackTime < 2000L)
				super.finish();
			else { // 否則，顯示警告訊息
				lastBackTime = System.currentTimeMillis();
				Toast.makeText(this, getString(R.string.t_touch_again_to_close),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			super.finish();
		}
	}// finish

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Non-OK results are ignored; the gift detail page returns OK only when the reward it
		// showed had status 1.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 400: // 兌換獎品詳細頁面，重新加載兌換列表
				// Reset so fetchGiftRecords downloads again instead of reusing the cache; the tabs
				// are restyled to the gift tab because loadRecords follows currentTab.
				giftLoaded = false;
				taskTabButton.setBackgroundResource(R.drawable.tab_btn);
				taskTabButton.setTextColor(0xff808845);
				giftTabButton.setBackgroundResource(R.drawable.tab_btn_click);
				giftTabButton.setTextColor(0xff5a3817);
				currentTab = 1;
				giftItems.clear();
				loadRecords();
				break;
			case 888: // 選單的Return
				// The default of -1 matches none of the menu cases, so an unknown key does
				// nothing.
				int menuClickKey = data.getIntExtra("menuClickKey", -1);
				switch (menuClickKey) {
				// Each menu path clears confirmExit before finish() so this screen closes right
				// after opening the chosen one, with no second back press.
				case TaskMenu.MENU_CLICK_TASK_LIST:// 按下一次任務
					Intent nav = new Intent(this, TaskTaskList.class);
					startActivity(nav);
					confirmExit = false;
					finish();
					break;
				case TaskMenu.MENU_CLICK_GIFT:// 按下兌換禮券
					Intent nav2 = new Intent(this, TaskGift.class);
					startActivity(nav2);
					confirmExit = false;
					finish();
					break;
				case TaskMenu.MENU_CLICK_TASK_SETTING:// 按下設定
					Intent nav3 = new Intent(this, TaskSetting.class);
					startActivity(nav3);
					confirmExit = false;
					finish();
					break;
				// Home only closes this screen and opens nothing new.
				case TaskMenu.MENU_CLICK_HOME:// 按下退出
					confirmExit = false;
					finish();
					break;
				case TaskMenu.MENU_CLICK_GAME:// 按下小遊戲
					Intent nav4 = new Intent(this, TaskGame.class);
					startActivity(nav4);
					confirmExit = false;
					finish();
					break;
				}
				break;
			}// switch
		}// if
	}// onActivityResult

	/** 點擊按鈕事件 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.Button_TaskMenu:
			Intent intent = new Intent(this, TaskMenu.class);
			startActivityForResult(intent, 888);
			break;
		case R.id.Button_TaskTab:
			// Ignored when already on the task tab; otherwise the tab colours swap and the list
			// reloads, from cache when taskLoaded is set.
			if (currentTab != 0) {
				taskTabButton.setBackgroundResource(R.drawable.tab_btn_click);
				taskTabButton.setTextColor(0xff5a3817);
				giftTabButton.setBackgroundResource(R.drawable.tab_btn);
				giftTabButton.setTextColor(0xff808845);
				currentTab = 0;
				loadRecords();
			}
			break;
		case R.id.Button_GiftTab:
			// Ignored when already on the gift tab; otherwise it mirrors the task tab case with
			// the colours reversed.
			if (currentTab != 1) {
				taskTabButton.setBackgroundResource(R.drawable.tab_btn);
				taskTabButton.setTextColor(0xff808845);
				giftTabButton.setBackgroundResource(R.drawable.tab_btn_click);
				giftTabButton.setTextColor(0xff5a3817);
				currentTab = 1;
				loadRecords();
			}
			break;
		}// switch
	}// onClick

	/** 初始化前置作業 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_record);
		// Starts on the task tab with both flags cleared, so the first load downloads the task
		// list; initViews must run before loadRecords because the load writes to views it looks
		// up.
		currentTab = 0;
		taskLoaded = false;
		giftLoaded = false;
		initViews();
		loadRecords();
	}// onCreate

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the exit call in onStop, so analytics sees each visible period of this
		// screen.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}// onStart

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}// onStop
}// TaskRecord
