/*
 * Collects an invite code, typed or scanned, and sends it to the ZeroCard task API on a worker
 * thread, then acts on the returned error code. onClick handles the three buttons. Send checks the
 * input and calls submitInviteCode. QR Code launches the scanner, whose result returns through
 * onActivityResult into the text field. Ignore asks for confirmation before leaving. The worker
 * thread posts its result through handler, and the progress dialog is dismissed and a message
 * shown on the UI thread. Success, an already-entered code, or a confirmed skip all end in
 * openTaskList.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.google.zxing.client.android.CaptureActivity;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.api.ZeroCardApi;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskEnterInviteCode extends Activity implements View.OnClickListener {

	private EditText inviteCodeInput;
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker thread run
	 * where dialogs may be shown.
	 */
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;

	private void initViews() {
		inviteCodeInput = (EditText) findViewById(R.id.EditText_InviteCode);
		findViewById(R.id.Button_Ignore).setOnClickListener(this);
		findViewById(R.id.Button_Send).setOnClickListener(this);
		findViewById(R.id.Button_QrCode).setOnClickListener(this);
	}

	private void submitInviteCode(final String inviteCode) {
		progressDialog = ProgressDialog.show(this, "請稍候", "驗證中，請稍候...");
		new Thread() {
			public void run() {
				// If building the JSON throws, content stays empty and the request is still sent
				// with it.
				String content = "";
				// 呼叫API
				try {
					JSONObject data = new JSONObject();
					data.put("type", 10006);
					data.put("other_icode", inviteCode); // 使用者輸入的邀請碼
					content = data.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The same task id, 10006, is sent as the JSON type, signed here and passed to
				// redeemTask, so the three uses must stay in step.
				String signature = ZeroCardApi.buildSignature(TaskEnterInviteCode.this,
						"10006",
						TaskHelper.getSignKey());
				ExchangeInfo info = ZeroCardApi.redeemTask(TaskEnterInviteCode.this,
						"10006", content,
						signature);
				final int resultCode = info.errorCode;
				handler.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						// 判斷結果
						if (resultCode == 0) {
							DialogHelper.showAlertDialog(TaskEnterInviteCode.this, "",
									"上傳邀請碼成功", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											openTaskList();
										}
									});
						} else if (resultCode == -1) {
							DialogHelper.showAlertDialog(TaskEnterInviteCode.this,
									"", "沒有這個邀請碼喔！請確認邀請碼正確後再重新上傳。",
									null);

						} else if (resultCode == -3) {
							DialogHelper.showAlertDialog(TaskEnterInviteCode.this,
									"",
									"您已經輸入過邀請碼了！(邀請碼只能輸入一次，輸入成功後就不能再輸入囉！)",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											openTaskList();
										}
									});
						} else {
							DialogHelper.showAlertDialog(TaskEnterInviteCode.this,
									"", "上傳邀請碼失敗...", null);
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Clears the first-use flag in TaskPrefs before opening the task list, and finish() takes this
	 * screen off the back stack so Back does not return to it.
	 */
	private void openTaskList(){
		TaskPrefs.setTaskFirstUse(this, false);
		Intent intent = new Intent(this, TaskTaskList.class);
		startActivity(intent);
		finish();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled scans are ignored; 88 matches the request code used by the QR button, and the
		// scanned text only fills the field, so the user still has to press Send.
		if (resultCode == RESULT_OK) {
			String code = intent.getStringExtra("SCAN_RESULT");
			switch (requestCode) {
			case 88: // 掃描成功
				inviteCodeInput.setText(code);
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_Send:
			String inviteCode = inviteCodeInput.getText().toString();
			// Only an exactly empty string is rejected; input of only spaces is submitted as is.
			if (inviteCode.equals("")) {
				DialogHelper.showAlertDialog(this, "", "請輸入邀請碼。", null);
			} else {
				submitInviteCode(inviteCode);
			}
			break;

		case R.id.Button_QrCode:
			Intent intent = new Intent(this, CaptureActivity.class);
			try {
				startActivityForResult(intent, 88); // 掃描會員二維條碼
			} catch (Exception e) {
			}
			break;

		case R.id.Button_Ignore:
			DialogHelper.showConfirmDialog(TaskEnterInviteCode.this, "",
					"略過此步驟後將無法再次輸入邀請碼，是否確認略過？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							openTaskList();
						}
					}, null);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_enter_invite);
		initViews();
	}
}
