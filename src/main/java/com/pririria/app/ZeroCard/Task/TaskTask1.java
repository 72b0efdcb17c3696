/*
 * Shows one task's detail screen and drives it from fetch to redeem. onCreate reads the task id,
 * wires the views and starts a background fetch, whose result is posted back through uiHandler to
 * fill the labels and the HTML description. The Do button adds the id to a comma-terminated
 * pending list in TaskPrefs and opens the download link. The Redo button, shown for ids already in
 * that list, checks through PackageManager that the target package is installed, then signs and
 * submits a redeem. Each background step shows a cancelable progress dialog and shares the
 * cancelled flag, while done decides what finish reports.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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

public class TaskTask1 extends Activity implements View.OnClickListener {

	private String taskId;
	/**
	 * Set only by a successful fetch. It is then used by the install check, the Do button and the
	 * download prompt.
	 */
	private String downloadUrl;
	private String packageName;
	private ProgressDialog progressDialog;

	/**
	 * Replaced by each fetch; submitResult holds the last redeem reply and is read by the UI step
	 * that follows it.
	 */
	private ProfileData task;
	private ExchangeInfo submitResult;

	private TextView nameView;
	private TextView pointsView;
	private TextView deadlineView;
	private TextView limitView;
	private WebView descriptionView;
	private Button redoButton;
	private Button doButton;

	/**
	 * Reset at the start of each background step and set when its dialog is cancelled. The worker
	 * thread keeps running, so server calls and pref writes still happen; only the posted UI
	 * outcome is skipped.
	 */
	private boolean cancelled = false;
	/**
	 * Set by a successful redeem, an audit, a Do tap or request 360 returning RESULT_OK. When
	 * true, finish reports RESULT_OK; otherwise it opens TaskTaskList.
	 */
	private boolean done = false;
	/**
	 * Created while the activity is constructed, so it is bound to the main looper; worker threads
	 * post every view change through it.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * Last redeem error code. It is reset to 1 before each attempt, so it reads as not-success
	 * until a reply arrives.
	 */
	private int resultCode = 1;

	private void readTaskId() {
		// The launching intent must carry a "taskId" extra. With no extras at all, getExtras()
		// returns null and this line throws.
		taskId = getIntent().getExtras().getString("taskId");
	}

	private void initViews() {
		findViewById(R.id.Button_Back).setOnClickListener(this);
		redoButton = (Button) findViewById(R.id.Button_RedoTask);
		doButton = (Button) findViewById(R.id.Button_DoTask);
		redoButton.setOnClickListener(this);
		doButton.setOnClickListener(this);
		// An id already in the pending list means Do was tapped earlier, so only Redo is offered
		// to verify the install.
		if (TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(this), taskId)) {
			redoButton.setVisibility(View.VISIBLE);
			doButton.setVisibility(View.GONE);
		} else {
			redoButton.setVisibility(View.GONE);
			doButton.setVisibility(View.VISIBLE);
		}

		nameView = (TextView) findViewById(R.id.TextView_TaskName);
		pointsView = (TextView) findViewById(R.id.TextView_TaskPoint);
		deadlineView = (TextView) findViewById(R.id.TextView_Deadline);
		limitView = (TextView) findViewById(R.id.TextView_LimitMember);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar);

		descriptionView = (WebView) findViewById(R.id.WebView);
		// A transparent background lets the layout show behind the HTML body.
		descriptionView.setBackgroundColor(Color.TRANSPARENT);
		descriptionView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = descriptionView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		descriptionView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress bar follows page loading: a started page shows it and a finished
				// page hides it.
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
					}
				});
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				super.onPageStarted(view, url, favicon);
			}

		});
	}

	private void loadTask() {
		cancelled = false;
		// The dialog is cancelable (second-to-last argument), and cancelling it only sets the
		// flag.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading),
				false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
					}
				});

		new Thread() {
			@Override
			public void run() {
				task = ZeroCardApi.getTaskDetailIos(TaskTask1.this, taskId);
				// Server status rides in errorCode: 0 means success, -100 means the login expired,
				// anything else is a failure. The download address and package name are read only
				// on success.
				if (task != null && task.errorCode == 0) {
					downloadUrl = task.optionInfo.appLink;
					packageName = task.optionInfo.packageName;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							// Dismissed only when not cancelled, because a cancelled dialog is
							// already gone.
							progressDialog.dismiss();
							if (task == null) {
								DialogHelper.showAlertDialog(TaskTask1.this, "", getString(R.string.t_cannot_get_data),
										null);

							} else if (task.errorCode == 0) {
								// A success reply without a link or package gives Do and the
								// install check nothing to use, so it is shown as a failed fetch.
								if (downloadUrl == null || packageName == null) {
									DialogHelper.showAlertDialog(TaskTask1.this, "", getString(R.string.t_cannot_get_data),
											null);

								} else {
									findViewById(R.id.LinearLayout_Content).setVisibility(View.VISIBLE);
									findViewById(R.id.RelativeLayout_Bottom).setVisibility(View.VISIBLE);
									((ImageView) findViewById(R.id.ImageView_TypeIcon)).setImageResource(TaskHelper.getTypeIcon(task.type));
									nameView.setText(task.name);
									pointsView.setText(task.point);
									// "-1" gets a fixed label instead of a count; any other value,
									// such as "50", is shown as is.
									if (task.places.equals("-1")) {
										limitView.setText("不限名額");
									} else {
										limitView.setText(task.places);
									}
									// endTs is in seconds and the formatter takes milliseconds.
									// For example, 90 becomes 90000, and the long literal makes
									// the product long.
									deadlineView.setText(DialogHelper.formatDate(task.endTs*1000L));
									// The base URL lets relative links and resources in the body
									// resolve.
									descriptionView.loadDataWithBaseURL(
											"http://cards.example/", task.body,
											"text/html", "utf-8", "http://cards.example/");

									// Only tasks not yet started are checked for a preinstalled
									// package; pending ones are expected to be installed after Do.
									if(!TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(TaskTask1.this), taskId)){
										closeIfAlreadyInstalled();
									}
								}

							} else if (task.errorCode == -100) {
								// Tapping OK opens ZeroCardMenu; this activity is not finished.
								DialogHelper.showAlertDialog(TaskTask1.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0,
													int arg1) {
												startActivity(new Intent(TaskTask1.this, ZeroCardMenu.class));
											}
										});

							} else {
								DialogHelper.showAlertDialog(TaskTask1.this, "",
										getString(R.string.t_cannot_get_data), null);
							}
						}
					}
				});
			}
		}.start();
	}

	private void verifyAndSubmit() {
		// Clears the previous attempt's code before the new request.
		resultCode = 1;
		cancelled = false;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.task_verify),
				false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
					}
				});

		new Thread() {
			@Override
			public void run() {
				// The install check runs first; the server is contacted only when the package is
				// present.
				final boolean installed = isAppInstalled();
				if (installed) {
					String content = "";
					try {
						JSONObject object = new JSONObject();
						// Builds content like {"type":1,"pkg_name":<package>}. If building fails,
						// content stays blank and the request is still sent.
						object.put("type", 1);
						object.put("pkg_name", packageName);
						content = object.toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The signature covers the task id and the value in taskKey, and is sent with
					// the redeem request.
					String signature = ZeroCardApi.buildSignature(TaskTask1.this, taskId, task.taskKey);
					submitResult = ZeroCardApi.redeemTask(TaskTask1.this, taskId, content, signature);
					// Copied to the field so the posted runnable can read it.
					resultCode = submitResult.errorCode;
					if(resultCode == 0) {
						done = true;
						// drop this task from the comma-separated list of tasks awaiting verification
						String currentid = TaskPrefs.getTaskIdAgain(TaskTask1.this);
						// The stored list is comma-terminated ids, e.g. "17,7,"; every whole "7"
						// entry is removed, leaving "17,".
						String againtaskid = TaskPrefs.removeId(currentid, taskId);
						// The pending list is rewritten on the worker thread before the UI step
						// runs.
						TaskPrefs.setTaskIdAgain(TaskTask1.this, againtaskid);
					}
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							progressDialog.dismiss();
							if (installed) {
								if (resultCode == 0) {
									TaskHelper.showTaskResult(TaskTask1.this, TaskTask1.this, task, submitResult);
								} else if (resultCode == -100) {
									DialogHelper.showAlertDialog(TaskTask1.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface arg0,
														int arg1) {
													startActivity(new Intent(TaskTask1.this, ZeroCardMenu.class));
												}
										});
								} else {
									String errorMessage = TaskHelper.getErrorMessage(submitResult.errorCode);
									// -3 and -4 hide both buttons, leaving no retry. Any other
									// error keeps Redo visible.
									switch(submitResult.errorCode) {
									case -3:
									case -4:
										redoButton.setVisibility(View.GONE);
										doButton.setVisibility(View.GONE);
										break;

									default:
										redoButton.setVisibility(View.VISIBLE);
										doButton.setVisibility(View.GONE);
									}
									DialogHelper.showAlertDialog(TaskTask1.this, "", errorMessage, null);
								}
							} else {
								// Not installed: no server call was made, and the confirm dialog
								// offers to open downloadUrl.
								DialogHelper.showConfirmDialog(TaskTask1.this, "", "您尚未安裝這個APP喔！" +
										"\n是否要前往下載頁面執行任務？", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												Uri uri = Uri.parse(downloadUrl);
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(intent);
											}
										}, null);
							}
						}
					}
				});
			}

		}.start();
	}

	/**
	 * Called from loadTask's UI step after the fetch dialog is dismissed, so progressDialog is
	 * replaced by a new one here.
	 */
	private void closeIfAlreadyInstalled() {
		cancelled = false;
		progressDialog = ProgressDialog.show(this, "", getString(R.string.task_verify),
				false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
					}
				});

		new Thread() {
			@Override
			public void run() {
				final boolean installed = isAppInstalled();
				if (installed) {
					// The audit reply is ignored; done is set so closing reports RESULT_OK.
					ZeroCardApi.auditTask(TaskTask1.this, taskId);
					done = true;
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							progressDialog.dismiss();
							// When the package is missing, the dialog just closes and the screen
							// stays for Do.
							if (installed) {
								DialogHelper.showAlertDialog(TaskTask1.this, "", "您已經安裝過此APP，無法執行這個任務喔！", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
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

	private boolean isAppInstalled() {
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed, so
			// installed stays false; the log runs only when it is found.
			Log.d("ZeroCard", getPackageManager().getPackageInfo(packageName, 0).packageName);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Log.d("ZeroCard", e.toString());
		}

		return installed;
	}

	@Override
	public void finish() {
		// Back, the audit dialog and request 360 all end here, so done alone picks the outcome.
		if (done) {
			setResult(RESULT_OK, new Intent());

		} else {
			// Not done: the list screen is opened before this one closes.
			startActivity(new Intent(this, TaskTaskList.class));
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: layout before views, taskId before initViews because it checks the
		// pending list, and loadTask last because it fills those views.
		setContentView(R.layout.t_task_detail);
		readTaskId();
		initViews();
		loadTask();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_Back:
			finish();
			break;

		case R.id.Button_DoTask:
			// remember the task so it can be verified after the app is installed
			String currentid = TaskPrefs.getTaskIdAgain(TaskTask1.this);
			// Appends "id," to the pending list without checking for duplicates, so tapping again
			// after a return adds the same id twice; a redeem removes every copy.
			TaskPrefs.setTaskIdAgain(TaskTask1.this, currentid + taskId + ",");
			Uri uri = Uri.parse(downloadUrl);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			redoButton.setVisibility(View.VISIBLE);
			doButton.setVisibility(View.GONE);
			// Set before any verification, so backing out after Do still reports RESULT_OK.
			done = true;
			break;

		case R.id.Button_RedoTask:
			verifyAndSubmit();
			break;

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The parameter shadows the resultCode field, so this tests the returned activity result,
		// not a redeem code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Only request 360 is handled; other request codes are ignored.
			case 360:
				done = true;
				finish();
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with trackScreenExit in onStop, both keyed by the class name.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
