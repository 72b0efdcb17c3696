/*
 * Shows the outcome of a finished task, built from the intent extras, after refreshing the stored
 * profile bonus on a background thread. onCreate copies the extras into an ExchangeInfo and then
 * starts the fetch behind a cancelable progress dialog. The worker thread posts back through the
 * main-thread Handler, and the result views are filled only if the dialog was not cancelled. The
 * cancelled flag is shared by the dialog's cancel listener, the posted runnable and onDestroy.
 * Leaving the screen by finish always returns RESULT_OK with an empty intent.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

public class TaskTaskResult extends Activity {
	/**
	 * Filled once in readIntentExtras and read only by showResult, which runs after the background
	 * fetch returns.
	 */
	private ExchangeInfo result;
	private String taskName;
	private int taskType;

	private ProgressDialog progressDialog;
	private Handler handler = new Handler();
	/**
	 * Written by the cancel listener and onDestroy and read by the posted runnable, all of which
	 * run on the main thread.
	 */
	private boolean cancelled = false;

	/**
	 * Expects the launching intent to carry extras. Missing int keys read as 0, so a missing
	 * errorCode takes the success branch in showResult. Points come from the key "point".
	 */
	private void readIntentExtras() {

		this.result = new ExchangeInfo();
		Bundle bundle = getIntent().getExtras();
		this.result.errorCode = bundle.getInt("errorCode");
		this.result.state = bundle.getInt("state");
		this.result.points = bundle.getString("point");
		this.result.message = bundle.getString("message");
		this.taskName = bundle.getString("taskName");
		this.taskType = bundle.getInt("taskType");

	}

	private void loadProfileInBackground() {
		cancelled = false;

		// The dialog can be cancelled. Cancelling sets the flag, so the result views are never
		// filled and only the bare layout stays on screen.
		progressDialog = ProgressDialog.show(this, "", getString(R.string.reading), false, true,
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						cancelled = true;
					}
				});

		new Thread() {

			@Override
			public void run() {
				// Runs on the worker thread, so this call may block without freezing the UI.
				ProfilePrefs profile = ZeroCardApi.getProfile(TaskTaskResult.this, 1);
				// The bonus is stored only when a profile came back with a non-empty bonus.
				if (profile != null && !profile.bonus.equals(""))
					ProfilePrefs.setBonus(TaskTaskResult.this, profile.bonus);
				// Dismissing the dialog and touching views must happen on the main thread, which
				// the Handler created with the activity provides.
				handler.post(new Runnable() {

					@Override
					public void run() {
						// When cancelled, the dialog was already closed by the cancel or by
						// onDestroy, so both steps are skipped.
						if (!cancelled) {
							progressDialog.dismiss();
							showResult();
						}
					}
				});
			}

		}.start();
	}

	/**
	 * Chooses the picture and message from errorCode first, then from state. For example,
	 * errorCode 0 with state 201 shows bear_02 and the quota-full text followed by the server
	 * message. errorCode -3 shows bear_02 with the already-done text.
	 */
	private void showResult() {
		findViewById(R.id.Button_Back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});

		ImageView imageView_TopImage = (ImageView) findViewById(R.id.ImageView_TopImage);
		ImageView imageView_TypeIcon = (ImageView) findViewById(R.id.ImageView_TypeIcon);
		TextView textView_TaskName = (TextView) findViewById(R.id.TextView_TaskName);
		ImageView imageView_Add = (ImageView) findViewById(R.id.ImageView_Add);
		TextView textView_Point = (TextView) findViewById(R.id.TextView_Point);
		TextView textView_ResultContent = (TextView) findViewById(R.id.TextView_ResultContent);
		textView_TaskName.setText(taskName);
		textView_Point.setText(result.points);
		imageView_TypeIcon.setImageResource(TaskHelper.getTypeIcon(taskType));

		if (result.errorCode == 0) {
			if (result.state == 255) {
				imageView_TopImage.setImageResource(R.drawable.bear_01);
				// The add icon is made visible only for errorCode 0 with state 255. Every other
				// case leaves the layout's own visibility.
				imageView_Add.setVisibility(View.VISIBLE);
				textView_ResultContent.setText("恭喜您任務執行完成！\n" + result.message);
			} else if (result.state == 201) {
				imageView_TopImage.setImageResource(R.drawable.bear_02);
				textView_ResultContent.setText("此任務已經額滿了，無法得到點數...\n" + result.message);

			} else if (result.state == 91) {
				imageView_TopImage.setImageResource(R.drawable.bear_02);
				textView_ResultContent.setText("任務執行失敗！\n" + result.message);

			} else {
				// Any state other than 255, 201 or 91 with errorCode 0 lands here, showing bear_03
				// and the under-review text.
				imageView_TopImage.setImageResource(R.drawable.bear_03);
				textView_ResultContent.setText("任務審核中...\n" + result.message);
			}
		} else {
			// Every non-zero errorCode shares bear_02. Only the text differs.
			imageView_TopImage.setImageResource(R.drawable.bear_02);
			if (result.errorCode == -3) {
				textView_ResultContent.setText("您已經執行過這個任務囉！\n" + result.message);

			} else if (result.errorCode == -4) {
				textView_ResultContent.setText("此任務已經額滿了...\n" + result.message);
			} else {
				textView_ResultContent.setText("任務執行失敗！\n" + result.message);
			}

		}
	}

	/**
	 * Activity's default back handling calls finish, so the system back key also returns RESULT_OK
	 * here, whatever the task outcome was.
	 */
	@Override
	public void finish() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_task_result);

		// The extras must be in place before the fetch starts, because the posted runnable calls
		// showResult, which reads them.
		readIntentExtras();
		loadProfileInBackground();

	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with trackScreenExit in onStop, so each visible period is reported as one enter
		// and one exit.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}

	@Override
	protected void onDestroy() {
		// The dialog goes with the screen, and a fetch still running then counts as cancelled.
		cancelled = true;
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}
}
