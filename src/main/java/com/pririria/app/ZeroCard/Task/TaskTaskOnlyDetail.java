/*
 * Shows a read-only detail page for one task; the task list opens it for rows that have no places
 * left. onCreate reads taskId from the intent extras, sets up the views with the bottom bar hidden
 * and the full badge shown, then fetches the detail on a worker thread. The result is posted back
 * through handler to fill the header fields and load the task's HTML into a WebView, or to show an
 * alert on failure. onDestroy marks any load still running as cancelled.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

public class TaskTaskOnlyDetail extends Activity implements View.OnClickListener
{
	private String taskId;

	private ImageView typeIconImage;
	private TextView taskNameText, taskPointText, deadlineText, limitMemberText;

	private ProgressDialog loadingDialog;
	private Handler handler = new Handler();
	private boolean loadCancelled = false;

	private WebView detailWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_detail);

		loadTaskIdFromIntent();

		initViews();

		loadTaskDetail();
	}

	/**
	 * The launching intent must carry extras with a taskId string, as the task list's full-row
	 * click provides.
	 */
	private void loadTaskIdFromIntent()
	{
		Bundle bundle = getIntent().getExtras();

		taskId = bundle.getString("taskId");
	}

	private void initViews()
	{
		findViewById(R.id.Button_Back).setOnClickListener(this);
		// The bottom bar is hidden and the full badge shown, because this screen only displays
		// tasks that cannot be joined.
		findViewById(R.id.RelativeLayout_Bottom).setVisibility(View.GONE);
		findViewById(R.id.ImageView_Full).setVisibility(View.VISIBLE);

		typeIconImage = (ImageView) findViewById(R.id.ImageView_TypeIcon);
		taskNameText = (TextView) findViewById(R.id.TextView_TaskName);
		taskPointText = (TextView) findViewById(R.id.TextView_TaskPoint);
		deadlineText = (TextView) findViewById(R.id.TextView_Deadline);
		limitMemberText = (TextView) findViewById(R.id.TextView_LimitMember);

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar);

		detailWebView = (WebView) findViewById(R.id.WebView);
		detailWebView.setBackgroundColor(Color.TRANSPARENT);
		detailWebView.setHorizontalScrollBarEnabled(false);
		detailWebView.getSettings().setJavaScriptEnabled(true);
		// The page callbacks show the spinner while the HTML loads and hide it when done, posting
		// through handler so the change runs on the main thread.
		detailWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				handler.post(new Runnable()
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
				handler.post(new Runnable()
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

	/**
	 * Same pattern as the list screen: a cancelable dialog, a fetch on a new thread and a post
	 * back to the main thread. Cancelling only stops the result from being shown.
	 */
	private void loadTaskDetail()
	{
		loadCancelled = false;
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				loadCancelled = true;
			}
		});

		new Thread()
		{
			public void run()
			{
				final ProfileData detail = ZeroCardApi.getTaskDetailIos(TaskTaskOnlyDetail.this, taskId);

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (!loadCancelled)
						{
							loadingDialog.dismiss();

							if (detail == null)
							{
								DialogHelper.showAlertDialog(TaskTaskOnlyDetail.this, "", getString(R.string.t_cannot_get_data), null);
							}
							else
							{
								// An errorCode of 0 marks success, -100 an expired token, and any other
								// value a generic failure.
								if (detail.errorCode == 0)
								{ // 取得資料成功
									// The content block becomes visible only on success, so on
									// failure the screen shows only the alert.
									findViewById(R.id.LinearLayout_Content).setVisibility(View.VISIBLE);

									typeIconImage.setImageResource(TaskHelper.getTypeIcon(detail.type));
									taskNameText.setText(detail.name);
									taskPointText.setText(detail.point);
									// A places value of "-1" means places are unlimited; otherwise the
									// field holds the remaining count as text.
									if (detail.places.equals("-1"))
									{
										limitMemberText.setText("不限名額");
									}
									else
									{
										limitMemberText.setText(detail.places);
									}
									// endTs is in seconds and formatDate takes milliseconds, hence
									// the factor: an endTs of 1500 becomes 1500000 ms.
									deadlineText.setText(DialogHelper.formatDate(detail.endTs * 1000));
									// The HTML comes from the body field and loads with JavaScript
									// on. The base URL resolves its relative links.
									detailWebView.loadDataWithBaseURL("http://app.example/", detail.body, "text/html", "utf-8", "http://app.example/");
								}
								else if (detail.errorCode == -100)
								{
									// token expire
									DialogHelper.showAlertDialog(TaskTaskOnlyDetail.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Unlike the list screen, this path leaves the stored
											// tokens as they are. The button opens ZeroCardMenu
											// without finishing this activity.
											Intent intent = new Intent(TaskTaskOnlyDetail.this, ZeroCardMenu.class);
											startActivity(intent);
										}
									});
								}
								else
								{
									DialogHelper.showAlertDialog(TaskTaskOnlyDetail.this, "", getString(R.string.t_cannot_get_data), null);
								}
							}
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.Button_Back:
				finish();
				break;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Screen enter and exit are reported in onStart and onStop, using the class name as the
		// screen name.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop()
	{
		super.onStop();

		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}

	@Override
	protected void onDestroy()
	{
		// The dialog goes with the screen, and a load still running then counts as cancelled.
		loadCancelled = true;
		if (loadingDialog != null)
			loadingDialog.dismiss();
		super.onDestroy();
	}
}
