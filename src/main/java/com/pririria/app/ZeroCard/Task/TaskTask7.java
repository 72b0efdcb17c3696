/*
 * Shows one task's details and verifies that the user watched its video. onCreate reads the task
 * id, binds the views and then fetches the task on a worker thread, rendering its HTML body in a
 * WebView. Do opens TaskTask7_Youtube, which returns a start and end time; these are saved per
 * task and sent through redeemTask, and Redo resends the saved times. Worker threads and posted
 * Runnables share taskData, resultCode and the cancelled flag. finish either reports RESULT_OK
 * when taskCompleted is set or opens TaskTaskList.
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
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.ProfileData;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskTask7 extends Activity implements View.OnClickListener
{
	/**
	 * Created while the Activity is constructed on the main thread, so Runnables posted from the
	 * worker threads run on the UI thread and may touch views.
	 */
	private Handler mainHandler = new Handler();
	private ProgressDialog progressDialog;
	/**
	 * Set by a progress dialog's cancel listener and reset at the start of each load or submit;
	 * the posted result Runnables return early when it is set, but the worker thread still
	 * finishes its call.
	 */
	private boolean cancelled = false;
	private String taskId;
	private TextView taskNameText;
	private TextView taskPointText;
	private TextView deadlineText;
	private TextView limitMemberText;
	private WebView contentWebView;
	private Button redoTaskButton;
	private Button doTaskButton;
	/**
	 * Null until loadTaskData's worker returns; onClick and submitVerification dereference it, so
	 * they depend on a successful load.
	 */
	private ProfileData taskData;
	private boolean taskCompleted = false;
	/**
	 * Written on the submit worker thread and read in the Runnable it posts; onActivityResult's
	 * parameter of the same name hides it there.
	 */
	int resultCode;
	private long startTs = 0;
	private long endTs = 0;

	/**
	 * The launching Intent must carry extras with a "taskId" string; every later lookup and pref
	 * entry is keyed by it.
	 */
	private void loadTaskId()
	{
		Bundle b = this.getIntent().getExtras();
		taskId = b.getString("taskId");
	}

	private void initViews()
	{
		this.findViewById(R.id.Button_Back).setOnClickListener(this);

		doTaskButton = (Button) findViewById(R.id.Button_DoTask);
		doTaskButton.setOnClickListener(this);
		redoTaskButton = (Button) findViewById(R.id.Button_RedoTask);
		redoTaskButton.setOnClickListener(this);
		// The id sits in the "again" list when a watch was recorded but never verified
		// successfully, so Redo replaces Do for it.
		if (TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(this), taskId))
		{
			redoTaskButton.setVisibility(View.VISIBLE);
			doTaskButton.setVisibility(View.GONE);
		}
		else
		{
			redoTaskButton.setVisibility(View.GONE);
			doTaskButton.setVisibility(View.VISIBLE);
		}

		taskNameText = (TextView) this.findViewById(R.id.TextView_TaskName);
		taskPointText = (TextView) this.findViewById(R.id.TextView_TaskPoint);
		deadlineText = (TextView) this.findViewById(R.id.TextView_Deadline);
		limitMemberText = (TextView) this.findViewById(R.id.TextView_LimitMember);
		// Final so the anonymous WebViewClient below can capture it.
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
		contentWebView = (WebView) findViewById(R.id.WebView);
		contentWebView.setBackgroundColor(Color.TRANSPARENT);
		contentWebView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = contentWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		contentWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Hide the progress bar
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						progressBar.setVisibility(View.GONE);
					}
				});
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Show the progress bar
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						progressBar.setVisibility(View.VISIBLE);
					}
				});
				super.onPageStarted(view, url, favicon);
			}
		});
	}

	private void loadTaskData()
	{
		cancelled = false;
		// Cancelable, and cancelling only sets the flag; the fetch itself is not interrupted.
		progressDialog = ProgressDialog.show(this, "", this.getString(R.string.reading),
				false, true, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						cancelled = true;
					}
				});
		new Thread()
		{
			public void run()
			{
				// The network call runs off the UI thread; its result goes into the shared field
				// the posted Runnable reads.
				taskData = ZeroCardApi.getTaskDetail(TaskTask7.this, taskId);

				mainHandler.post(new Runnable()
				{
					public void run()
					{
						// On cancel the dialog is already gone, so nothing is shown and the
						// content stays hidden.
						if (cancelled) return;
						progressDialog.dismiss();
						if (taskData == null)
						{
							DialogHelper.showAlertDialog(TaskTask7.this, "",
									TaskTask7.this.getString(R.string.t_cannot_get_data), null);
						}
						else if (taskData.errorCode == 0)
						{
							TaskTask7.this.findViewById(R.id.LinearLayout_Content).setVisibility(View.VISIBLE);
							TaskTask7.this.findViewById(R.id.RelativeLayout_Bottom).setVisibility(View.VISIBLE);

							((ImageView) findViewById(R.id.ImageView_TypeIcon)).setImageResource(TaskHelper.getTypeIcon(taskData.type));
							taskNameText.setText(taskData.name);
							taskPointText.setText(taskData.point);
							// The "-1" sentinel shows a fixed unlimited-places label instead of a
							// count.
							if (taskData.places.equals("-1"))
								limitMemberText.setText("不限名額");
							else
								limitMemberText.setText(taskData.places);
							// endTs is scaled from seconds to milliseconds before formatting, e.g.
							// 1000 becomes 1000000; the L suffix keeps the product in long.
							deadlineText.setText(DialogHelper.formatDate(taskData.endTs * 1000L));

							// The base URL gives relative links and resources in the body
							// something to resolve against.
							contentWebView.loadDataWithBaseURL("http://rewards.example/", taskData.body, "text/html", "utf-8",
									"http://rewards.example/");
						}
						else if (taskData.errorCode == -100)
						{
							// Error -100 offers a dialog whose button opens ZeroCardMenu.
							DialogHelper.showAlertDialog(TaskTask7.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											Intent intent = new Intent(TaskTask7.this, ZeroCardMenu.class);
											startActivity(intent);
										}
									});
						}
						else
						{
							// Any other error code gets the same generic message as a null result.
							DialogHelper.showAlertDialog(TaskTask7.this, "",
									TaskTask7.this.getString(R.string.t_cannot_get_data), null);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Sends the watch window held in startTs and endTs to redeemTask and reports the outcome;
	 * taskData must already be loaded.
	 */
	private void submitVerification()
	{
		// A non-zero default means a failure is reported if redeemTask does not set a result.
		resultCode = 1;

		cancelled = false;
		progressDialog = ProgressDialog.show(TaskTask7.this, "", TaskTask7.this.getString(R.string.task_verify),
				false, true, new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						cancelled = true;
					}
				});
		new Thread()
		{
			public void run()
			{
				// If building the JSON throws, optJson stays empty and the request is still sent.
				String optJson = "";
				try
				{
					// Builds {"type":7,"yt_json":{"start_ts":"100","end_ts":"160"}} for startTs
					// 100 and endTs 160, with the times sent as strings.
					JSONObject ytJson = new JSONObject();
					ytJson.put("start_ts", String.valueOf(startTs));
					ytJson.put("end_ts", String.valueOf(endTs));
					JSONObject tempJson = new JSONObject();
					tempJson.put("type", 7);
					tempJson.put("yt_json", ytJson);
					optJson = tempJson.toString();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// The signature is built from the loaded task's id and key, not from the Intent's
				// taskId.
				String signature = ZeroCardApi.buildSignature(TaskTask7.this, taskData.taskId, taskData.taskKey);
				final ExchangeInfo exchangeInfo = ZeroCardApi.redeemTask(TaskTask7.this, taskData.taskId,
						optJson, signature);
				// exchangeInfo is dereferenced without a null check, so redeemTask must return an
				// object even on failure. resultCode is written here on the worker thread and read
				// in the posted Runnable.
				resultCode = exchangeInfo.errorCode;
				// Success is recorded in prefs on the worker thread before posting, so the Redo
				// entry is removed even if the user cancelled the dialog.
				if (resultCode == 0)
				{
					taskCompleted = true;
					String taskIdAgainString = TaskPrefs.getTaskIdAgain(TaskTask7.this);
					// Entries are stored as "id,"; only whole entries of this id go, so "17,"
					// stays when task 7 is removed.
					taskIdAgainString = TaskPrefs.removeId(taskIdAgainString, taskId);
					TaskPrefs.setTaskIdAgain(TaskTask7.this, taskIdAgainString);
				}

				mainHandler.post(new Runnable()
				{
					public void run()
					{
						// A cancelled submit shows no result, although any success above has
						// already been stored.
						if (cancelled) return;
						progressDialog.dismiss();
						if (resultCode == 0)
						{
							TaskHelper.showTaskResult(TaskTask7.this, TaskTask7.this, taskData, exchangeInfo);
						}
						else if (resultCode == -100)
						{
							DialogHelper.showAlertDialog(TaskTask7.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											Intent intent = new Intent(TaskTask7.this, ZeroCardMenu.class);
											startActivity(intent);
										}
									});
						}
						else
						{
							String message = TaskHelper.getErrorMessage(exchangeInfo.errorCode);
							DialogHelper.showAlertDialog(TaskTask7.this, "", message,
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// Codes -3 and -4 end the screen as completed, so the
											// caller receives RESULT_OK; any other failure leaves
											// Redo available.
											if (exchangeInfo.errorCode == -3 || exchangeInfo.errorCode == -4)
											{
												taskCompleted = true;
												redoTaskButton.setVisibility(View.GONE);
												doTaskButton.setVisibility(View.GONE);
												finish();
											}
											else
											{
												redoTaskButton.setVisibility(View.VISIBLE);
												doTaskButton.setVisibility(View.GONE);
											}
										}
									});
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void finish()
	{
		// Called by Back, by result 360 and by the -3/-4 path; only a completed task returns
		// RESULT_OK, and otherwise the task list is started before closing.
		if (taskCompleted)
		{
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
		}
		else
		{
			Intent intent = new Intent(this, TaskTaskList.class);
			startActivity(intent);
		}

		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as backing out of the video screen, change nothing.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case 12345:
					// Appends this task to the comma-terminated "again" list before verifying, so
					// a failed or cancelled verification leaves the Redo button showing next time;
					// submitVerification removes the entry with the same "id," form on success.
					TaskPrefs.setTaskIdAgain(this, TaskPrefs.getTaskIdAgain(this) + taskId + ",");
					// The video screen must return startTs and endTs extras; Bundle.getLong yields
					// 0 for a missing key.
					Bundle bundle = data.getExtras();
					startTs = bundle.getLong("startTs");
					endTs = bundle.getLong("endTs");
					// Kept per task, so a Redo from a later screen sends these times again.
					TaskPrefs.setTaskWatchTs(this, taskId, startTs, endTs);
					submitVerification();
					break;
				case 360:// 360是任務完成的意思
					// Marking completion before finish makes finish return RESULT_OK instead of
					// opening the task list.
					taskCompleted = true;
					finish();
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.Button_Back:
				this.finish();
				break;
			case R.id.Button_DoTask:
				// Passes the task's video id and waits for request 12345, handled in
				// onActivityResult.
				Intent intent = new Intent(this, TaskTask7_Youtube.class);
				Bundle b = new Bundle();
				b.putString("youtubeId", taskData.linkInfo.videoId);
				intent.putExtras(b);
				startActivityForResult(intent, 12345);
				break;
			case R.id.Button_RedoTask:
				// Reuses the times saved by setTaskWatchTs on an earlier watch, so no new viewing
				// is needed.
				startTs = TaskPrefs.getTaskWatchStartTs(this, taskId);
				endTs = TaskPrefs.getTaskWatchEndTs(this, taskId);
				submitVerification();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Order matters: initViews checks taskId against the again list, and loadTaskData's
		// Runnable writes into views that initViews binds.
		setContentView(R.layout.t_task_detail);
		loadTaskId();
		initViews();
		loadTaskData();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Paired with trackScreenExit in onStop, so each visible period is reported under the
		// class name.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
