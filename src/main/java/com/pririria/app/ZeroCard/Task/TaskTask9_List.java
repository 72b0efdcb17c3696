/*
 * Collects and submits the answers to a type-9 task's form. loadExtras rebuilds a ProfileData from
 * the extras sent by TaskTask9, and initViews wires the buttons, builds the two privacy-link texts
 * and loads fieldHtml into the top WebView. buildFormFields parses fieldJson into FilterState
 * entries and adds one input view per entry to contentLayout. The Finish button runs
 * validateAndSubmit, which requires both privacy checkboxes, checks each field by type, builds a
 * JSON answer array and passes it to submitAnswers. submitAnswers sends the array on a background
 * thread and shows the outcome through the Handler. The submitted flag decides whether finish
 * returns RESULT_OK to the detail page or opens the task list.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.ChoiceView;
import com.pririria.app.ZeroCard.api.MultiChoiceView;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.VerifyCodeView;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ExchangeInfo;
import com.pririria.app.ZeroCard.profile.FilterState;
import com.pririria.app.ZeroCard.profile.ProfileData;
import com.pririria.app.ZeroCard.profile.TaskRouter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任務類型 9 的表單頁
 */
public class TaskTask9_List extends Activity implements View.OnClickListener {

	/**
	 * Holds the error code of the last submission; it is reset to 1, a non-success value, before
	 * each submit.
	 */
	private int resultCode = 1;
	/**
	 * Set by the progress dialog's cancel listener and read in the posted Runnable, which then
	 * skips all result handling.
	 */
	private boolean cancelled = false; // used in thread
	private ProfileData taskInfo = new ProfileData();
	private Handler handler = new Handler();
	private LinearLayout contentLayout;
	/**
	 * Index i here must match child i of contentLayout, because validateAndSubmit reads each
	 * field's view by position.
	 */
	private List<FilterState> formFields = new ArrayList<FilterState>();
	private ProgressDialog progressDialog;
	/**
	 * True once the server accepted the answers, or on errorCode -3 or -4. finish then returns
	 * RESULT_OK instead of opening the task list.
	 */
	private boolean submitted = false;
	private ExchangeInfo submitResult;
	private ImageButton privacy3rdButton, priririaPrivacyButton;
	private TextView privacy3rdLinkView, priririaPrivacyLinkView;
	/**
	 * Toggled by the two checkbox buttons; validateAndSubmit refuses to send until both are true.
	 */
	private boolean priririaAgreed = false, privacy3rdAgreed = false;

	/**
	 * The keys read here are the ones TaskTask9.onClick writes; resultItem is created fresh to
	 * hold the privacy texts and the form definition.
	 */
	private void loadExtras() {
		Bundle extras = this.getIntent().getExtras();
		this.taskInfo.taskId = extras.getString("taskId");
		this.taskInfo.name = extras.getString("taskName");
		this.taskInfo.point = extras.getString("point");
		this.taskInfo.type = extras.getInt("taskType");
		this.taskInfo.taskKey = extras.getString("taskKey");

		this.taskInfo.resultItem = new TaskRouter.ResultItem();
		this.taskInfo.resultItem.privacyPririria = extras.getString("privacyPririria");
		this.taskInfo.resultItem.privacy3rd = extras.getString("privacy3rd");
		this.taskInfo.resultItem.privacy3rdLink = extras.getString("privacy3rdLink");
		this.taskInfo.resultItem.fieldHtml = extras.getString("html");
		this.taskInfo.resultItem.fieldJson = extras.getString("contentJson");
	}

