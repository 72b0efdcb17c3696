/*
 * Shows one app-install task and walks the user through three steps: download the app, open it,
 * then verify it with the server. Task details are fetched on a worker thread and handed back to
 * the UI through the shared Handler. Progress across visits is kept in two comma-terminated id
 * lists in TaskPrefs, one written when the download starts and one when the app is opened. The
 * cancelled flag lets any cancelled progress dialog suppress its result, and taskDone decides what
 * finish() does.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.ProfileData;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskTask101 extends Activity implements View.OnClickListener{
	/**
	 * Reset to false when each progress dialog opens and set by that dialog's cancel listener;
	 * posted results check it and, when set, skip dismissing the dialog and showing any alert.
	 */
	private boolean cancelled = false;
	private TextView limitMemberView;
	private ProgressDialog progressDialog;
	private TextView taskNameView;
	private TextView taskPointView;
	private TextView deadlineView;
	private WebView webView;
	private Button redoButton;
	private Button doTaskButton;
	private String taskId;
	/**
	 * Set after the download starts, after a successful redeem, after an already-installed app is
	 * audited, or when request 360 returns OK; finish() then reports RESULT_OK instead of
	 * reopening the task list.
	 */
	private boolean taskDone = false;
	private ExchangeInfo verifyResult;
	private ProfileData taskInfo;
	/**
	 * Created on the UI thread with the activity, so runnables posted from worker threads run
	 * where views may be touched.
	 */
	private Handler handler = new Handler();
	/**
	 * Holds the server's errorCode from the last verify: 0 is success and -100 is an expired
	 * login.
	 */
	private int resultCode = 1;
	/**
	 * Both filled only when the detail call returns errorCode 0; loadTask refuses to show the
	 * content while either is null.
	 */
	private String downloadUrl;
	private String packageName;
	private Button doTaskStep2Button;

	/**
	 * Needs the launching intent to carry a "taskId" extra, because bindViews and every server
	 * call use it.
	 */
	private void readTaskId(){
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		taskId = bundle.getString("taskId");
	}
	
	// 1: download step, 2: open-app step, 3: verify step
	private void showButtons(int step){
		// A step other than 1 to 3 leaves all three buttons as they were.
		switch(step){
		case 1:
			doTaskButton.setVisibility(View.VISIBLE);
			doTaskStep2Button.setVisibility(View.GONE);
			redoButton.setVisibility(View.GONE);
			break;
		case 2:
			doTaskButton.setVisibility(View.GONE);
			doTaskStep2Button.setVisibility(View.VISIBLE);
			redoButton.setVisibility(View.GONE);
			break;
		case 3:
			doTaskButton.setVisibility(View.GONE);
			doTaskStep2Button.setVisibility(View.GONE);
			redoButton.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void bindViews(){

		findViewById(R.id.Button_Back).setOnClickListener(this);
		redoButton=(Button)findViewById(R.id.Button_RedoTask);
		doTaskButton=(Button)findViewById(R.id.Button_DoTask);
		doTaskStep2Button=(Button)findViewById(R.id.Button_DoTaskStep2);
		
		redoButton.setOnClickListener(this);
		doTaskButton.setOnClickListener(this);
		doTaskStep2Button.setOnClickListener(this);
		// Picks the step from saved progress. For example, if the id is in the download list but
		// not the step-2 list, step 2 shows. If it is in both lists, step 3 shows, and if it is in
		// neither, step 1 shows.
		if(TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(this), taskId))
		{
			if(TaskPrefs.hasId(TaskPrefs.getTaskAppDownloadIdStep2(this), taskId))
				showButtons(3);
			else
				showButtons(2);
		}
		else
		{
			showButtons(1);
		}
		taskNameView = (TextView)findViewById(R.id.TextView_TaskName);
		taskPointView = (TextView)findViewById(R.id.TextView_TaskPoint);
		deadlineView = (TextView)findViewById(R.id.TextView_Deadline);
		limitMemberView = (TextView)findViewById(R.id.TextView_LimitMember);
		// Declared final so the WebViewClient callbacks below can capture it and toggle the
		// spinner on page start and finish.
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.ProgressBar);
		webView = (WebView)findViewById(R.id.WebView);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageFinished(WebView view, String url) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url,
					Bitmap favicon) {
				handler.post(new Runnable(){
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				super.onPageStarted(view, url, favicon);
			}	
			
		});
	}
	
	private void loadTask(){
		cancelled = false;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				cancelled = true;
			}
		});
		// The network call runs off the UI thread and writes taskInfo, downloadUrl and packageName
		// before posting; the posted runnable reads them back on the UI thread.
		new Thread() {
			public void run() {
				taskInfo = ZeroCardApi.getTaskDetailIos(TaskTask101.this,
						taskId);
				if (taskInfo != null && taskInfo.errorCode == 0) {
					downloadUrl = taskInfo.addressInfo.appLink;
					packageName = taskInfo.addressInfo.packageName;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// If the user cancelled the dialog, the result is dropped silently and the
						// content stays hidden.
						if (!cancelled) {
							progressDialog.dismiss();
							if (taskInfo == null) {
								DialogHelper
										.showAlertDialog(
												TaskTask101.this,
												"", getString(R.string.t_cannot_get_data),
												null);
							} else if (taskInfo.errorCode == 0) {
								// A successful reply without an app link or package leaves nothing
								// to download or check, so it is treated like a failed read.
								if (downloadUrl == null
										|| packageName == null) {
									DialogHelper
											.showAlertDialog(
													TaskTask101.this,
													"",
													getString(R.string.t_cannot_get_data),
													null);
								} else {
									findViewById(R.id.LinearLayout_Content)
											.setVisibility(View.VISIBLE);
									findViewById(R.id.RelativeLayout_Bottom)
											.setVisibility(View.VISIBLE);
									ImageView typeIcon = (ImageView) findViewById(R.id.ImageView_TypeIcon);
									typeIcon.setImageResource(TaskHelper
											.getTypeIcon(taskInfo.type));
									taskNameView.setText(taskInfo.name);
									taskPointView.setText(taskInfo.point);
									// A places value of "-1" is shown as the text for unlimited
									// places; any other value is shown as is.
									if (taskInfo.places.equals("-1"))
										limitMemberView.setText("不限名額");
									else
										limitMemberView.setText(taskInfo.places);
									// endTs is in seconds and is multiplied by 1000L so the
									// product is a long. For example, 1700000000 × 1000 overflows
									// an int but fits a long.
									deadlineView
											.setText(DialogHelper
													.formatDate(taskInfo.endTs * 1000L));
									// Renders the task's HTML body with a base URL, so relative
									// links and resources in the body resolve against it.
									webView.loadDataWithBaseURL(
											"http://portal.example/",
											taskInfo.body, "text/html",
											"utf-8", "http://portal.example/");
									// The installed check runs only for tasks not yet started; a
									// task already in the download list is expected to have its
									// app installed.
									if(!TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(TaskTask101.this), taskId)){
										closeIfAlreadyInstalled();
									}
									
								}
							} else if (taskInfo.errorCode == -100) {
								DialogHelper
										.showAlertDialog(
												TaskTask101.this,
												"請重新登入",
												"您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														startActivity(new Intent(
																TaskTask101.this,
																ZeroCardMenu.class));
													}
												});
							} else {
								DialogHelper.showAlertDialog(TaskTask101.this,
										"", getString(R.string.t_cannot_get_data), null);
							}
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException when packageName is not installed, which turns
	 * into false. This method is called from worker threads and from the UI thread.
	 */
	private boolean isAppInstalled(){
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
			Log.d("ZeroCard", packageInfo.packageName);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d("ZeroCard", e.toString());
		}
		return false;
	}
	
	/**
	 * Step 3 verification. It first checks the app is installed, then redeems the task with a
	 * signed request, and shows the outcome on the UI thread.
	 */
	private void redoTask(){
		resultCode = 1;
		cancelled = false;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.task_verify), false, true, new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				cancelled = true;
			}
		});
		new Thread(){
			public void run() {
				boolean installed = isAppInstalled();
				if(installed){
					// If building the JSON fails, appInfo stays an empty string and is still sent.
					String appInfo = "";
					try {
						JSONObject json = new JSONObject();
						// With packageName "a.b", appInfo becomes {"type":101,"pkg_name":"a.b"}.
						json.put("type", 101);
						json.put("pkg_name", packageName);
						appInfo = json.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The signature is derived from the task id and the taskKey that came with the
					// task details, so loadTask must have succeeded first.
					String signature = ZeroCardApi.buildSignature(TaskTask101.this, taskId, taskInfo.taskKey);
					verifyResult = ZeroCardApi.redeemTask(TaskTask101.this, taskId, appInfo, signature);
					// On success the id is removed from both progress lists, so the next visit
					// starts again at step 1. Only whole entries go: the comma before and after
					// each id is matched.
					resultCode = verifyResult.errorCode;
					if(resultCode == 0){
						taskDone = true;
						String taskAgain = TaskPrefs.getTaskIdAgain(TaskTask101.this);
						taskAgain=TaskPrefs.removeId(taskAgain, taskId);
						TaskPrefs.setTaskIdAgain(TaskTask101.this, taskAgain);
						String AppDownload = TaskPrefs.getTaskAppDownloadIdStep2(TaskTask101.this);
						AppDownload=TaskPrefs.removeId(AppDownload, taskId);
						TaskPrefs.setTaskAppDownloadIdStep2(TaskTask101.this, AppDownload);
					}
				}
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(!cancelled){
							progressDialog.dismiss();
							if(installed){
								if(resultCode == 0){
									TaskHelper.showTaskResult(TaskTask101.this, TaskTask101.this, taskInfo, verifyResult);
								}
								else if(resultCode == -100){
									DialogHelper.showAlertDialog(TaskTask101.this, "請重新登入", 
											"您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											startActivity(new Intent(TaskTask101.this, ZeroCardMenu.class));
										}
									});
								}
								else{
									String msg = TaskHelper.getErrorMessage(verifyResult.errorCode);
									DialogHelper.showAlertDialog(TaskTask101.this, "", msg, null);
									// On any other error the verify button stays visible so the
									// user can retry.
									showButtons(3);
								}
							}
							else{
								// When the app is missing, the confirm dialog offers to reopen the
								// download link instead of verifying.
								DialogHelper.showConfirmDialog(TaskTask101.this, "", 
										"您尚未安裝這個APP喔！\n是否要前往下載頁面執行任務？", 
										new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												Uri uri = Uri.parse(downloadUrl);
												Intent i = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(i);
											}}, null);
							}
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Runs only for a task not yet started. If the app is already installed, the task is audited
	 * and the screen closes after the alert, since the task cannot be done.
	 */
	private void closeIfAlreadyInstalled(){
		cancelled = false;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.task_verify), false, true, new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface arg0) {
				cancelled = true;
			}
		});
		new Thread(){
			public void run() {
				boolean installed = isAppInstalled();
				if(installed){
					// The audit's reply is not read; setting taskDone makes the later finish()
					// report RESULT_OK.
					ZeroCardApi.auditTask(TaskTask101.this, taskId);
					taskDone = true;
				}
				handler.post(new Runnable(){
					@Override
					public void run() {
						if(!cancelled){
							progressDialog.dismiss();
							// When the app is not installed, the dialog is simply dismissed and
							// the user continues with step 1.
							if(installed){
								DialogHelper.showAlertDialog(TaskTask101.this, "", "您已經安裝過此APP，無法執行這個任務喔！", 
										new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface arg0,
													int arg1) {
												finish();
											}
									
								});
								
							}
						}
					}
				});
			}
		}.start();
	}
	
	@Override
	public void finish() {
		if(taskDone){
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		}else{
			Intent intent=new Intent(this,TaskTaskList.class);
			startActivity(intent);
		}		
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// An OK result for request 360 counts as completing the task and closes the screen.
			case 360:
				taskDone = true;
				finish();
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.Button_Back:
			finish();
			break;
		case R.id.Button_DoTask:
			// Appends the id plus a comma. For example, "12," becomes "12,34," for task 34, which
			// bindViews later reads as step 2.
			String taskAgain = TaskPrefs.getTaskIdAgain(this);
			taskAgain += taskId+",";
			TaskPrefs.setTaskIdAgain(TaskTask101.this, taskAgain);
			
			Uri uri = Uri.parse(downloadUrl);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(i);
			showButtons(2);
			// Starting the download already counts as done for finish(), so leaving now returns
			// RESULT_OK.
			taskDone = true;
			break;
		case R.id.Button_DoTaskStep2:
			// Step 2 launches the installed app. If the app is missing, the user is offered the
			// download page again.
			if(isAppInstalled()){
				DialogHelper.showAlertDialog(this, "", "按下確認後將執行任務步驟2：開啟APP，開啟APP後再按下驗證任務按鈕即可完成任務。", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent i = getPackageManager().getLaunchIntentForPackage(packageName);
						// getLaunchIntentForPackage returns null when the package has no
						// launchable activity. In that case nothing is recorded and step 2 stays
						// shown.
						if(i != null){
							String appAgain = TaskPrefs.getTaskAppDownloadIdStep2(TaskTask101.this);
							appAgain += taskId+",";
							TaskPrefs.setTaskAppDownloadIdStep2(TaskTask101.this, appAgain);
							startActivity(i);
							showButtons(3);
						}
					}});
			}else{
				DialogHelper.showConfirmDialog(this, "", 
						"您尚未安裝這個APP喔！\n是否要前往下載頁面執行任務？", 
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								Uri uri = Uri.parse(downloadUrl);
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(i);
							}}, null);
			}
			break;
		case R.id.Button_RedoTask:
			redoTask();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// readTaskId must come first because bindViews reads the progress lists by taskId.
		// bindViews must precede loadTask, whose posted result writes into the bound views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_detail);
		readTaskId();
		bindViews();
		loadTask();
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// Reports the screen by class name; onStop reports the matching exit.
		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	
	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}
	
}
