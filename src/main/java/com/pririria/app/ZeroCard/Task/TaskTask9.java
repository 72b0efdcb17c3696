/*
 * Shows the detail page of a type-9 task and opens its form. onCreate reads the task id from the
 * launching intent and prepares the views, then loadTask fetches the detail on a background
 * thread. The result is handed back through the Handler, which fills in the name, points, member
 * limit and deadline and loads the HTML body into the WebView. The Do-task button starts
 * TaskTask9_List with request code 360. When that activity returns RESULT_OK, taskDone is set, and
 * finish then returns RESULT_OK to this page's own caller instead of opening the task list.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ProfileData;

/**
 * 任務類型 9 的任務詳細頁
 */
public class TaskTask9 extends Activity implements View.OnClickListener {

	private String taskId;
	private TextView taskNameView;
	private TextView taskPointView;
	private TextView deadlineView;
	private TextView limitView;
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;
	/**
	 * Set when the user cancels the loading dialog; the posted result checks it before touching
	 * any views.
	 */
	private boolean cancelled = false;
	private WebView webView;
	private ProfileData taskInfo;
	private Button doTaskButton;
	/**
	 * Set only by a RESULT_OK return from the form activity; finish uses it to choose between
	 * returning a result and opening the task list.
	 */
	private boolean taskDone = false;

	private void readTaskId() {
		Bundle extras = this.getIntent().getExtras();
		// onCreate calls this before loadTask, which sends taskId to the API.
		this.taskId = extras.getString("taskId");
	}

	private void initViews() {
		this.findViewById(R.id.Button_Back).setOnClickListener(this);

		this.doTaskButton = (Button) this.findViewById(R.id.Button_DoTask);
		this.doTaskButton.setOnClickListener(this);

		this.taskNameView = (TextView) this.findViewById(R.id.TextView_TaskName);
		this.taskPointView = (TextView) this.findViewById(R.id.TextView_TaskPoint);
		this.deadlineView = (TextView) this.findViewById(R.id.TextView_Deadline);
		this.limitView = (TextView) this.findViewById(R.id.TextView_LimitMember);
		final ProgressBar progressBar = (ProgressBar) this.findViewById(R.id.ProgressBar);

		this.webView = (WebView) this.findViewById(R.id.WebView);
		this.webView.setBackgroundColor(Color.TRANSPARENT);
		this.webView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = this.webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Shows the progress bar while a page loads and hides it when loading finishes; both
		// changes are posted through the Handler so they run on the main thread.
		this.webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				TaskTask9.this.handler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				TaskTask9.this.handler.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	private void loadTask() {
		// Reset on each load so that an earlier cancel does not suppress this result.
		this.cancelled = false;
		// The dialog is cancelable, and cancelling only sets the flag; the network thread keeps
		// running.
		this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.reading), false, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						TaskTask9.this.cancelled = true;
					}
				});
		new Thread() {
			public void run() {
				// The request runs off the main thread. The result goes into a field so that the
				// posted Runnable and onClick can both read it.
				taskInfo = ZeroCardApi.getTaskDetailIos(TaskTask9.this, taskId);
				handler.post(new Runnable() {
					public void run() {
						// After a cancel, the result is dropped without dismissing anything or
						// showing the content, so the page stays empty.
						if (!TaskTask9.this.cancelled) {
							TaskTask9.this.progressDialog.dismiss();
							if (taskInfo==null) {
								// 取得任務發生錯誤
								DialogHelper.showAlertDialog(TaskTask9.this, "", TaskTask9.this.getString(R.string.t_cannot_get_data), null);
							} else {
								// An errorCode of 0 marks success; -100 means the login expired; any
								// other value is a generic failure.
								if (taskInfo.errorCode == 0) {
									// Content and bottom areas become visible only when the detail
									// loaded with errorCode 0.
									TaskTask9.this.findViewById(R.id.LinearLayout_Content).setVisibility(View.VISIBLE);
									TaskTask9.this.findViewById(R.id.RelativeLayout_Bottom).setVisibility(View.VISIBLE);

									ImageView iconView = (ImageView) TaskTask9.this.findViewById(R.id.ImageView_TypeIcon);
									iconView.setImageResource(TaskHelper.getTypeIcon(taskInfo.type));
									TaskTask9.this.taskNameView.setText(taskInfo.name);
									TaskTask9.this.taskPointView.setText(taskInfo.point);
									// A places value of "-1" means no member limit; any other value is
									// shown as is.
									if (taskInfo.places.equals("-1")) {
										TaskTask9.this.limitView.setText("不限名額");
									} else {
										TaskTask9.this.limitView.setText(taskInfo.places);
									}
									// endTs is multiplied by 1000L to get milliseconds, e.g.
									// 1700000000 becomes 1700000000000; the long literal keeps the
									// product in long arithmetic.
									String dateString = DialogHelper.formatDate(taskInfo.endTs * 1000L);
									TaskTask9.this.deadlineView.setText(dateString);

									// The same fixed URL serves as base URL and history URL, so
									// relative links in the body resolve against it.
									TaskTask9.this.webView.loadDataWithBaseURL("http://portal.example/", taskInfo.body, "text/html", "utf-8", "http://portal.example/");
								} else if (taskInfo.errorCode == -100) {
									// On an expired login, the dialog's button opens the menu
									// activity; this page is not finished.
									DialogHelper.showAlertDialog(TaskTask9.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											TaskTask9.this.startActivity(new Intent(TaskTask9.this, ZeroCardMenu.class));
										}
									});
								} else {
									DialogHelper.showAlertDialog(TaskTask9.this, "", TaskTask9.this.getString(R.string.t_cannot_get_data), null);
								}
							}
						}
					}
				});
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.t_task_detail);

		this.readTaskId();
		this.initViews();
		// The order matters: loadTask needs taskId from readTaskId and the views set up by
		// initViews.
		loadTask();
	}
	
	@Override
	public void finish() {
		// Every exit comes through here, including the Back button and the 360 result. A completed
		// task returns RESULT_OK to the caller; any other exit opens the task list before closing.
		if (this.taskDone) {
			this.setResult(RESULT_OK, new Intent());
		} else {
			this.startActivity(new Intent(this, TaskTaskList.class));
		}
		super.finish();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// 360 matches the request code used when starting the form in onClick.
				case 360:
					// 從答題頁按下完成任務
					this.taskDone = true;
					this.finish();
					break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.Button_Back:
				this.finish();
				break;
			case R.id.Button_DoTask:
				// 點擊進入問題作答
				Intent it = new Intent(this, TaskTask9_List.class);
				Bundle extras = new Bundle();
				extras.putString("point", this.taskInfo.point);
				extras.putString("taskName", this.taskInfo.name);
				extras.putInt("taskType", this.taskInfo.type);
				extras.putString("taskId", this.taskInfo.taskId);
				extras.putString("taskKey", this.taskInfo.taskKey);
				extras.putString("privacyPririria", this.taskInfo.resultItem.privacyPririria);
				extras.putString("privacy3rd", this.taskInfo.resultItem.privacy3rd);
				extras.putString("privacy3rdLink", this.taskInfo.resultItem.privacy3rdLink);
				extras.putString("html", this.taskInfo.resultItem.fieldHtml);
				extras.putString("contentJson", this.taskInfo.resultItem.fieldJson);
				it.putExtras(extras);
				this.startActivityForResult(it, 360);
				break;
		}
	}

	public void onStart() {
		super.onStart();
		// Screen entry here and exit in onStop are reported under the full class name.
		AnalyticsTracker.getInstance().trackScreen(this, this.getClass().getName());
	}

	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, this.getClass().getName());
	}

}
