/*
 * Shows one share-type task loaded from the server, lets the user share its post content to
 * Facebook, and sends the share's post id back to the server to redeem the task. onCreate reads
 * the task id, sets up the views and starts loadTaskDetail; each network call runs on a worker
 * thread and reports back through the shared Handler. When a redeem fails after a post id was
 * received, the request body is saved in TaskDatabase and the id is appended to TaskPrefs, so the
 * Redo button can resend it through redoTask. The cancelled flag stops posted callbacks from
 * touching the screen once the user cancels a progress dialog. finish either returns RESULT_OK
 * when taskDone is set or opens TaskTaskList.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.ShareDialog;
import com.pririria.app.ZeroCard.api.TaskDatabase;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.ProfileData;
import com.pririria.app.ZeroCard.profile.TaskRouter;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskTask5 extends Activity implements View.OnClickListener{
	/**
	 * Created while the activity is constructed on the main thread, so every Runnable posted here
	 * runs on the UI thread where views and dialogs may be touched.
	 */
	private Handler handler = new Handler();
	private String taskId;
	private ProfileData taskDetail;
	
	private TextView nameView, pointView, deadlineView, limitView;
	private ImageView typeIconView;
	private WebView webView;
	private Button redoButton, doButton;
	
	private String postId;
	private TaskRouter.ShareInfo shareInfo;
	private ExchangeInfo apiResult;
	private ProgressDialog progressDialog;
	/**
	 * Set to true by the cancel listener of whichever progress dialog is showing, and reset to
	 * false when loadTaskDetail or redoTask starts; the posted result handlers check it and skip
	 * all UI work once it is set.
	 */
	private boolean cancelled = false;
	/**
	 * Read only by finish: true makes this screen return RESULT_OK to its caller, false makes it
	 * open TaskTaskList instead.
	 */
	private boolean taskDone = false;
	private String taskKey;
	private int taskType;
	private String shareMessage = "";
	
    private ShareDialog shareDialog;
    /**
     * Handed to ShareDialog in onClick and driven by its callback manager from onActivityResult;
     * only onSuccess starts the redeem upload.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
    	@Override
    	public void onCancel() {
    	}

    	@Override
    	public void onError(final FacebookException error) {
    		// Posted to the handler because the callback is not known to run on the UI thread and
    		// the dialogs need it.
    		handler.post(new Runnable() {
                @Override
                public void run() {
                	progressDialog.dismiss();
					DialogHelper.showAlertDialog(TaskTask5.this, "分享至Facebook失敗", error.getMessage(), null);
                }
            });
    	}

    	@Override
		public void onSuccess(final Sharer.Result result) {
			Log.d("ZeroCard", "Request callback onCompleted");
			// 分享結果傳回來了，接著準備要上傳回服務器
			new Thread() {
				@Override
				public void run() {
					try {
						// 取出分享結果的 postId
						postId = result.getPostId();
						Log.d("ZeroCard", "postId: " + postId);

						// 準備一個包含分享結果的JSONObject
						JSONObject json = new JSONObject();
						// The server receives the task type as "type" and the Facebook post id as
						// "fb_json".
						json.put("type", taskType);
						json.put("fb_json", result.getPostId());
						String optJson = json.toString();
						// The signature depends on taskKey, which loadTaskDetail takes from
						// taskDetail.taskKey. That load must finish before a share is uploaded.
						String signature = ZeroCardApi.buildSignature(TaskTask5.this, taskId, taskKey);
						// apiResult is a field written here on the worker thread and read by the
						// posted Runnable, which runs after this assignment.
						apiResult = ZeroCardApi.redeemTask(TaskTask5.this, taskId, optJson, signature);

						handler.post(new Runnable() {
							@Override
							public void run() {
								if (!cancelled) {
									progressDialog.dismiss();

									// Three outcomes: 0 shows the earned result, -100 means the
									// login has expired and offers a return to ZeroCardMenu, and
									// any other code keeps the upload for a later retry.
									if(apiResult.errorCode == 0) {
										TaskHelper.showTaskResult(TaskTask5.this, TaskTask5.this, taskDetail, apiResult);
									} else if (apiResult.errorCode == -100) { // 未登入或已逾期
										DialogHelper.showAlertDialog(TaskTask5.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												startActivity(new Intent(TaskTask5.this, ZeroCardMenu.class));
											}
										});
									} else {
                                    	// An empty or missing postId means nothing was posted, so
                                    	// there is nothing to re-verify and no redo data is stored.
                                    	if(postId == null || postId.equals("")) {
                                    		DialogHelper.showAlertDialog(TaskTask5.this, "", "張貼至Facebook塗鴉牆失敗...", null);
                                    	} else {
	                                    	// 將待重新驗證的任務記錄於TaskPrefs
	                                    	String doneIds = TaskPrefs.getTaskIdAgain(TaskTask5.this);
	                                    	// Done ids are kept as one string where every id is
	                                    	// followed by a comma. redoTask removes entries by
	                                    	// matching ",id,", so this format must stay the same in
	                                    	// both places.
	                                    	doneIds += taskId + ",";
	                                    	TaskPrefs.setTaskIdAgain(TaskTask5.this,doneIds);
	                                    	
	                                    	// The exact request body is saved under taskId, so
	                                    	// redoTask can send the same post id again without a
	                                    	// new share.
	                                    	TaskDatabase helper = new TaskDatabase(TaskTask5.this);
	            							helper.open();
	            							helper.insertTask(taskId, optJson);
	            							helper.close();
	            							
	            							taskDone = true; // 設定為答題成功，通知上一頁刷新任務列表
	            							
	            							DialogHelper.showAlertDialog(TaskTask5.this, "", "任務結果上傳失敗，請重新驗證任務結果。", null);
	            							// Swapping the buttons sends the next tap to redoTask
	            							// instead of a new Facebook share.
	            							redoButton.setVisibility(View.VISIBLE);
	            							doButton.setVisibility(View.GONE);
                                    	}
									}
								}
							}
						});
					} catch (JSONException e) {
						Log.i("ZeroCard", "JSON error " + e.getMessage());
						// A JSON failure means no request was sent; the error is shown only if the
						// user has not cancelled.
						if (!cancelled) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									DialogHelper.showAlertDialog(TaskTask5.this, "", "張貼至Facebook塗鴉牆失敗...", null);
								}
							});
						}
					}
				}
			}.start();
		}
	};
	
	/*
	 * 其他
	 */
	// 取得傳進來的TaskId
	private void loadTaskId() {
		Bundle bundle = getIntent().getExtras();
		// The launching Intent must carry a "taskId" extra; if it has no extras at all, getExtras
		// returns null and this line throws.
		taskId = bundle.getString("taskId");
	}
	
	// 初始化元件
	private void initViews() {
		// Back Button
		findViewById(R.id.Button_Back).setOnClickListener(this);
		
		// ReDo & Do Task Buttons
		redoButton = (Button) findViewById(R.id.Button_RedoTask);
		doButton = (Button) findViewById(R.id.Button_DoTask);
		redoButton.setOnClickListener(this);
		doButton.setOnClickListener(this);
		
		// 如果答過，顯示ReDo按鈕；未答過，顯示Do按鈕
		if(TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(this), taskId)) {
			redoButton.setVisibility(View.VISIBLE);
			doButton.setVisibility(View.GONE);
		} else {
			redoButton.setVisibility(View.GONE);
			doButton.setVisibility(View.VISIBLE);
		}
		
		typeIconView = (ImageView) findViewById(R.id.ImageView_TypeIcon);
		nameView = (TextView) findViewById(R.id.TextView_TaskName);
		pointView = (TextView) findViewById(R.id.TextView_TaskPoint);
		deadlineView = (TextView) findViewById(R.id.TextView_Deadline);
		limitView = (TextView) findViewById(R.id.TextView_LimitMember);
		
		// WebView
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
		webView = (WebView) findViewById(R.id.WebView);
		// A transparent background lets the layout behind show through the HTML body.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = webView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress bar is shown between page start and page finish; both changes go
				// through the handler so they run on the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
				
				super.onPageFinished(view, url);
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	// 從Server取得要顯示的任務資訊
	private void loadTaskDetail() {
		cancelled = false;
		// The dialog can be cancelled, but cancelling only sets the flag; the worker thread still
		// finishes its request.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		});
		
		new Thread() {
			public void run() {
				// The share fields are copied into their own fields so the Do button and the
				// signature code can use them without going back to taskDetail.
				taskDetail = ZeroCardApi.getTaskDetail(TaskTask5.this, taskId);
				// The share fields are filled only when shareInfo exists. A reply with errorCode 0 but no
				// shareInfo is therefore treated below as "cannot get data".
				if(taskDetail != null && taskDetail.shareInfo != null) {
					shareInfo = taskDetail.shareInfo;
					taskType = taskDetail.type;
					taskKey = taskDetail.taskKey;
				}
				
				handler.post(new Runnable() {
					public void run() {
						// After a cancel the result is dropped and no dialog or view is updated.
						if (cancelled) return;
						
						progressDialog.dismiss();
						if (taskDetail == null) {
							DialogHelper.showAlertDialog(TaskTask5.this, "", getString(R.string.t_cannot_get_data), null);
						} else if (taskDetail.errorCode == 0) {
							if(shareInfo == null) {
								DialogHelper.showAlertDialog(TaskTask5.this, "", getString(R.string.t_cannot_get_data), null);
							} else {
								showTaskDetail();
							}
						} else if (taskDetail.errorCode == -100) {
							DialogHelper.showAlertDialog(TaskTask5.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(TaskTask5.this, ZeroCardMenu.class));
								}
							});
						} else {
							DialogHelper.showAlertDialog(TaskTask5.this, "", getString(R.string.t_cannot_get_data), null);
						}
					}
				});
			}
		}.start();
	}
	
	// 將任務資訊顯示於畫面
	private void showTaskDetail() {
		// The bottom bar holding the Do button appears only here. This is reached only when
		// shareInfo is non-null, which onClick relies on when it reads shareInfo.postContent.
		findViewById(R.id.LinearLayout_Content).setVisibility(View.VISIBLE);
		findViewById(R.id.RelativeLayout_Bottom).setVisibility(View.VISIBLE);
		typeIconView.setImageResource(TaskHelper.getTypeIcon(taskDetail.type));
		nameView.setText(taskDetail.name);
		pointView.setText(taskDetail.point);
		// A places value of "-1" marks a task with no member limit. Any other value is shown as
		// the limit.
		if (taskDetail.places.equals("-1")) {
			limitView.setText("不限名額");
		} else {
			limitView.setText(taskDetail.places);
		}
		// endTs is treated as seconds; the L suffix makes the product a long, so 2,000,000,000
		// seconds becomes 2,000,000,000,000 milliseconds without int overflow.
		deadlineView.setText(DialogHelper.formatDate(taskDetail.endTs * 1000L));
		// The task body is HTML; passing a base URL lets relative links and resources in it
		// resolve against that address.
		webView.loadDataWithBaseURL("http://app.example/", taskDetail.body, "text/html", "utf-8", "http://app.example/");
	}
	
	/*
	 * ReDo Task
	 */
	private void redoTask() {
		cancelled = false;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelled = true;
			}
		});
		
		new Thread() {
			public void run() {
				TaskDatabase helper = new TaskDatabase(TaskTask5.this);
				// 從SQLite取出optJson欄位資料
				helper.open();
				
				// Only the first matching row is used; when none exists rowId stays -1 and optJson
				// stays null, so no request is sent.
				Cursor cur = helper.queryTask(taskId);
				int rowId = -1;
				String optJson = null;
				if (cur.moveToFirst()) {
					rowId = cur.getInt(cur.getColumnIndex("_id"));
					optJson = cur.getString(cur.getColumnIndex("optJson"));
				}
				cur.close();
				helper.close();
				
				if (optJson != null) {
					// Uses the taskKey set by loadTaskDetail, so the detail load must have
					// finished before Redo is pressed.
					String signature = ZeroCardApi.buildSignature(TaskTask5.this, taskId, taskKey);
					apiResult = ZeroCardApi.redeemTask(TaskTask5.this, taskId, optJson, signature);
					
					if(apiResult.errorCode == 0) { // 任務成功完成
						String id_1 = TaskPrefs.getTaskIdAgain(TaskTask5.this);
						Log.d("ZeroCard", "id_1:" + id_1);
						// Removing the whole "taskId," entries takes this task out of the pending
						// list. With "5,12,2," and taskId 2 the result is "5,12,".
						String id_2 = TaskPrefs.removeId(id_1, taskId);
						Log.d("ZeroCard", "id_2:" + id_2);
						TaskPrefs.setTaskIdAgain(TaskTask5.this,id_2);
						
						// 從SQLite刪除該任務資料
						helper.open();
						// Deletes by the row id read above, so only the row that was just resent
						// is removed.
						helper.deleteTask(rowId);
						helper.close();
					}

				}
				
				// 點數結算結束後，結束ProgressDialog並顯示結算結果
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (cancelled)
							return;
						
						// The dialog is dismissed only when not cancelled, since a cancelled
						// dialog is already gone.
						progressDialog.dismiss();
						
						// With no stored row nothing was sent, so there is no result to read.
						if(apiResult == null) {
							DialogHelper.showAlertDialog(TaskTask5.this, "", TaskHelper.getErrorMessage(1), null);
						} else if(apiResult.errorCode == 0) {
							TaskHelper.showTaskResult(TaskTask5.this, TaskTask5.this, taskDetail, apiResult);
						} else if (apiResult.errorCode == -100) { // 未登入或已逾期
							DialogHelper.showAlertDialog(TaskTask5.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(TaskTask5.this, ZeroCardMenu.class));
								}
							});
						} else {
							// Any code other than 0 and -100 is turned into a message by
							// TaskHelper, and the pending entry and stored row are kept for
							// another try.
							String message = TaskHelper.getErrorMessage(apiResult.errorCode);
							DialogHelper.showAlertDialog(TaskTask5.this, "", message, null);
						}
					}
				});
			}
		}.start();
	}

	/*
	 * Android Event Methods/Listeners
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.Button_Back:
			finish();
			break;
		case R.id.Button_DoTask:
			// 準備要分享給Facebook的資料
            shareDialog = new ShareDialog(this, shareCallback, shareInfo.postContent, shareMessage, null);
			shareDialog.show();
			
			break;
		case R.id.Button_RedoTask:
			redoTask();
			break;
		}
	}
	
	/*
	 * Activity LifeCycle
	 */
	// 生成元件
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_detail);
		
		loadTaskId();
		initViews();
		loadTaskDetail();
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 接收並判斷Facebook SDK回傳的結果類型
    	if (shareDialog != null && shareDialog.callbackManager.onActivityResult(requestCode, resultCode, data))
    		return;
    	
		// Results other than RESULT_OK are ignored, so a cancelled child screen leaves this one
		// open.
		if (resultCode != RESULT_OK)
			return;
		
		switch (requestCode) {
		// Request code 360 with RESULT_OK marks the task done, so finish returns RESULT_OK to the
		// caller.
		case 360:
			taskDone = true;
			finish();
			break;
		}
	}
	
	// 任務結束，如果taskDone為true，回傳結果通知上一頁更新List內容；否則開啟TaskTaskList
	@Override
	public void finish() {
		if(taskDone) {
			// The caller gets RESULT_OK with an empty Intent as the sign to refresh its task list.
			setResult(RESULT_OK, new Intent());
		} else {
			// Without a finished task, closing this screen opens TaskTaskList instead of only
			// going back.
			startActivity(new Intent(this, TaskTaskList.class));
		}
		super.finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Screen tracking starts in onStart and ends in onStop, both keyed by the class name, so
		// each visible period is recorded once.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
