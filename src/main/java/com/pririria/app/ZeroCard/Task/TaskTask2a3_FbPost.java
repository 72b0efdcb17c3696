/*
 * Shows one sharing task and lets the user finish it by posting to Facebook, then reports that
 * post to the ZeroCard server. onCreate reads the task id, wires the buttons and loads the task
 * detail on a worker thread. The loaded type (2, 3 or 301) decides which data block startTask uses
 * to build the share dialog. Each background job pairs a cancellable ProgressDialog with the
 * shared cancelled flag and posts its UI work back through uiHandler. If the server rejects a
 * share that Facebook accepted, the result is stored in TaskPrefs and TaskDatabase so redoTask can
 * resend it, and taskCompleted decides whether finish returns a result or reopens the task list.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.MyApp;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.ShareDialog;
import com.pririria.app.ZeroCard.api.TaskDatabase;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.ProfileData;
import com.pririria.app.ZeroCard.profile.TaskRouter;
import com.pririria.cell.GeoPoint2;
import com.pririria.analytics.AnalyticsTracker;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation", "unused" })
public class TaskTask2a3_FbPost extends Activity implements View.OnClickListener {
	// Created during field initialization, so it is bound to the thread that builds the Activity
	// (the main thread); worker threads post Runnables here to touch views.
	private Handler uiHandler = new Handler();

	private ImageView typeIconView;
	private TextView taskNameView;
	private TextView taskPointView;
	private TextView limitMemberView;
	private TextView deadlineView;
	private WebView contentWebView;
	private Button redoButton;
	private Button doButton;

	// Shared by loadTaskDetail, redoTask and case 301 of startTask; each call replaces the
	// reference, and later dismiss calls act on whichever dialog the field holds at that moment.
	private ProgressDialog progressDialog;

	// Key for the detail request, the signature, the TaskPrefs pending list and the TaskDatabase
	// rows.
	private String taskId = null;
	private ProfileData taskDetail;
	private int taskType = 0;
	private String taskKey = null;
	// loadTaskDetail fills only the block matching taskType and leaves the others null; startTask
	// reads only the block for its own case.
	private TaskRouter.ContactInfo type2Data = null;
	private TaskRouter.PlaceInfo type3Data = null;
	private TaskRouter.LocationInfo type301Data = null;
	// Written on worker threads by redeemTask and read in the UI runnables they post; it holds the
	// latest submission, from either the share callback or redoTask.
	private ExchangeInfo submitResult;

	// Facebook分享成功後回傳的post id
	private String facebookPostId = "";

	// 輔助實作FB分享的物件
	private ShareDialog shareHelper;

	// 背景執行緒是否已經被使用者中止的旗標。
	private boolean cancelled = false;

	// 離開時是否回傳結果給上一頁，而不重新開啟 TaskTaskList
	private boolean taskCompleted = false;

	// Must run before initViews and loadTaskDetail, because both depend on taskId.
	private void loadTaskId() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		taskId = bundle.getString("taskId");
	}

	// 執行任務的動態程序，以 type 分歧
	private void startTask(Bitmap image, String text) { // 此處透過onClick來觸發
		// onClick always passes null image and text, so text falls back to placeText and case 301
		// fetches the image from placeImageUrl. Any other type matches no case and does nothing.
		switch (taskType) {
		// 呼叫 facebook 分享
		case 2:
			// Case 2 shares the post content and link; the trailing null fills the place-name slot
			// that cases 3 and 301 use.
			shareHelper = new ShareDialog(TaskTask2a3_FbPost.this, shareCallback,
					type2Data.postContent, type2Data.postLink, null);
			shareHelper.show();
			break;

		// 呼叫 facebook 分享地點 (不檢查位置)
		case 3:
			shareHelper = new ShareDialog(TaskTask2a3_FbPost.this, shareCallback,
					text == null ? type3Data.placeText : text, image, type3Data.placeName);
			shareHelper.show();
			break;

		// 需要時先檢查位置，再取得圖片並呼叫 facebook 分享
		case 301:

			// The location check runs only when forceCheck is 1. Any other value skips it and shares
			// straight away.
			if (type301Data.forceCheck == 1
					&& isInsideRange(type301Data.latitude,
							type301Data.longitude, type301Data.radius) == false) {
				DialogHelper.showAlertDialog(TaskTask2a3_FbPost.this, "位置檢查失敗",
						"可能無法取得您的位置，或是您不在指定地點範圍內打卡。", null);
				// Leaving the switch here starts no dialog or thread, so the user can press the
				// button again after moving.
				break;
			}

			// Reset before the dialog opens, so a cancel from an earlier job does not hide this
			// one; the dialog is cancelable, and cancelling it sets the flag.
			cancelled = false;
			progressDialog = ProgressDialog.show(this, "", "任務執行中，請稍候...",
					false, true, new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface arg0) {
							cancelled = true;
						}
					});

			// The image load runs on a worker thread, and the share dialog is then built back on
			// the UI thread through uiHandler.
			new Thread() {
				public void run() {
					Bitmap shareImage = image; // copy(上一層)
					if (shareImage == null) {
						// 沒有傳入圖片時，抓取該地點的圖片
						shareImage = TaskHelper.loadImage(type301Data.placeImageUrl);
					}
					// shareImage is reassigned, so it is not effectively final; this final copy is
					// what the anonymous Runnable can capture.
					final Bitmap newImage = shareImage;

					uiHandler.post(new Runnable() {
						public void run() {
							// After a cancel the dialog is already closed, so the loaded image is
							// dropped and no share dialog opens.
							if (cancelled == false) {
								progressDialog.dismiss(); // 此運作執行緒已完成
								shareHelper = new ShareDialog(
										TaskTask2a3_FbPost.this, shareCallback,
										text == null ? type301Data.placeText
												: text, newImage,
										type301Data.placeName);
								shareHelper.show();
							}
						}
					});
				}
			}.start();
			break;
		}
	}

	// 只有301才會進入此程序，確定是否落在表範圍內
	private boolean isInsideRange(double latitude, double longitude,
			double radius) {
		// Uses the last location MyApp holds rather than requesting a new fix, and a null location
		// counts as outside. distanceBetween writes meters into dis[0], so radius is compared in
		// meters: 120 m away with radius 100 fails, 80 m passes.
		MyApp myApp = (MyApp) getApplicationContext(); // 為了得到最新的位置
		GeoPoint2 myLoc = myApp.getLocusInfo();
		boolean inside = false;

		if (myLoc == null) {
			Log.d("ZeroCard", "myLoc == null");
		} else {
			float[] dis = new float[1];
			Location.distanceBetween(latitude, longitude, myLoc.getLatitude(),
					myLoc.getLongitude(), dis);

			if (dis[0] <= radius) {
				inside = true;
			}
		}
		return inside;
	}

	private void initViews() {
		findViewById(R.id.Button_Back).setOnClickListener(this);

		redoButton = (Button) findViewById(R.id.Button_RedoTask);
		doButton = (Button) findViewById(R.id.Button_DoTask);
		redoButton.setOnClickListener(this);
		doButton.setOnClickListener(this);

		// 已記錄此taskId表示任務結果尚待重新上傳，顯示重做按鈕
		if (TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(TaskTask2a3_FbPost.this), taskId)) {
			redoButton.setVisibility(View.VISIBLE);
			doButton.setVisibility(View.GONE);
		} else {
			redoButton.setVisibility(View.GONE);
			doButton.setVisibility(View.VISIBLE);
		}

		typeIconView = (ImageView) findViewById(R.id.ImageView_TypeIcon);
		taskNameView = (TextView) findViewById(R.id.TextView_TaskName);
		taskPointView = (TextView) findViewById(R.id.TextView_TaskPoint);
		deadlineView = (TextView) findViewById(R.id.TextView_Deadline);
		limitMemberView = (TextView) findViewById(R.id.TextView_LimitMember);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar);

		// 呼叫WebView物件並且不會有背景色
		contentWebView = (WebView) findViewById(R.id.WebView);
		contentWebView.setBackgroundColor(Color.TRANSPARENT);

		// 不顯示WebView的scroll bar
		contentWebView.setHorizontalScrollBarEnabled(false);

		// set JavaScript enabled
		contentWebView.getSettings().setJavaScriptEnabled(true);
		// Both callbacks post the progress bar change through uiHandler; progressBar is a final
		// local so these inner classes can capture it.
		contentWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				uiHandler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				uiHandler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	// 主要是loading此網頁資料內容
	private void loadTaskDetail() {
		// The request runs on a worker thread, and every view update happens in the Runnable
		// posted afterwards, behind the cancelled check.
		cancelled = false;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading),
				false, true, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						cancelled = true;
					}
				});

		new Thread() {
			public void run() {
				// A null result is reported in the UI step below with the generic read-failure
				// alert.
				taskDetail = ZeroCardApi.getTaskDetailIos(TaskTask2a3_FbPost.this, taskId);
				// 確定有取得任務資料，讀取任務的type
				if (taskDetail != null) {
					// type decides which of the three data fields is filled. Other types leave
					// all three null.
					taskType = taskDetail.type;
					switch (taskType) {
					case 2:
						type2Data = taskDetail.contactInfo;
						break;
					case 3:
						type3Data = taskDetail.placeInfo;
						break;
					case 301:
						type301Data = taskDetail.locationInfo;
						break;
					default:
						break;
					}
					taskKey = taskDetail.taskKey;
					Log.d("ZeroCard", String.valueOf(taskKey.length()));
				}

				// 判斷資料顯示狀況可視情況
				uiHandler.post(new Runnable() {
					public void run() {
						// When cancelled, no view is updated and no alert appears, so the content
						// stays as the layout left it.
						if (cancelled == false) { // 判斷此運作執行緒有無被
													// cancelled
							progressDialog.dismiss(); // 已完成進入顯示資料畫面
							// Checks go in order: no detail, then errorCode 0 with its data block
							// present, then -100 for expired login, then any other error.
							if (taskDetail == null) {
								DialogHelper.showAlertDialog(
										TaskTask2a3_FbPost.this,
										"",
										getString(R.string.t_cannot_get_data),
										null);
							} else if (taskDetail.errorCode == 0) {
								// A missing data block for its type gets the same read-failure
								// alert; types other than 2, 3 and 301 skip these checks and show
								// their content.
								if (taskType == 2 && type2Data == null) {
									DialogHelper.showAlertDialog(
											TaskTask2a3_FbPost.this,
											"",
											getString(R.string.t_cannot_get_data),
											null);
								} else if (taskType == 3 && type3Data == null) {
									DialogHelper.showAlertDialog(
											TaskTask2a3_FbPost.this,
											"",
											getString(R.string.t_cannot_get_data),
											null);
								} else if (taskType == 301 && type301Data == null) {
									DialogHelper.showAlertDialog(
											TaskTask2a3_FbPost.this,
											"",
											getString(R.string.t_cannot_get_data),
											null);
								} else {
									// 顯示任務的icon、名稱、點數、名額與截止日
									findViewById(R.id.LinearLayout_Content)
											.setVisibility(View.VISIBLE);
									// Content and bottom bar are made visible only in this branch,
									// after a usable detail has arrived.
									findViewById(R.id.RelativeLayout_Bottom)
											.setVisibility(View.VISIBLE);

									int typeIcon = TaskHelper.getTypeIcon(taskDetail.type);
									typeIconView.setImageResource(typeIcon);

									taskNameView.setText(taskDetail.name);
									taskPointView.setText(taskDetail.point);

									// A places value of "-1" means the task has no member limit,
									// so that text is shown instead of a number.
									if (taskDetail.places.equals("-1")) {
										limitMemberView.setText("不限名額");
									} else {
										limitMemberView.setText(taskDetail.places);
									}
									// endTs is in seconds and is scaled to milliseconds; the 1000L
									// literal makes the product long, so 3,000,000 seconds becomes
									// 3,000,000,000 ms rather than overflowing int's
									// 2,147,483,647.
									deadlineView
											.setText(DialogHelper
													.formatDate(taskDetail.endTs * 1000L));

									// 這個網頁的link是網頁的主要內容
									contentWebView
											.loadDataWithBaseURL(
													"http://app.example/",
													taskDetail.body,
													"text/html", "utf-8",
													"http://app.example/");

								}
							} else { // 登入逾期或其他錯誤
								// The OK button opens ZeroCardMenu without finishing this
								// activity.
								if (taskDetail.errorCode == -100) {
									DialogHelper
											.showAlertDialog(
													TaskTask2a3_FbPost.this,
													"請重新登入",
													"您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface arg0,
																int arg1) {
															startActivity(new Intent(
																	TaskTask2a3_FbPost.this,
																	ZeroCardMenu.class));
														}
													});
								} else {
									DialogHelper.showAlertDialog(
											TaskTask2a3_FbPost.this, "",
											getString(R.string.t_cannot_get_data),
											null);
								}
							}
						}
					}
				});
			}
		}.start();
	}

	// 重新上傳任務結果
	private void redoTask() {
		cancelled = false; // 這運作執行緒並沒有被  cancelled
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading),
				false, true, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						cancelled = true;
					}
				});
		new Thread() {
			public void run() {
				// When no row matches, optJson stays null and no upload is made.
				int id = -1;
				String optJson = null;

				// 從資料庫找到此taskId保存的optJson
				TaskDatabase database = new TaskDatabase(TaskTask2a3_FbPost.this);
				database.open();
				Cursor c = database.queryTask(taskId);
				// Only the first row for this taskId is used.
				if (c.moveToFirst()) { // 表示有這個taskId的內容
					id = c.getInt(c.getColumnIndex("_id"));
					optJson = c.getString(c.getColumnIndex("optJson"));
				}
				c.close();
				database.close();

				if (optJson != null) { // 有這個optJson,重新上傳
					// 找出signature以便建立response字串，最後再一次上傳回去zeroCard的伺服器
					String signature = ZeroCardApi.buildSignature(
							TaskTask2a3_FbPost.this, taskId, taskKey);
					submitResult = ZeroCardApi.redeemTask(
							TaskTask2a3_FbPost.this, taskId, optJson, signature);

					// submitResult.errorCode=0沒有發生錯誤，執行下列程序
					if (submitResult.errorCode == 0) {
						// 從已記錄的taskId中移除此任務
						String id_1 = TaskPrefs.getTaskIdAgain(TaskTask2a3_FbPost.this);
						Log.d("ZeroCard", "id_1:" + id_1);
						// The pending list is a comma-terminated string of task ids; with
						// "134,34," and taskId "34", removing the whole "34," entries leaves "134,".
						String id_2 = TaskPrefs.removeId(id_1, taskId);
						Log.d("ZeroCard", "id_2:" + id_2);
						// Saving the shortened list means initViews shows the do button on the
						// next visit.
						TaskPrefs.setTaskIdAgain(TaskTask2a3_FbPost.this, id_2);

						// 刪除資料庫中此任務的紀錄。
						database.open();
						// Deletes by the _id read above, so only that one row is removed.
						database.deleteTask(id);
						database.close();
					}
				}

				// 顯示任務結果或是警告訊息
				uiHandler.post(new Runnable() {
					public void run() {
						if (cancelled == false) { // 此運作執行緒成功結束
							progressDialog.dismiss();
							// With no saved row nothing was sent, so there is no result to read.
							if (submitResult == null) {
								DialogHelper.showAlertDialog(TaskTask2a3_FbPost.this, "",
										TaskHelper.getErrorMessage(1), null);
							} else if (submitResult.errorCode == 0) {
								TaskHelper.showTaskResult(TaskTask2a3_FbPost.this,
										TaskTask2a3_FbPost.this, taskDetail,
										submitResult);
							} else if (submitResult.errorCode == -100) {
								DialogHelper
										.showAlertDialog(
												TaskTask2a3_FbPost.this,
												"請重新登入",
												"您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														startActivity(new Intent(
																TaskTask2a3_FbPost.this,
																ZeroCardMenu.class));
													}
												});
							} else {
								// Any other code is turned into a message by the same lookup that
								// supplied the no-row message with code 1.
								String message = TaskHelper.getErrorMessage(submitResult.errorCode);
								DialogHelper.showAlertDialog(TaskTask2a3_FbPost.this,
										"", message, null);
							}
						}
					}
				});
			}
		}.start();
	}

	// taskCompleted 為 false 時，回到 TaskTaskList
	@Override
	public void finish() {
		// The Back button and the request-360 result both close through here. When taskCompleted
		// is false, TaskTaskList is started before closing instead of returning a result.
		if (taskCompleted) { // 回傳結果給上一頁
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent(this, TaskTaskList.class);
			startActivity(intent);
		}
		super.finish();
	}




	/**
	 * Facebook Share API需要callback才能正確運作
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
		// Runs when Facebook reports a successful share. The upload happens on a worker thread,
		// and the submitted optJson carries only the type, for example {"type":301}; the post id
		// is only used below to choose the failure handling.
		@Override
		public void onSuccess(Sharer.Result result) {
			Log.d("test", "Success!");
			facebookPostId = result.getPostId();

			new Thread() {
				public void run() {
					try { // 組成optJson後上傳任務結果
						JSONObject jo = new JSONObject();
						jo.put("type", taskType);
						String optJson = jo.toString();

						String signature = ZeroCardApi.buildSignature(
								TaskTask2a3_FbPost.this, taskId, taskKey);
						submitResult = ZeroCardApi.redeemTask(
								TaskTask2a3_FbPost.this, taskId, optJson,
								signature);

						uiHandler.post(new Runnable() {
							public void run() { // 此順序與上傳結果一樣
								if (cancelled == false) { // 未被使用者中止
									progressDialog.dismiss();

									// Same branching as in redoTask: 0 shows the task result, -100
									// asks for a new login, and anything else is a failed upload.
									if (submitResult.errorCode == 0) {
										// zeroCard network 上傳網頁結果成功
										TaskHelper.showTaskResult(
												TaskTask2a3_FbPost.this,
												TaskTask2a3_FbPost.this,
												taskDetail, submitResult);
									} else if (submitResult.errorCode == -100) {
										// zeroCard 登入已逾期
										DialogHelper
												.showAlertDialog(
														TaskTask2a3_FbPost.this,
														"請重新登入",
														"您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface arg0,
																	int arg1) {
																startActivity(new Intent(
																		TaskTask2a3_FbPost.this,
																		ZeroCardMenu.class));
															}
														});
									} else { // zeroCard network 上傳網頁結果失敗
										// An empty or missing post id is treated as a post that
										// never reached Facebook, so nothing is saved for redo and
										// only a failure message is shown.
										if (facebookPostId == null || facebookPostId.equals("")) {
											// 連結到facebook,但上傳失敗
											DialogHelper
													.showAlertDialog(
															TaskTask2a3_FbPost.this,
															"",
															"張貼至Facebook塗鴉牆失敗...",
															null);
										} else { // 張貼至facebook成功
											// 但上傳 zeroCard 失敗，保存結果以便重做
											String id_1 = TaskPrefs
													.getTaskIdAgain(TaskTask2a3_FbPost.this);
											// Appends in the comma-terminated form removeId
											// expects: "134," plus "34" gives "134,34,".
											String id_2 = id_1 + taskId + ",";
											TaskPrefs.setTaskIdAgain(
													TaskTask2a3_FbPost.this, id_2);

											TaskDatabase database = new TaskDatabase(
													TaskTask2a3_FbPost.this);
											database.open();
											// This row is what redoTask reads back and resends.
											database.insertTask(taskId, optJson);
											database.close();

											// taskCompleted=true，離開時就不用重新開啟TaskTaskList
											taskCompleted = true;

											// 警告視窗，存在redo按鈕，隨時可以重做一次。
											DialogHelper
													.showAlertDialog(
															TaskTask2a3_FbPost.this,
															"",
															"任務結果上傳失敗，請重新驗證任務結果。",
															null);
											// Swaps the buttons now, matching what initViews will
											// show on later visits while the id stays in the
											// pending list.
											redoButton.setVisibility(View.VISIBLE);
											doButton.setVisibility(View.GONE);
										}
									}
								}
							}
						});
					} catch (JSONException e) { // json物件失敗
						// Here cancelled is checked on the worker thread before posting, while the
						// success path checks it inside the posted Runnable.
						Log.i("ZeroCard", "JSON error " + e.getMessage());

						// 同時需要顯示警告視窗
						if (cancelled == false) {
							uiHandler.post(new Runnable() {
								public void run() {
									progressDialog.dismiss();
									DialogHelper.showAlertDialog(
											TaskTask2a3_FbPost.this, "",
											"張貼至Facebook塗鴉牆失敗...", null);
								}
							});
						}
					}
				}
			}.start();
		}

		// Cancelling the share makes no server call and leaves the screen as it is.
		@Override
		public void onCancel() { // Facebook取消callback
		}

		// A share error is ignored in the same way: nothing is uploaded or shown.
		@Override
		public void onError(FacebookException error) { // Facebook錯誤
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The share helper's callbackManager sees the result first; when it reports the result as
		// handled, that is how shareCallback gets invoked, and nothing else runs.
		if (shareHelper != null
				&& shareHelper.callbackManager.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// With RESULT_OK, request 360 marks the task completed, so finish returns RESULT_OK
		// instead of reopening TaskTaskList.
		case 360:
			taskCompleted = true;
			finish();
			break;
		}
	}

	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.Button_DoTask:
			startTask(null, null);
			break;
		case R.id.Button_RedoTask:
			redoTask();
			break;
		case R.id.Button_Back:
			finish();
			break;
		}
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the layout must be set before initViews looks up views, and taskId
		// must be loaded before initViews and loadTaskDetail use it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_detail);
		loadTaskId();
		initViews(); // 畫面的切換,由此處可見
		loadTaskDetail();
	}


	@Override
	public void onStart() {
		super.onStart();

		// For screen tracking
		AnalyticsTracker.getInstance().trackScreen(this,
				this.getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();

		// For screen exit tracking
		AnalyticsTracker.getInstance().trackScreenExit(this,
				this.getClass().getName());
	}

}
