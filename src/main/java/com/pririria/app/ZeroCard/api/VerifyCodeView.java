/*
 * Builds a text question row for a mission, and when required is 2 it adds a button that sends the
 * answer field's text to ZeroCardApi.sendSms for a verification code. requestVerifyCode shows a
 * cancelable progress dialog, calls sendSms on a new thread and posts the outcome back through
 * handler to the thread that built the view. The cancelled flag is shared between the dialog's
 * cancel listener and that posted task, and it decides whether any result is shown.
 */
package com.pririria.app.ZeroCard.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.profile.FilterState;

import org.json.JSONArray;

/**
 * Question row for a FilterState mission. The answer goes in EditText_A, and required 2 adds an
 * SMS verification code field.
 */
public class VerifyCodeView extends RelativeLayout {
    private boolean cancelled;
    private Context context;
    /**
     * Created with the constructing thread's Looper, so posted results run on that thread, which
     * is the UI thread when the view is built there.
     */
    private Handler handler = new Handler();
    private FilterState mission = new FilterState();
    private ProgressDialog progressDialog;

    public VerifyCodeView(final Context context, FilterState mission, final String taskId) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.t_task_9_1, this);
        this.context = context;
        this.mission = mission;
        ((TextView) findViewById(R.id.TextView_Q)).setText(String.valueOf(mission.keyword) + QuestionLabel.suffix(this.mission.required));
        // Type 2 questions need an SMS verification code
        if (mission.required == 2) {
            findViewById(R.id.LinearLayout_Verify).setVisibility(View.VISIBLE);
            findViewById(R.id.Button_Verify).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    VerifyCodeView.this.requestVerifyCode(taskId);
                }
            });
        }
        // Field type 2 switches the answer field to a phone keypad.
        if (mission.type == 2) {
            ((EditText) findViewById(R.id.EditText_A)).setInputType(InputType.TYPE_CLASS_PHONE);
        }
    }

    /**
     * Unlike getVerifyCode, this returns the raw string rather than an array.
     */
    public String getResult() {
        return ((EditText) findViewById(R.id.EditText_A)).getText().toString();
    }

    public JSONArray getVerifyCode() {
        String verifyCode = ((EditText) findViewById(R.id.EditText_VerifyCode)).getText().toString();
        JSONArray array = new JSONArray();
        array.put(verifyCode);
        return array;
    }

    private void requestVerifyCode(final String taskId) {
        // Reset for each request so that an earlier cancel does not hide this request's result.
        this.cancelled = false;
        // The dialog has an empty title, is not indeterminate and is cancelable, so a back press
        // fires the listener below.
        this.progressDialog = ProgressDialog.show(this.context, "", this.context.getString(R.string.task_get_verify), false, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                VerifyCodeView.this.cancelled = true;
            }
        });
        new Thread() {
            public void run() {
                final int result = ZeroCardApi.sendSms(VerifyCodeView.this.context, taskId, ((EditText) VerifyCodeView.this.findViewById(R.id.EditText_A)).getText().toString());
                VerifyCodeView.this.handler.post(new Runnable() {
                    public void run() {
                        // After a cancel the dialog is already gone, so neither dismiss nor an
                        // alert runs.
                        if (!VerifyCodeView.this.cancelled) {
                            VerifyCodeView.this.progressDialog.dismiss();
                            if (result == 0) {
                                DialogHelper.showAlertDialog(VerifyCodeView.this.context, "", "即將發送驗證碼簡訊，請將收到的驗證碼輸入到驗證碼欄位。", null);
                                return;
                            }
                            // Any nonzero code without its own case keeps this default message,
                            // and -255 and -4 share one message; the alert title appends the code,
                            // e.g. -2.
                            String msg = "驗證碼發送失敗，請稍候再試。";
                            switch (result) {
                                case -3:
                                    msg = "您輸入的電話號碼已經參加過這個活動囉！";
                                    break;
                                case -2:
                                    msg = "您要求驗證碼的時間太過頻繁，請過十分鐘後再重新取得。";
                                    break;
                                case -255:
                                case -4:
                                    msg = "您輸入的電話號碼不是合法的，請重新輸入！";
                                    break;
                            }
                            DialogHelper.showAlertDialog(VerifyCodeView.this.context, "驗證錯誤碼：" + result, msg, null);
                        }
                    }
                });
            }
        }.start();
    }
}
