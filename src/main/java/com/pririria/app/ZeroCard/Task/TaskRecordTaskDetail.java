/*
 * Shows one task's result, found by the taskId extra. loadTask downloads the detail on a worker
 * thread and works out the type icon and result text there into fields. It then posts a runnable
 * that fills the views, picks the bear picture and plus icon from the status, and reveals the
 * content layout. A null detail leaves the content untouched and shows a failure alert, and this
 * page returns no result to its caller.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ProfileData;

/*
 * 此頁面為顯示任務的詳細資訊
 */

public class TaskRecordTaskDetail extends Activity implements OnClickListener {

	private ProgressDialog loadingDialog;
	private String taskId = "";
	private Handler handler = new Handler();

	// UI
	private ImageView topImage;
	private ImageView typeIcon;
	private TextView taskNameView;
	private ImageView addIcon;
	private TextView pointView;
	private TextView resultView;
	private LinearLayout contentLayout;

	// task info 
	private int typeIconRes;
	private String resultText;

	private void readIntentExtras() {
		taskId = getIntent().getExtras().getString("taskId");
	}

	private void initViews() {
		findViewById(R.id.Button_Back).setOnClickListener(this);
		topImage = ((ImageView) findViewById(R.id.ImageView_TopImage));
		typeIcon = ((ImageView) findViewById(R.id.ImageView_TypeIcon));
		taskNameView = ((TextView) findViewById(R.id.TextView_TaskName));
		addIcon = ((ImageView) findViewById(R.id.ImageView_Add));
		pointView = ((TextView) findViewById(R.id.TextView_Point));
		resultView = ((TextView) findViewById(R.id.TextView_ResultContent));
		contentLayout = ((LinearLayout) findViewById(R.id.LinearLayout_Content));
	}

	private void loadTask() {
		loadingDialog = ProgressDialog.show(this, "", getString(R.string.reading),
				false, true, new DialogInterface.OnCancelListener() {

					// Cancelling only closes the dialog; the fetch still finishes and posts its
					// result.
					public void onCancel(DialogInterface dialogInterface) {
					}
				});
		new Thread() {
			public void run() {
				final ProfileData detail = ZeroCardApi.getTaskDetail(TaskRecordTaskDetail.this, taskId);
				if (detail != null) {
					typeIconRes = TaskHelper.getTypeIcon(detail.type);
					// A non-empty stateDesc from the server replaces the status text. Status 99 gets
					// the success text here, but the icon block below treats 99 as under review.
					if (!detail.stateDesc.equals("")) {
						resultText = detail.stateDesc;
					} else {
						// Used only when stateDesc is empty; for example, status 201 gets the
						// full-quota text, and the block below also shows the bear_02 image for
						// it.
						if (detail.status == 255
								|| detail.status == 99) {
							resultText = "恭喜您，任務執行成功！";
						} else if (detail.status == 91) {
							resultText = "任務執行失敗！";
						} else if (detail.status == 201) {
							resultText = "此任務已經額滿了，無法得到點數...";
						} else {
							resultText = "審核中...";
						}
					}
				}
				handler.post(new Runnable() {
					public void run() {
						loadingDialog.dismiss();
						if (detail != null) {
							taskNameView.setText(detail.name);

							pointView.setText(detail.point);

							typeIcon.setImageResource(typeIconRes);
							
							resultView.setText(resultText);

							// Only status 255 shows the plus icon and bear_01; 201 and 91 get
							// bear_02, and every other status gets bear_03.
							if (detail.status == 255) {// 任務已完成
								topImage.setImageResource(R.drawable.bear_01);
								addIcon.setVisibility(View.VISIBLE);
							} else if (detail.status == 201
									|| detail.status == 91) { // 任務失敗
								topImage.setImageResource(R.drawable.bear_02);
								addIcon.setVisibility(View.INVISIBLE);
							} else { // 其餘任務待審核
								topImage.setImageResource(R.drawable.bear_03);
								addIcon.setVisibility(View.INVISIBLE);
							}

							// Shown only after a successful load, so on failure the content area
							// stays as the layout sets it.
							contentLayout.setVisibility(View.VISIBLE);
						} else {
							// 顯示讀取失敗
							DialogHelper.showAlertDialog(TaskRecordTaskDetail.this,
									"", "讀取失敗，請稍候再試...", null);
						}
					}
				});
			}// run
		}.start();
	}// loadTask

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.Button_Back:
			// Plain finish(), because this page sets no result for TaskRecord.
			finish();
			break;
		}// switch
	}// onClick

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_record_task_detail);
		readIntentExtras();
		initViews();
		loadTask();
	}// onCreate

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the exit call in onStop to track each visible period of this screen.
		AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
	}// onStart

	@Override
	public void onStop() {
		super.onStop();
		AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
	}// onStop

}// TaskRecordTaskDetail
