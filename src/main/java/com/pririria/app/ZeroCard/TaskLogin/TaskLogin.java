/*
 * Drives the login screen: a five-page onboarding pager and a Facebook button that starts a
 * chained flow. The user first accepts two consent dialogs. Then ensureApiToken either reuses a
 * stored API token or POSTs the device id and push token to request one. After that request, the
 * activity polls preferences once a second, up to 30 times, for an auth code stored from outside
 * this class, then saves it and starts Facebook login. loginPririria then exchanges the Facebook
 * session for an API token on a worker thread, redeems a task, copies the profile into preferences
 * and opens the invite-code or task-list screen. One ProgressDialog, the cancelled flag, the
 * scheduler and the retry counters are shared across these steps and threads.
 */
package com.pririria.app.ZeroCard.TaskLogin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.FcmIdService;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CirclePageIndicator;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Task.TaskEnterInviteCode;
import com.pririria.app.ZeroCard.Task.TaskTaskList;
import com.pririria.app.ZeroCard.api.ApiConfig;
import com.pririria.app.ZeroCard.api.TaskHelper;
import com.pririria.app.ZeroCard.api.TaskPrefs;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;
import com.pririria.http.HttpCallback;
import com.pririria.http.HttpRequest;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the activity itself is the polling task that the scheduler re-queues in
 * run().
 */
public class TaskLogin extends FragmentActivity implements android.view.View.OnClickListener, Runnable {
    private ViewPager viewPager;
    private CirclePageIndicator indicator;

    private OnboardingPagerAdapter pagerAdapter;

    private Button facebookButton;
    /**
     * Receives activity results forwarded from onActivityResult and dispatches them to the
     * Facebook callback registered in onCreate.
     */
    CallbackManager callbackManager;

    private ProgressDialog progressDialog;
    private Handler handler = new Handler();
    /**
     * Created anew by each waitForVerificationCode as a single-thread pool, and shut down in
     * onDestroy.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Attempts made in the current polling round. waitForVerificationCode resets it to 0, and
     * run() stops rescheduling once it reaches 30.
     */
    private int retryCount = 0;
    private boolean tokenReceived = false;
    private boolean cancelled = false;

    /**
     * Called from run() on the scheduler thread. A null code returns false so polling continues. A
     * non-null code is stored as the token, DeviceInfo is reset, and, unless the user cancelled
     * the dialog, Facebook login starts.
     */
    private boolean handleLoginToken(String authCode) {
        if (authCode != null) {
            tokenReceived = true;
            TaskPrefs.setTaskCynomexToken(TaskLogin.this, authCode);
            DeviceInfo.reset(TaskLogin.this);
            if (!cancelled) {
                progressDialog.dismiss();
                startFacebookLogin();
            }
            return true;
        }
        return false;
    }


