/*
 * Shows one of two web pages in a WebView, chosen by the int extra "taskWebView". For type 900 it
 * sets the QA title, fetches an HTML body on a worker thread and renders it against a fixed base
 * URL. For type 901 it loads a fixed login page URL directly. A WebViewClient shows the progress
 * bar while a page loads and keeps every navigation inside this WebView, except mailto links,
 * which become an email intent. The cancelled flag is shared by the progress dialog's cancel,
 * onDestroy and the posted fetch result, so a result that arrives late changes nothing on screen.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.MailTo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ProfileData;

public class TaskWebView extends Activity {
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Overwritten in readIntentExtras. Bundle.getInt returns 0 when the key is absent, and 0
     * matches neither switch case, so the WebView stays empty.
     */
    private int pageType = -1;
    private Handler handler = new Handler();
    /**
     * Reset at the start of each remote load and set by a dialog cancel or onDestroy. It is read
     * only inside the runnable posted to the main-thread handler.
     */
    private boolean cancelled = false;

    private void readIntentExtras() {
        Bundle extras = this.getIntent().getExtras();
        pageType = extras.getInt("taskWebView");
    }

    private void initViews(){
        findViewById(R.id.Button_Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
            }
        });

        TextView titleView = (TextView) findViewById(R.id.TextView_Title);

        webView = (WebView) findViewById(R.id.WebView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setHorizontalScrollBarEnabled(false);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.ProgressBar);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                // The visibility change is queued on the handler created with the activity, so it
                // runs on the main thread in posting order relative to onPageStarted.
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

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("ZeroCard", "shouldOverrideUrlLoading:" + url);
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = TaskHelper.createEmailIntent(TaskWebView.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                    startActivity(i);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // The title is set from a string resource per type. Only 900 goes through the background
        // fetch and the progress dialog.
        switch (pageType) {
            case 900:
                titleView.setText(R.string.t_setting_qa_title);
                loadRemoteContent();
                break;
            case 901:
                webView.loadUrl("http://accounts.example/auth/login#spass");
                titleView.setText(R.string.t_forget_password);
                break;
        }
    }

    private void loadRemoteContent() {
        cancelled = false;
        // The dialog is cancelable. Cancelling it only raises the flag; the worker thread still
        // finishes its request.
        progressDialog = ProgressDialog.show(this, "", this.getString(R.string.reading), false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                cancelled = true;
            }
        });
        new Thread() {
            @Override
            public void run() {
                // A blocking network call on a worker thread. Its result is handed back to the
                // main thread through the handler.
                final ProfileData detail = ZeroCardApi.getTaskDetailIos(TaskWebView.this, "90001");
                handler.post(new Runnable() {
                    public void run() {
                        // When the user cancelled or the screen was destroyed, the dialog and the
                        // alerts are skipped entirely.
                        if (!cancelled) {
                            progressDialog.dismiss();
                            int errCode = -1;
                            if (detail == null) {
                                DialogHelper.showAlertDialog(TaskWebView.this, "", "暫時無法取得資料，請稍候再試...", null);

                            } else {
                                errCode = detail.errorCode;
                                if (errCode == 0) {
                                    // errorCode 0 means success. The body is rendered as HTML with
                                    // a base URL, so relative links and assets resolve against
                                    // that host.
                                    webView.loadDataWithBaseURL("http://cards.example/", detail.body, "text/html", "utf-8", "http://cards.example/");

                                } else if (errCode == -100) {
                                    // errorCode -100 shows a re-login alert whose button opens
                                    // ZeroCardMenu. A null detail or any other code shows the
                                    // generic retry alert.
                                    DialogHelper.showAlertDialog(TaskWebView.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            startActivity(new Intent(TaskWebView.this, ZeroCardMenu.class));
                                        }
                                    });
                                } else {
                                    DialogHelper.showAlertDialog(TaskWebView.this, "", "暫時無法取得資料，請稍候再試...", null);
                                }
                            }


                        }
                    }
                });
            }
        }.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.t_webview);

        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still running finds the screen gone: its posted result does nothing.
        cancelled = true;
        // Null when the page type never called loadRemoteContent, for example type 901.
        if (progressDialog != null)
            progressDialog.dismiss();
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
