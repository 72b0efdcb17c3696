/*
 * Shows a task's header details and its HTML body in a WebView, using values passed as intent
 * extras, and stores the task's end timestamp in TaskPrefs when created. onCreate reads the
 * extras, fills the header views and loads the HTML. The WebViewClient shows the progress bar
 * while a page loads and hides it when loading finishes. When the screen closes, finish either
 * returns RESULT_OK to the caller when isNewCynoMex is set, or opens TaskTaskList instead.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.api.TaskPrefs;

public class TaskTask_10001_CynoMex extends Activity implements View.OnClickListener {
	private String taskName;
	private String point;
	/**
	 * Kept as a string. The value "-1" is shown as the no-limit text instead of a number.
	 */
	private String remainingNum;
	/**
	 * Scaled by 1000 before formatDate. For example, 1700 becomes 1700000.
	 */
	private long endTs;
	private String taskHtml;
	private boolean isNewCynoMex = false;

	private Handler handler = new Handler();

	private void readIntentExtras() {
		Bundle bundle = getIntent().getExtras();

		taskName = bundle.getString("taskName");
		point = bundle.getString("point");
		endTs = bundle.getLong("endTs");
		remainingNum = bundle.getString("remainingNum");
		taskHtml = bundle.getString("taskHtml");

		// A missing key reads as false, which makes finish open TaskTaskList rather than return a
		// result.
		isNewCynoMex = bundle.getBoolean("isNewCynoMex");
	}

	private void setupViews() {
		findViewById(R.id.Button_Back).setOnClickListener(this);

		TextView textView_TaskName = (TextView) findViewById(R.id.TextView_TaskName);
		TextView textView_TaskPoint = (TextView) findViewById(R.id.TextView_TaskPoint);
		TextView textView_Deadline = (TextView) findViewById(R.id.TextView_Deadline);
		TextView textView_LimitMember = (TextView) findViewById(R.id.TextView_LimitMember);

		textView_TaskName.setText(taskName);
		textView_TaskPoint.setText(point);
		if (remainingNum.equals("-1"))
			textView_LimitMember.setText("不限名額");
		else
			textView_LimitMember.setText(remainingNum);

		textView_Deadline.setText(DialogHelper.formatDate(endTs * 1000L));

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar);
		WebView webView = (WebView) findViewById(R.id.WebView);
		// Fully transparent, so the layout background shows through the page.
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setHorizontalScrollBarEnabled(false);
		// JavaScript is turned on so that scripts inside the task HTML run.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				// The visibility change goes through the activity's Handler, so it runs on the
				// main thread where the progress bar may be changed.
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
		// Relative links and resources inside taskHtml resolve against the given base URL, and the
		// same URL is used as the history entry.
		webView.loadDataWithBaseURL("http://cards.example/", taskHtml, "text/html", "utf-8",
				"http://cards.example/");
	}

	@Override
	public void finish() {

		// The caller gets RESULT_OK only in the isNewCynoMex case. Otherwise the task list is
		// started and no result is set.
		if (isNewCynoMex) {
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
		} else {

			Intent intent = new Intent(this, TaskTaskList.class);
			startActivity(intent);
		}

		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.Button_Back:
				finish();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_cynomex);

		readIntentExtras();
		setupViews();

		// Runs on every creation, after the views are set up, with the endTs read from the extras.
		TaskPrefs.setCynoMexEndTs(this, endTs);
	}

	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}
}