    /**
     * Accepting the second dialog is the only place the consent flag is saved; the flow then
     * continues to the token step.
     */
    DialogInterface.OnClickListener agreeListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int id) {
            TaskPrefs.setTaskEula(TaskLogin.this, true);
            ensureApiToken();
        }
    };

    /**
     * Leaves the consent flag unset, so the next Facebook tap shows both dialogs again.
     */
    DialogInterface.OnClickListener disagreeListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int id) {
            // do nothing
        }
    };


    /**
     * Two chained dialogs, neither cancelable. Agreeing to the first only opens the second, and
     * disagreeing at either step stops the flow.
     */
    private void showEulaDialog() {
        DialogInterface.OnClickListener eulaAgreeListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(TaskLogin.this);
                builder.setTitle("個人資料告知事項暨同意書").setMessage(getString(R.string.t_eula_2))
                        .setCancelable(false)
                        .setPositiveButton("我同意", agreeListener)
                        .setNegativeButton("不同意", disagreeListener);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(TaskLogin.this);
        builder.setTitle("使用者授權合約").setMessage(this.getString(R.string.t_eula_1))
                .setCancelable(false)
                .setPositiveButton("我同意", eulaAgreeListener)
                .setNegativeButton("不同意", disagreeListener);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void initViews(){
        findViewById(R.id.Button_BackMenu).setOnClickListener(this);

        facebookButton = (Button) findViewById(R.id.Button_FB);
        facebookButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.ViewPager);

        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
    }

    private void ensureApiToken() {
        // 1. 有api token了，直接拿去登入熊賺錢
        final String apiToken = TaskPrefs.getTaskApiToken(this);
        Log.d("ZeroCard", "deviceId: " + DeviceInfo.getDeviceId(this));
        Log.d("ZeroCard", "apiToken: " + (TaskPrefs.getTaskApiToken(this) != null ? "<hidden>" : "null"));
        Log.d("ZeroCard", "fbToken: " + (TaskPrefs.getTaskFbToken(this) != null ? "<hidden>" : "null"));
        // A stored non-empty token skips the token request and the polling, and goes straight to
        // Facebook login.
        if (!apiToken.equals("")) {
            startFacebookLogin();

        } else {
            // 2. 向adlocus抓一個新的 api token
            final HttpRequest request = new HttpRequest("http://points.example/pnt/req_token");
            request.setPost(true);
            request.addParam("device_id", DeviceInfo.getDeviceId(this));
            String pushToken = FcmIdService.getSavedToken(TaskLogin.this);
            Log.d("ZeroCard", "pushToken: " + (pushToken != null ? "<hidden>" : "null"));
            request.addParam("push_token", pushToken);
            request.setCallback(new HttpCallback() {
                @Override
                public void onComplete(int stateCode, String responseText) {
                    // The HTTP callback posts back to the handler, so the dialogs and the polling
                    // start run on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            boolean withError = false;
                            // Failure covers three cases: a request error, a response that is not
                            // JSON, or an "err" other than 0. Each shows the connection alert.
                            // Only err 0 starts waiting for the code.
                            if (!request.hasError()) {
                                try {
                                    JSONObject result = new JSONObject(request.getResponse());
                                    if (result.getInt("err") == 0) {
                                        withError = false;
                                    } else {
                                        withError = true;
                                    }
                                } catch (JSONException e) {
                                    withError = true;
                                }
                            } else {
                                withError = true;
                            }
                            if (withError) {
                                DialogHelper.showAlertDialog(TaskLogin.this, "", "連線發生錯誤，請稍候再試。", null);
                            } else {
                                waitForVerificationCode();
                            }
                        }
                    });
                }
            });
            // HttpRequest is a Runnable; it performs the POST on its own thread and then fires the
            // callback.
            new Thread(request).start();
        }
    }

    /**
     * Shows the error overlay and attaches the link and close listeners each time it appears. The
     * clicks are handled in onClick.
     */
    private void showLoginError() {
        findViewById(R.id.RelativeLayout_Login_Error).setVisibility(View.VISIBLE);
        findViewById(R.id.Button_Link).setOnClickListener(this);
        findViewById(R.id.TextView_Link).setOnClickListener(this);
        findViewById(R.id.ImageView_close).setOnClickListener(this);
    }

    private void startFacebookLogin() {
        // With no session or an expired one, the Facebook login UI opens. Its result comes back
        // through onActivityResult and callbackManager to onSuccess, which calls loginPririria. A
        // valid session skips the UI.
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired()) {
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(ApiConfig.FB_PERMISSIONS));
        } else {
            loginPririria();
        }
    }

    private void loginPririria() {
        Log.d("ZeroCard", "loginPririria");
        // Posted to the handler because callers include the scheduler-thread path through
        // handleLoginToken; the dialog must be shown on the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("登入中，請稍候...");
                cancelled = false;
                progressDialog.show();
            }
        });

        new Thread() {
            @Override
            public void run() {
                Log.d("ZeroCard", "request apiToken");
                // Blocking call on this worker thread. A null result means the request failed.
                // Otherwise element 0 is the API token and element 1 is the error code read when
                // the token is empty.
                final String[] tokens = FbLoginTask.requestFbLogin(TaskLogin.this);
                if (tokens == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                progressDialog.dismiss();
                                DialogHelper.showAlertDialog(TaskLogin.this, "", getString(R.string.t_login_fail_2), null);
                            }
                        }
                    });

                } else {
                    final String token = tokens[0];
                    if (!token.equals("")) {
                        // 儲存apiToken
                        TaskPrefs.setTaskApiToken(TaskLogin.this, token);
                        // 執行登入
                        String jsonParam = "";
                        try {
                            JSONObject param = new JSONObject();
                            param.put("type", 10003);
                            param.put("push_token", FcmIdService.getSavedToken(TaskLogin.this));
                            jsonParam = param.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The signature is built for the same task id and the JSON body, then both
                        // are sent to redeemTask before the profile is fetched.
                        String signature = ZeroCardApi.buildSignature(TaskLogin.this, "10003", TaskHelper.getSignKey());
                        ZeroCardApi.redeemTask(TaskLogin.this, "10003", jsonParam, signature);

                        // 取得User Profile
                        ProfilePrefs p = ZeroCardApi.getProfile(TaskLogin.this, 4);
                        if (p != null) {
                            ProfilePrefs.setName(TaskLogin.this, p.name);
                            ProfilePrefs.setBonus(TaskLogin.this, p.bonus);
                            ProfilePrefs.setReceiveName(TaskLogin.this, p.receiveName);
                            ProfilePrefs.setReceivePhone(TaskLogin.this, p.receivePhone);
                            ProfilePrefs.setReceiveAddress(TaskLogin.this, p.receiveAddress);
                            ProfilePrefs.setLoginDay(TaskLogin.this, p.loginDay);

                            // The picture is downloaded on this worker thread and stored as
                            // Base64. A missing link or a failed download keeps the previous
                            // photo.
                            if (p.picLink != null) {
                                Bitmap myBitmap = TaskHelper.loadImage(p.picLink);
                                if (myBitmap != null) {
                                    String photoPath = DialogHelper.bitmapToBase64(myBitmap);
                                    ProfilePrefs.setPhoto(TaskLogin.this, photoPath);
                                }
                            }
                            // Only the value 1 maps to true; every other value stores false.
                            if (p.exchangeZc == 1) {
                                ProfilePrefs.setExchangeZc(TaskLogin.this, true);
                            } else {
                                ProfilePrefs.setExchangeZc(TaskLogin.this, false);
                            }
                            AppConfig.setLoginZerocardTheme(TaskLogin.this, p.activeTheme);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                goToNextScreen();
                            }
                        });

                    } else {
                        // Clearing the stored token makes the next ensureApiToken take the
                        // token-request path again.
                        TaskPrefs.setTaskApiToken(TaskLogin.this, "");
                        // 登入失敗
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!cancelled) {
                                    progressDialog.dismiss();
                                    String errCode = tokens[1];
                                    String tipMsg = "錯誤代碼：" + errCode;
                                    // Error code "-31" builds the longer Facebook-permission text;
                                    // every other code builds the generic re-login text.
                                    if (errCode.equals("-31")) {
                                        tipMsg += "，\n您的facebook授權失敗，請檢查是否有開放email權限，或是使用其他facebook帳號登入。\n若您facebook的主要電郵地址是錯誤的，會導致登入失敗。";
                                    } else {
                                        tipMsg += "，\n請重新登入。";
                                    }
                                    showLoginError();
                                }
                            }
                        });
                    }
                }

            }
        }.start();
    }

    private void goToNextScreen() {
        // A first-time user goes to invite-code entry and everyone else to the task list. finish()
        // removes the login screen from the back stack either way.
        if (TaskPrefs.isTaskFirstUse(this)) {
            Intent intent = new Intent(this, TaskEnterInviteCode.class);
            startActivity(intent);
            finish();
        } else {
            startActivity(new Intent(this, TaskTaskList.class));
            finish();
        }
    }

    /**
     * Clears the close-auth flag and any earlier auth code, so only a code stored after this point
     * ends the wait. With a first delay of 1 s and a reschedule every 1 s, 30 attempts take about
     * 30 s before the failure alert.
     */
    private void waitForVerificationCode() {
        progressDialog.setMessage("等待驗證碼驗證中，此步驟需要較長的時間，請耐心等候...");
        cancelled = false;
        progressDialog.show();
        TaskPrefs.setCloseAuth(this, false);
        TaskPrefs.setAuthCode(this, null);
        retryCount = 0;
        scheduler = Executors.newScheduledThreadPool(1);
        scheduler.schedule(this, 1, TimeUnit.SECONDS);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Without this forwarding, the Facebook login result would never reach the registered
        // callback.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button_BackMenu:
                finish();
                break;
            case R.id.Button_FB:
                // The network check comes first, so neither the consent dialogs nor a request
                // start while offline.
                if (!DialogHelper.isNetworkAvailable(this)) {
                    DialogHelper.showAlertDialog(this, "網路連線錯誤", "網路沒有連線無法使用熊賺錢喔！請先檢查網路連線是否正常。", null);
                } else {
                    if (!TaskPrefs.isTaskEula(this)) {
                        showEulaDialog();
                    } else {
                        ensureApiToken();
                    }
                }
                break;
            case R.id.Button_Link:
            case R.id.TextView_Link:
                Intent intent = new Intent();
                // The help link comes from a string resource and opens in whatever app handles
                // ACTION_VIEW for it.
                Uri uri = Uri.parse(this.getResources().getString(R.string.t_login_fail_link));
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
                break;
            case R.id.ImageView_close:
                findViewById(R.id.RelativeLayout_Login_Error).setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_login);
        initViews();

        // Created once and reused by waitForVerificationCode and loginPririria, which only change
        // its message. Cancelling it sets the flag but does not stop background work.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("請稍候");
        progressDialog.setMessage("驗證中，請稍候...");
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                cancelled = true;
            }
        });


        // Must run before CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        // fb callback
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Stores the Facebook user id and token before loginPririria, which reads them on
                // the worker thread.
                TaskPrefs.setTaskFbId(TaskLogin.this, loginResult.getAccessToken().getUserId());
                TaskPrefs.setTaskFbToken(TaskLogin.this, loginResult.getAccessToken().getToken());
                loginPririria();
            }

            // A cancelled or failed Facebook login does nothing, and the user can tap the button
            // again.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
        // When consent was given earlier, the flow starts as soon as the screen opens, without a
        // tap.
        if (TaskPrefs.isTaskEula(this)) {
            ensureApiToken();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending polls. The close-auth flag and DeviceInfo reset mirror the state that
        // waitForVerificationCode and handleLoginToken set up.
        if (scheduler != null) {
            scheduler.shutdown();
        }
        TaskPrefs.setCloseAuth(this, true);
        DeviceInfo.reset(this);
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

    /*********Fragment Pager Adapter***********/
    public class OnboardingPagerAdapter extends FragmentPagerAdapter {

        OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return LoginPageFragment.newInstance(i);
        }

        @Override
        public int getCount() {
            // Five onboarding pages, each a LoginPageFragment built with its index from 0 to 4.
            return 5;
        }
    }

    @Override
    public void run() {

        // Runs on the scheduler thread. Example: the call that raises retryCount to 30 still reads
        // preferences once, and if no code is found, 30 < 30 is false, so the failure alert is
        // posted instead of another reschedule.
        retryCount++;
        String authCode = TaskPrefs.getAuthCode(this);
        if (handleLoginToken(authCode)) {
            return;
        }
        // reschedule
        if (!tokenReceived && retryCount < 30) {
            scheduler.schedule(this, 1, TimeUnit.SECONDS);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        progressDialog.dismiss();
                        DialogHelper.showAlertDialog(TaskLogin.this, "驗證失敗", "無法在時間內由Google取得驗證碼，請檢查您的網路連線是否穩定，以及您的儲存空間是否足夠。", null);
                    }
                }
            });
        }
    }
}