	private void submitAnswers(final JSONArray ja) {
		// resultCode and cancelled are reset so that a previous attempt's values do not affect
		// this one.
		this.resultCode = 1;
		this.cancelled = false;
		this.progressDialog = ProgressDialog.show(this, "", this.getString(R.string.task_verify), false, true,
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface arg0) {
						TaskTask9_List.this.cancelled = true;
					}
				});
		new Thread() {
			public void run() {
				String postData = "";
				try {
					JSONObject jo = new JSONObject();
					// The request body has the form {"type":9,"rslt_json":[answers]}. If building
					// it throws, postData stays empty and is still sent.
					jo.put("type", 9);
					jo.put("rslt_json", ja);
					postData = jo.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The signature is built from taskId and taskKey, both copied from the extras, and
				// sent alongside the body.
				String signature = ZeroCardApi.buildSignature(TaskTask9_List.this, TaskTask9_List.this.taskInfo.taskId, TaskTask9_List.this.taskInfo.taskKey);
				submitResult = ZeroCardApi.redeemTask(TaskTask9_List.this, TaskTask9_List.this.taskInfo.taskId, postData, signature);
				// This line reads submitResult.errorCode with no null check, so the thread fails if
				// redeemTask returns null.
				resultCode = submitResult.errorCode;
				if (resultCode == 0) {
					// Set on the worker thread before the Runnable is posted, so it is already
					// true by the time the result dialog appears.
					submitted = true;
				}
				handler.post(new Runnable() {
					public void run() {
						if (!TaskTask9_List.this.cancelled) {

							TaskTask9_List.this.progressDialog.dismiss();

							if (TaskTask9_List.this.resultCode == 0) {
								// On success, the result display gets this activity as both
								// context and listener, along with the task and the server reply.
								TaskHelper.showTaskResult(TaskTask9_List.this, TaskTask9_List.this, TaskTask9_List.this.taskInfo, submitResult);
							} else if (TaskTask9_List.this.resultCode == -100) {
								DialogHelper.showAlertDialog(TaskTask9_List.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										TaskTask9_List.this.startActivity(new Intent(TaskTask9_List.this, ZeroCardMenu.class));
									}
								});
							} else {
								String msg = TaskHelper.getErrorMessage(submitResult.errorCode);
								DialogHelper.showAlertDialog(TaskTask9_List.this, "", msg, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Only errorCode -3 or -4 treats the task as finished: the
										// form closes and returns RESULT_OK. Any other code leaves
										// the user on the form to try again.
										if (submitResult.errorCode == -3
												|| submitResult.errorCode == -4) {
											submitted = true;
											TaskTask9_List.this.finish();
										}
									}
								});
							}
						}
					}
				});
			}
		}.start();
	}

	private void initViews() {
		this.findViewById(R.id.Button_Back).setOnClickListener(this);
		this.findViewById(R.id.Button_Finish).setOnClickListener(this);
		this.privacy3rdButton = (ImageButton) this.findViewById(R.id.ImageButton_Privacy3rd);
		this.privacy3rdButton.setOnClickListener(this);
		this.priririaPrivacyButton = (ImageButton) this.findViewById(R.id.ImageButton_PriririaPrivacy);
		this.priririaPrivacyButton.setOnClickListener(this);
		this.privacy3rdLinkView = (TextView) this.findViewById(R.id.TextView_Privacy3rdLink);
		this.privacy3rdLinkView.setOnClickListener(this);
		this.priririaPrivacyLinkView = (TextView) this.findViewById(R.id.TextView_PriririaPrivacyLink);
		this.priririaPrivacyLinkView.setOnClickListener(this);
		
		this.contentLayout = (LinearLayout) this.findViewById(R.id.LinearLayout_Content);

		// Builds grey prefix text followed by the blue, underlined privacy name inside 「」
		// brackets; both links use the same layout with a different name.
		Spanned privacy3rdText = Html.fromHtml(
				"<font color='#6b6b6b'>" + this.getString(R.string.t_task_9_privacy) + "「</font>" +
				"<font color='#118fc4'><u>" + this.getString(R.string.t_task_9_privacy_3rd) + "</u></font>" +
				"<font color='#6b6b6b'>」</font>");
		Spanned priririaPrivacyText = Html.fromHtml(
				"<font color='#6b6b6b'>" + this.getString(R.string.t_task_9_privacy) + "「</font>" +
				"<font color='#118fc4'><u>" + this.getString(R.string.t_task_9_privacy_pririria) + "</u></font>" +
				"<font color='#6b6b6b'>」</font>");
		this.privacy3rdLinkView.setText(privacy3rdText);
		this.priririaPrivacyLinkView.setText(priririaPrivacyText);
		
		WebView taskHtml = (WebView) this.findViewById(R.id.WebView_Top);
		// The form's HTML header loads with no base URL, so relative links in it have nothing to
		// resolve against.
		taskHtml.loadDataWithBaseURL(null, this.taskInfo.resultItem.fieldHtml, "text/html", "utf-8", null);
		taskHtml.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = taskHtml.getSettings();
		webSettings.setJavaScriptEnabled(true);
	}

	private void buildFormFields() {
		String contentJson = this.taskInfo.resultItem.fieldJson;
		try {
			// If a JSONException occurs at any point, parsing stops, but fields added before it
			// stay in the list and still get views.
			JSONArray ja = new JSONArray(contentJson);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.optJSONObject(i);
				FilterState field = new FilterState();
				ArrayList<String> choices = new ArrayList<String>();
				field.order = jo.optInt("field_order"); // 順位
				field.keyword = jo.optString("field_label"); // 欄位名稱，顯示用
				field.type = jo.optInt("field_type"); // 類型 1~3: 文字輸入, 4、5: 選項
				field.required = jo.optInt("field_requ"); // 是否為必填 1: 必填

				// field_opts holds a JSON array inside a string and is parsed a second time. For
				// example, "[\"A\",\"B\"]" gives choices A and B. Other types get an empty list.
				if (field.type == 4 || field.type == 5) { // 如果是選擇式問題，將選項取出
					String opts = jo.optString("field_opts");
					JSONArray optsArr = new JSONArray(opts);
					for (int j = 0; j < optsArr.length(); j++) {
						choices.add(optsArr.getString(j));
					}
				}
				field.tags = choices;

				this.formFields.add(field);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Types 1 to 3 get a text-input view, 4 a single-choice view and 5 a multi-choice view.
		// Only these types add a child, which keeps the positions aligned with formFields.
		for (int i = 0; i < this.formFields.size(); i++) {
			FilterState field = this.formFields.get(i);
			if (field.type == 1 || field.type == 2 || field.type == 3) {
				VerifyCodeView vcv = new VerifyCodeView(this, field, this.taskInfo.taskId);
				this.contentLayout.addView(vcv);
			} else if (field.type == 4) {
				ChoiceView cv = new ChoiceView(this, field);
				this.contentLayout.addView(cv);
			} else if (field.type == 5) {
				MultiChoiceView cv = new MultiChoiceView(this, field);
				this.contentLayout.addView(cv);
			}
		}
	}

	/*
	 * Verify the answers before send to server.
	 */
	private void validateAndSubmit() {
		// The third-party agreement is checked before the other one, and either failure shows its
		// own message and sends nothing.
		if (!this.privacy3rdAgreed) {
			DialogHelper.showAlertDialog(this, "", this.getString(R.string.t_task_9_privacy_3rd_error), null);
			return;
		}
		if (!this.priririaAgreed) {
			DialogHelper.showAlertDialog(this, "", this.getString(R.string.t_task_9_privacy_pririria_error), null);
			return;
		}
		
		JSONArray ja = new JSONArray();
		// Fields are checked in list order; the first failing field shows a dialog and returns, so
		// nothing is submitted until every field passes.
		for (int i = 0; i < this.formFields.size(); i++) {
			FilterState field = this.formFields.get(i);
			JSONArray choices = new JSONArray();
			String input = "";
			// Type 1 checks only that the field is not empty, and only when required is 1.
			if (field.type == 1) {
				VerifyCodeView vcv = (VerifyCodeView) this.contentLayout.getChildAt(i);
				input = vcv.getResult();
				if (field.required == 1) { // 必填
					if (input.equals("")) {
						DialogHelper.showAlertDialog(this, "請填入完整資料", "「" + field.keyword + "」未填，請填入完整資料。", null);
						return;
					}
				}
			} else if (field.type == 2) { // 驗證碼
				VerifyCodeView vcv = (VerifyCodeView) this.contentLayout.getChildAt(i);
				input = vcv.getResult();
				if (field.required == 1) {
					if (input.equals("")) {
						DialogHelper.showAlertDialog(this, "請填入完整資料", "「" + field.keyword + "」未填，請填入完整資料。", null);
						return;
					}
				}
				// required 2 requires the input and the first verify-code entry; required 1
				// requires only the input.
				if (field.required == 2) { // 需一併填寫驗證碼
					// Only with required 2 is the verify-code array read; it becomes field_opt,
					// and its first entry must also be non-empty.
					choices = vcv.getVerifyCode();
					String verifyCode = choices.optString(0);
					if (input.equals("") || verifyCode.equals("")) {
						DialogHelper.showAlertDialog(this, "請填入完整資料", "「" + field.keyword + "」及「驗證碼」未填，請填入完整資料。", null);
						return;
					}
				}
			} else if (field.type == 3) { // 需檢查格式
				VerifyCodeView vcv = (VerifyCodeView) this.contentLayout.getChildAt(i);
				input = vcv.getResult();
				// The format is checked only for non-empty input, so an empty optional field
				// passes and an empty required field is caught below.
				if (!input.equals("")) { // 如果沒填則不檢查格式
					if (!TaskHelper.isValidEmail(input)) {
						DialogHelper.showAlertDialog(this, "請填入正確資料", "「" + field.keyword + "」格式有誤，請重新填寫。", null);
						return;
					}
				}
				if (field.required == 1) { // 必填
					if (input.equals("")) {
						DialogHelper.showAlertDialog(this, "請填入完整資料", "「" + field.keyword + "」未填寫，請填寫後再送出。", null);
						return;
					}
				}
			} else if (field.type == 4) { // single choice
				ChoiceView cv = (ChoiceView) this.contentLayout.getChildAt(i);
				// For choice fields the selections go into field_opt and field_input stays empty.
				// Required 1 means at least one option must be chosen.
				choices = cv.getResult();
				if (field.required == 1) { // 必填
					if (choices.length() == 0) {
						DialogHelper.showAlertDialog(this, "請填入完整資料", "「" + field.keyword + "」未選擇，請重新選擇後再送出。", null);
						return;
					}
				}
			} else if (field.type == 5) { // multi choice
				MultiChoiceView cv = (MultiChoiceView) this.contentLayout.getChildAt(i);
				choices = cv.getResult();
				if (field.required == 1) { // 必填
					if (choices.length() == 0) {
						DialogHelper.showAlertDialog(this, "請填入完整資料", "「" + field.keyword + "」未選擇，請重新選擇後再送出。", null);
						return;
					}
				}
			}

			// field_order, field_type, field_input, field_opt
			JSONObject jo = new JSONObject();
			try {
				jo.put("field_order", field.order);
				jo.put("field_type", field.type);
				jo.put("field_input", input);
				jo.put("field_opt", choices);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ja.put(jo);
		}

		this.submitAnswers(ja);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.t_task_9);

		this.loadExtras();
		this.initViews();
		this.buildFormFields();
	}

	@Override
	public void finish() {
		// Mirrors TaskTask9.finish: after acceptance the detail page receives RESULT_OK and closes
		// as well; otherwise the task list is opened.
		if (this.submitted) {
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
				// A RESULT_OK for request code 360 marks the form as submitted and closes it,
				// passing RESULT_OK up to the detail page.
				case 360:
					this.submitted = true;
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
			case R.id.Button_Finish:
				this.validateAndSubmit();
				break;
			case R.id.ImageButton_Privacy3rd:
				// Each tap flips the flag and swaps the button's background between the unchecked
				// and checked drawables.
				if (this.privacy3rdAgreed) {
					this.privacy3rdAgreed = false;
					this.privacy3rdButton.setBackgroundResource(R.drawable.mission_name_radio);
				} else {
					this.privacy3rdAgreed = true;
					this.privacy3rdButton.setBackgroundResource(R.drawable.mission_name_radio_click);
				}
				break;
			case R.id.TextView_Privacy3rdLink:
				// The positive button opens privacy3rdLink in an external viewer through
				// ACTION_VIEW; the negative button only closes the dialog.
				DialogInterface.OnClickListener linkListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Uri uri = Uri.parse(TaskTask9_List.this.taskInfo.resultItem.privacy3rdLink);
						startActivity(new Intent(Intent.ACTION_VIEW, uri));
					}
				};
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getString(R.string.t_task_9_privacy_3rd))
					.setMessage(this.taskInfo.resultItem.privacy3rd)
					.setCancelable(true)
					.setPositiveButton(this.getString(R.string.t_task_9_privacy_3rd_link), linkListener)
					.setNegativeButton(this.getString(R.string.ok), okListener);
				AlertDialog alert = builder.create();
				alert.show();
				break;
			case R.id.ImageButton_PriririaPrivacy:
				if (this.priririaAgreed) {
					this.priririaAgreed = false;
					this.priririaPrivacyButton.setBackgroundResource(R.drawable.mission_name_radio);
				} else {
					this.priririaAgreed = true;
					this.priririaPrivacyButton.setBackgroundResource(R.drawable.mission_name_radio_click);
				}
				break;
			case R.id.TextView_PriririaPrivacyLink:
				// The other privacy text has no external link and is shown in a plain alert.
				DialogHelper.showAlertDialog(this, this.getString(R.string.t_task_9_privacy_pririria), this.taskInfo.resultItem.privacyPririria, null);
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
