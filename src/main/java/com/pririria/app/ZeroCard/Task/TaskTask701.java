package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.ShareDialog;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.ProfileData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任務類型701：看完YouTube影片後分享Facebook連結
 */
public class TaskTask701 extends Activity implements View.OnClickListener
{
	/**
	 * Created while the activity is built on the main thread, so every runnable posted here runs
	 * on the UI thread.
	 */
	private Handler mainHandler = new Handler();
	private ProgressDialog progressDialog;
	/**
	 * Set when the user cancels the progress dialog. The worker still finishes, and only its
	 * posted UI step is skipped.
	 */
	private boolean cancelled = false;
	private String taskId;
	private WebView contentWebView;
	private Button redoTaskButton;
	private Button doTaskButton;
	private ProfileData taskData;
	private ExchangeInfo exchangeInfo;
	private ShareDialog shareHelper;
	private boolean taskCompleted = false;
	private long startTs = 0;
	private long endTs = 0;

	private void initViews()
	{
		this.findViewById(R.id.Button_Back).setOnClickListener(this);
		doTaskButton = (Button) findViewById(R.id.Button_DoTask);
		doTaskButton.setOnClickListener(this);
		redoTaskButton = (Button) findViewById(R.id.Button_RedoTask);
		redoTaskButton.setOnClickListener(this);
		// An id in the Redo list means the video was watched but not yet accepted, so Redo
		// replaces Do.
		boolean again = TaskPrefs.hasId(TaskPrefs.getTaskIdAgain(this), taskId);
		redoTaskButton.setVisibility(again ? View.VISIBLE : View.GONE);
		doTaskButton.setVisibility(again ? View.GONE : View.VISIBLE);

		contentWebView = (WebView) findViewById(R.id.WebView);
		contentWebView.setBackgroundColor(Color.TRANSPARENT);
		contentWebView.getSettings().setJavaScriptEnabled(true);
		contentWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				findViewById(R.id.ProgressBar).setVisibility(View.GONE);
			}
		});
	}

	private void loadTaskData()
	{
		// Reset before each request so a cancel of an earlier dialog does not hide this result.
		cancelled = false;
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
				// Runs on the worker thread. taskData is read afterwards by the posted runnable on
				// the UI thread.
				taskData = ZeroCardApi.getTaskDetail(TaskTask701.this, taskId);
				mainHandler.post(new Runnable()
				{
					public void run()
					{
						// A cancelled dialog is already gone, and the content stays hidden.
						if (cancelled) return;
						progressDialog.dismiss();
						if (taskData != null && taskData.errorCode == 0)
						{
							// endTs is in seconds and is turned into milliseconds for formatDate.
							// A places value of "-1" shows the no-limit text instead of a number.
							findViewById(R.id.LinearLayout_Content).setVisibility(View.VISIBLE);
							findViewById(R.id.RelativeLayout_Bottom).setVisibility(View.VISIBLE);
							((ImageView) findViewById(R.id.ImageView_TypeIcon)).setImageResource(TaskHelper.getTypeIcon(taskData.type));
							((TextView) findViewById(R.id.TextView_TaskName)).setText(taskData.name);
							((TextView) findViewById(R.id.TextView_TaskPoint)).setText(taskData.point);
							((TextView) findViewById(R.id.TextView_LimitMember)).setText(
									taskData.places.equals("-1") ? "不限名額" : taskData.places);
							((TextView) findViewById(R.id.TextView_Deadline)).setText(DialogHelper.formatDate(taskData.endTs * 1000L));
							contentWebView.loadDataWithBaseURL("http://rewards.example/", taskData.body, "text/html", "utf-8",
									"http://rewards.example/");
						}
						else if (taskData != null && taskData.errorCode == -100)
						{
							showLoginExpired();
						}
						else
						{
							DialogHelper.showAlertDialog(TaskTask701.this, "",
									TaskTask701.this.getString(R.string.t_cannot_get_data), null);
						}
					}
				});
			}
		}.start();
	}

	private void showLoginExpired()
	{
		// Opens the menu on top and leaves this screen on the back stack.
		DialogHelper.showAlertDialog(this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						startActivity(new Intent(TaskTask701.this, ZeroCardMenu.class));
					}
				});
	}

	private void submitVerification()
	{
		cancelled = false;
		progressDialog = ProgressDialog.show(this, "", this.getString(R.string.task_verify),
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
				// Stays "" if building fails. Otherwise it looks like
				// {"type":701,"yt_json":{"start_ts":"…","end_ts":"…"}}, with the times as
				// millisecond strings.
				String optJson = "";
				try
				{
					JSONObject ytJson = new JSONObject();
					ytJson.put("start_ts", String.valueOf(startTs));
					ytJson.put("end_ts", String.valueOf(endTs));
					JSONObject tempJson = new JSONObject();
					tempJson.put("type", 701);
					tempJson.put("yt_json", ytJson);
					optJson = tempJson.toString();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				// Needs taskData.taskKey, so the task detail must have loaded.
				String signature = ZeroCardApi.buildSignature(TaskTask701.this, taskId, taskData.taskKey);
				exchangeInfo = ZeroCardApi.redeemTask(TaskTask701.this, taskId, optJson, signature);
				// Success is recorded on the worker before posting, so the id leaves the Redo list
				// even if the dialog was cancelled.
				if (exchangeInfo.errorCode == 0)
				{
					taskCompleted = true;
					TaskPrefs.setTaskIdAgain(TaskTask701.this, TaskPrefs.removeId(TaskPrefs.getTaskIdAgain(TaskTask701.this), taskId));
				}
				mainHandler.post(new Runnable()
				{
					public void run()
					{
						if (cancelled) return;
						progressDialog.dismiss();
						if (exchangeInfo.errorCode == 0)
						{
							TaskHelper.showTaskResult(TaskTask701.this, TaskTask701.this, taskData, exchangeInfo);
						}
						else if (exchangeInfo.errorCode == -100)
						{
							showLoginExpired();
						}
						else
						{
							DialogHelper.showAlertDialog(TaskTask701.this, "", TaskHelper.getErrorMessage(exchangeInfo.errorCode),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											// -3 (already done) and -4 (full) end the task; other
											// failures offer Redo.
											if (exchangeInfo.errorCode == -3 || exchangeInfo.errorCode == -4)
											{
												taskCompleted = true;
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

	/**
	 * Only a completed post submits. On cancel or error the id stays in the Redo list, and Redo
	 * can submit later.
	 */
	private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>()
	{
		@Override
		public void onSuccess(Sharer.Result result)
		{
			submitVerification();
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public void onError(FacebookException error)
		{
		}
	};

	@Override
	public void finish()
	{
		// A finished task returns RESULT_OK to its caller. Any other exit, Back included, opens
		// the task list.
		if (taskCompleted)
			this.setResult(RESULT_OK, new Intent());
		else
			startActivity(new Intent(this, TaskTaskList.class));
		super.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Facebook's share result also arrives here and is consumed first. Only unclaimed requests
		// go on.
		if (shareHelper != null && shareHelper.callbackManager.onActivityResult(requestCode, resultCode, data))
			return;
		// TaskTask7_Youtube always closes with RESULT_OK, so this only drops a result that came
		// back without it.
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode)
		{
			// Request code of the video screen started in onClick. Watching again can list the id
			// twice, and removeId drops every copy.
			case 12345:
				// Watched: the task waits for Redo until the server accepts it.
				TaskPrefs.setTaskIdAgain(this, TaskPrefs.getTaskIdAgain(this) + taskId + ",");
				// 0 when the extra is missing.
				startTs = data.getLongExtra("startTs", 0);
				endTs = data.getLongExtra("endTs", 0);
				// Kept per task, so a Redo from a later screen sends these times again.
				TaskPrefs.setTaskWatchTs(this, taskId, startTs, endTs);
				// fb_post_cnt_701 and fb_post_link_701 are shared like a type-2 post.
				shareHelper = new ShareDialog(this, shareCallback, taskData.activityInfo.postContent,
						taskData.activityInfo.postLink, null);
				// Kept in a field so onActivityResult can hand the share result to its
				// callbackManager.
				shareHelper.show();
				break;
			// Request code used by TaskHelper.showTaskResult.
			case 360:// 360是任務完成的意思
				taskCompleted = true;
				finish();
				break;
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
				Intent intent = new Intent(this, TaskTask7_Youtube.class);
				intent.putExtra("youtubeId", taskData.activityInfo.videoId);
				startActivityForResult(intent, 12345);
				break;
			case R.id.Button_RedoTask:
				// 0 for a task whose watch times were never stored.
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
		setContentView(R.layout.t_task_detail);
		// The screen needs a "taskId" extra, and initViews and loadTaskData both use it.
		taskId = getIntent().getExtras().getString("taskId");
		initViews();
		loadTaskData();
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
