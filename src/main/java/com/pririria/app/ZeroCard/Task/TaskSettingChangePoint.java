/*
 * Login form that sends an id and password to an import call on a worker thread. It then turns the
 * JSON "err" code of the reply into a message shown in a dialog on the main thread. On code 0 or
 * -3 it stores the exchanged flag; once the dialog is acknowledged, it returns RESULT_OK to its
 * caller and closes. Code -100 opens the menu screen to log in again. resultCode and resultMessage
 * are written by the worker and read by the callbacks it posts to the handler.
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

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 「登入ZeroCard」
 *
 */
public class TaskSettingChangePoint extends Activity implements View.OnClickListener {
	/**
	 * Created with the activity on the main thread, so runnables posted from the worker run there
	 * and may touch views and dialogs.
	 */
	private Handler handler = new Handler();
	private ProgressDialog progressDialog;

	private EditText idInput;
	private EditText passwordInput;

	/**
	 * Reset to 1 at the start of each request, so a 0 left by an earlier run is not reused. 1
	 * matches none of the codes acted on in the dialog.
	 */
	private int resultCode = 1;
	private String resultMessage = "";

	private void bindViews() {
		findViewById(R.id.Button_Back).setOnClickListener(this);
		findViewById(R.id.Button_ForgetPassword).setOnClickListener(this);
		findViewById(R.id.Button_Exchange).setOnClickListener(this);
		idInput = (EditText) findViewById(R.id.EditText_Id);
		passwordInput = (EditText) findViewById(R.id.EditText_Password);
	}

	private void exchangePoints() {
		// The dialog can be cancelled, but the request thread keeps running and still shows the
		// result dialog when it ends, unless the screen is closing by then.
		progressDialog = ProgressDialog.show(TaskSettingChangePoint.this, "",
				getString(R.string.t_exchange_zc), false, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// 中途取消不需要做任何事
					}
				});
		// The import runs off the main thread. All UI work after it goes through handler.post.
		new Thread() {
			public void run() {
				resultCode = 1;
				String id     = idInput.getText().toString(); // 帳號
				String pwd    = passwordInput.getText().toString(); //密碼
				
				String result = ZeroCardApi.importZeroCard(TaskSettingChangePoint.this, id, pwd);
				// A null reply skips parsing and shows the generic error dialog from the else
				// branch.
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						// optInt gives 0 when "err" is absent or not numeric, so such a reply
						// takes the success branch.
						resultCode = json.optInt("err");
						switch(resultCode) {
						case 0: // 匯入成功
							resultMessage = json.optString("rslt"); // 結果訊息
							// The flag is stored before the profile refresh. It therefore holds
							// even if getProfile returns null.
							ProfilePrefs.setExchangeZc(TaskSettingChangePoint.this,true);
							//同時更新用戶資料和Badge
							ProfilePrefs prof = ZeroCardApi.getProfile(TaskSettingChangePoint.this, 4);
							//更新Badge
							if(prof != null && prof.activeTheme != null) {
								// Theme and bonus are stored only when the profile and its
								// activeTheme are both non-null. Otherwise the earlier values
								// remain.
								AppConfig.setLoginZerocardTheme(TaskSettingChangePoint.this, prof.activeTheme);
								ProfilePrefs.setBonus(TaskSettingChangePoint.this, prof.bonus);
							}
							break;
						case -2: // 密碼錯誤
							resultMessage = "\u60a8\u7684\u5e33\u865f\u5bc6\u78bc\u932f\u8aa4";
							break;
						case -3: // 已經轉點過
							resultMessage = "\u60a8\u5df2\u7d93\u8f49\u63db\u904e\u56c9\uff01";
							// Marking the flag here too lets -3 end the same way as success:
							// RESULT_OK and the exchange button hidden on the settings screen.
							ProfilePrefs.setExchangeZc(TaskSettingChangePoint.this,true);
							break;
						case -100: // 登入已逾期
							resultMessage = "\u60a8\u767b\u5165\u5df2\u903e\u671f\uff0c\u8acb\u56de\u5230ZeroCard\u9996\u9801\u91cd\u65b0\u767b\u5165\u718a\u8cfa\u9322\uff01";
							break;
							default: // 轉換失敗
							// Every other code, including unknown ones, gets this fixed message,
							// and its dialog only closes itself.
							resultMessage = "\u8f49\u63db\u5931\u6557";
							break;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								// The worker may end after the user left the screen. Skipping then
								// avoids showing a dialog on a closing activity.
								if (isFinishing()) return;
								progressDialog.dismiss();
								DialogHelper.showAlertDialog(TaskSettingChangePoint.this,
										"", resultMessage,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												// Only 0 and -3 return RESULT_OK (with an empty
												// intent), which the settings screen handles under
												// request 889. For -100 this screen stays open
												// beneath the menu screen.
												if (resultCode == 0 || resultCode == -3){
													Intent result = new Intent();
													setResult(RESULT_OK,result);
													finish();
												}
												else if (resultCode == -100)
													// 重新登入
													startActivity(new Intent(TaskSettingChangePoint.this,ZeroCardMenu.class));
											}
										});
							}
						});
					} catch (JSONException e) {
						// A reply that is not valid JSON gets the same generic message as a null
						// reply, and no result is set.
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (isFinishing()) return;
								progressDialog.dismiss();
								DialogHelper.showAlertDialog(TaskSettingChangePoint.this,
										"", "\u9ede\u6578\u8f49\u63db\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5019\u518d\u8a66...", null);
							}
						});
					}
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) return;
							progressDialog.dismiss();
							DialogHelper.showAlertDialog(TaskSettingChangePoint.this, "",
									"\u9ede\u6578\u8f49\u63db\u767c\u751f\u932f\u8aa4\uff0c\u8acb\u7a0d\u5019\u518d\u8a66...", null);
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_Back:
			finish();
			break;
		case R.id.Button_Exchange:
			//沒有帳號或是沒有密碼
			String id = idInput.getText().toString();
			String password = passwordInput.getText().toString();
			// Only fully empty fields are rejected; whitespace still passes. The early break keeps
			// the progress dialog and worker from starting.
			if(id.equals("") || password.equals("")) {
				DialogHelper.showAlertDialog(TaskSettingChangePoint.this, "", getString(R.string.t_enter_zeroacrd_id),
						null);
				break;
			}
			exchangePoints();
			break;
		case R.id.Button_ForgetPassword:
			Bundle bundle = new Bundle();
			bundle.putInt("taskWebView", 901);
			Intent i = new Intent(TaskSettingChangePoint.this, TaskWebView.class);
			i.putExtras(bundle);
			startActivity(i);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before bindViews looks up the buttons and input fields.
		setContentView(R.layout.t_setting_change_point);
		bindViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		AnalyticsTracker.getInstance().trackScreen(TaskSettingChangePoint.this, this.getClass().getName());
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Paired with trackScreen in onStart.
		AnalyticsTracker.getInstance().trackScreenExit(TaskSettingChangePoint.this, this.getClass().getName());
	}
}
