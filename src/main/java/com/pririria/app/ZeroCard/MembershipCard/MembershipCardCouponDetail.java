/*
 * Shows one coupon in a themed screen and moves it through its states: an unclaimed coupon (state
 * 1) is claimed from the server on a background thread, stored in the coupon database and becomes
 * usable (state 2). Using it marks it used (state 3) with a use time, and a usable coupon past its
 * end time turns overdue (state 4) when the screen opens. States 3 and 4 offer deletion. Each
 * state change ends in updateButtonState, which reads the shared couponData. For display types 2
 * and 3, a page from gameHtml is shown first, and reaching a fixed end address swaps in the coupon
 * HTML. finish tells the caller through the result bundle whether its lists need refreshing.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.database.CouponDatabase;
import com.pririria.app.ZeroCard.model.CouponInfo;

public class MembershipCardCouponDetail extends Activity implements
        View.OnClickListener, SensorEventListener {

    private Button couponButton;
    /**
     * Which list opened this screen, read from the from extra; a successful claim sets it to 2.
     */
    private int sourceType = 0; // 1=notget, 2=coupon
    private RelativeLayout couponBottomLayout;
    /**
     * Theme prefix read in onCreate; layout and drawable names are built as this prefix plus a
     * suffix and resolved by name at run time.
     */
    private String theme_prefix = "s00";
    private String storeName = "";
    private TextView storeNameText;
    private WebView webView;
    private ProgressDialog barProgressDialog;
    private Handler handler = new Handler();
    /**
     * Shared coupon state; the fetch thread replaces it with the result of ZeroCardApi.getCoupon,
     * and the UI thread reads it afterwards.
     */
    private CouponInfo couponData = new CouponInfo();
    private ImageView overdueImage;
    private RelativeLayout usedLayout;
    private TextView usedText;
    /**
     * When true, finish returns refreshList; it takes priority over refreshNotGet.
     */
    private boolean isRefresh = false;
    /**
     * Set when an unclaimed coupon not yet marked read is opened; finish then returns
     * refreshNotGet, unless isRefresh is also set.
     */
    private boolean refreshNotGet = false;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Time in milliseconds of the last accelerometer reading passed to the page, used by the 100
     * ms throttle in onSensorChanged.
     */
    private long mLastSensorTime;

    /**
     * Looks up the views of the themed layout, so it must run after setContentView has loaded that
     * layout.
     */
    private void initObjects() {
        View back = this.findViewById(R.id.ImageButton_Back);
        back.setOnClickListener(this);

        couponButton = (Button) findViewById(R.id.Button_Coupon);
        couponButton.setOnClickListener(this);

        storeNameText = (TextView) findViewById(R.id.TextView_StoreName);
        couponBottomLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_CouponBottom);
        webView = (WebView) findViewById(R.id.WebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        // JavaScript is needed so the javascript:accel(...) calls from onSensorChanged can reach
        // the page.
        webSettings.setJavaScriptEnabled(true);

        overdueImage = (ImageView) findViewById(R.id.ImageView_Overdue);
        usedLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_Used);
        usedText = (TextView) findViewById(R.id.TextView_Used);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ImageButton_Back:
                finish();
                break;
            case R.id.Button_Coupon:
                // The button action follows couponState: 1 claims, 2 asks to use, and 3 (used) and
                // 4 (overdue) ask to delete.
                if (couponData.couponState == 1) {
                    fetchCoupon();
                    // isRefresh is set as soon as the claim starts, so the caller is told to
                    // refresh even if the claim fails.
                    isRefresh = true;
                } else if (couponData.couponState == 2) {
                    confirmUseCoupon();
                } else if (couponData.couponState == 3) {
                    confirmDeleteCoupon();
                } else if (couponData.couponState == 4) {
                    confirmDeleteCoupon();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loading theme.
        theme_prefix = AppConfig.getLayoutStyle(this);

        String layoutName = theme_prefix
                + "_membership_card_coupon_detail";
        // Example: with prefix s00 the layout looked up is s00_membership_card_coupon_detail.
        int layoutId = getResources().getIdentifier(layoutName, "layout",
                getPackageName());
        setContentView(layoutId);

        initObjects();

        Bundle extras = this.getIntent().getExtras();

        // Read data from intent.
        couponData.readFromBundle(extras);
        // A missing from extra gives 0, which matches neither branch below.
        sourceType = extras.getInt("from");
        storeName = extras.getString("storeName");
        storeNameText.setText(storeName);

        if (sourceType == 1) { // "Not get" coupon.
            if (!couponData.isReadNotGet) {
                // Notify the caller to refresh the not-get list.
                refreshNotGet = true;
            }
            webView.loadDataWithBaseURL("http://cards.example/",
                    couponData.notGetDetailHtml, "text/html", "utf-8",
                    "http://cards.example/");
        } else if (sourceType == 2) { // Coupon.
            webView.loadDataWithBaseURL("http://cards.example/",
                    couponData.couponHtml, "text/html", "utf-8",
                    "http://cards.example/");
            // Only a usable coupon is checked for expiry. endTs is in seconds and is scaled to
            // milliseconds before it is compared with the clock; for example, endTs 1000 becomes
            // 1,000,000 ms.
            if (couponData.couponState == 2) {
                // Judge for coupon state.
                long now = System.currentTimeMillis();
                long endTimestamp = couponData.endTs * 1000L;
                if (endTimestamp < now) { // coupon state change to overdue.
                    // The overdue state is written to the coupon's row and isRefresh is set, so
                    // the caller's list shows the change.
                    isRefresh = true;
                    couponData.couponState = 4;
                    CouponDatabase couponDatabase = new CouponDatabase(this);
                    couponDatabase.open();
                    couponDatabase.updateCouponState(couponData.rowId, 4);
                    couponDatabase.close();
                }
            }
            // Only the coupon branch sets the button here; for an unclaimed coupon, the button
            // keeps what the layout defines.
            updateButtonState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();

        // Screen enter and exit events are paired in onStart and onStop and keyed by the class
        // name.
        tracker.trackScreen(this, this.getClass().getName());
    }

    @Override
    public void onStop() {
        super.onStop();

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();

        tracker.trackScreenExit(this, this.getClass().getName());
    }

    private void fetchCoupon() {
        // The dialog can be cancelled, but cancelling only closes it: the claim thread keeps
        // running and its result is still applied.
        barProgressDialog = ProgressDialog.show(MembershipCardCouponDetail.this, "",
                getString(R.string.reading), false, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });

        // Initial fetching thread.
        Thread fetchThread = new Thread() {

            @Override
            public void run() {
                // Runs off the UI thread. The returned object replaces couponData, and resultCode
                // 0 means the claim succeeded.
                couponData = ZeroCardApi.getCoupon(DialogHelper.getDeviceId(MembershipCardCouponDetail.this),
                        couponData.couponId, couponData);

                // Insert coupon data to database.
                if (0 == couponData.resultCode) {
                    // A successful claim becomes a usable coupon and is inserted as a new row. The
                    // new rowId is kept so that a later use or delete acts on that row.
                    couponData.couponState = 2;
                    CouponDatabase couponDatabase = new CouponDatabase(
                            MembershipCardCouponDetail.this);
                    couponDatabase.open();
                    long rowId = couponDatabase.insertCoupon(couponData);
                    couponDatabase.close();
                    couponData.rowId = rowId;
                    sourceType = 2; // change to coupon.
                }

                // Display in UI thread, unless the screen was left meanwhile.
                handler.post(new Runnable() {
                    public void run() {
                        // The runnable may run after the user has left the screen; isFinishing
                        // skips all UI work in that case.
                        if (isFinishing()) return;
                        barProgressDialog.dismiss();
                        if (couponData.resultCode != 0) {
                            // The failure alert shows the server's resultCode.
                            DialogHelper.showAlertDialog(MembershipCardCouponDetail.this, "錯誤碼：" + couponData.resultCode, "領取失敗", null);
                        } else {
                            // displayType chooses the display mode: 1 shows the coupon directly, 2
                            // shows an extra page first, and 3 shows an extra page driven by the
                            // accelerometer. Any other value leaves the screen unchanged.
                            switch (couponData.displayType) {
                                case 1:
                                    showAvailableCoupon();
                                    break;
                                case 2:
                                    showCouponPage();
                                    break;
                                case 3:
                                    showSensorCouponPage();
                                    break;
                            }
                        }

                    }
                });
            }
        };
        fetchThread.start();
    }

    /**
     * Display type 1 shows the coupon HTML at once. It sets the bottom background, and
     * updateButtonState then sets it again for the current state.
     */
    private void showAvailableCoupon() {
        webView.loadDataWithBaseURL("http://cards.example/",
                couponData.couponHtml, "text/html", "utf-8",
                "http://cards.example/");
        String drawableName = theme_prefix + "_coupon_bg_bottom01";
        int drawableBg = getResources().getIdentifier(drawableName, "drawable", getPackageName());
        couponBottomLayout.setBackgroundResource(drawableBg);
        updateButtonState();
    }

    /**
     * Display type 2 hides the button and loads gameHtml. When that page navigates to the fixed
     * end address, onPageStarted replaces it with the coupon HTML and shows the button again with
     * the label for the current state.
     */
    private void showCouponPage() {
        couponButton.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("ZeroCard", "onPageFinished: " + url);
            }

            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("ZeroCard", "onPageStarted: " + url);
                // The end address must match exactly; a different path or query does not trigger
                // the swap.
                if (url.equals("http://gamend.cards.example/")) {
                    webView.loadDataWithBaseURL("http://cards.example/",
                            couponData.couponHtml, "text/html", "utf-8",
                            "http://cards.example/");
                    updateButtonState();
                    couponButton.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.loadDataWithBaseURL("http://cards.example/",
                couponData.gameHtml, "text/html", "utf-8",
                "http://cards.example/");
    }

    /**
     * Display type 3 works like showCouponPage, but it first registers the accelerometer so
     * onSensorChanged can feed the page.
     */
    private void showSensorCouponPage() {
        registerSensor();
        couponButton.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("ZeroCard", "onPageFinished: " + url);
            }

            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("ZeroCard", "onPageStarted: " + url);
                if (url.equals("http://gamend.cards.example/")) {
                    // The sensor is stopped before the coupon HTML loads, so no further accel
                    // calls are sent once the coupon is shown.
                    unregisterSensor();
                    webView.loadDataWithBaseURL("http://cards.example/",
                            couponData.couponHtml, "text/html", "utf-8",
                            "http://cards.example/");
                    updateButtonState();
                    couponButton.setVisibility(View.VISIBLE);
                }
            }
        });
        webView.loadDataWithBaseURL("http://cards.example/",
                couponData.gameHtml, "text/html", "utf-8",
                "http://cards.example/");
    }

    /**
     * Sets the bottom background, button art, button text and the used and overdue overlays from
     * couponState. A state outside 1 to 4 keeps the defaults with empty text. Example with prefix
     * s00 and state 3: the background is s00_coupon_bg_bottom02, the button is s00_button_l02, and
     * the used overlay is visible.
     */
    private void updateButtonState() {
        String buttonText = "";
        String drawableName = theme_prefix
                + "_coupon_bg_bottom01";
        // This default name repeats s00 after the prefix, giving s00_s00_button_xl for prefix s00;
        // it is used only when couponState is outside 1 to 4.
        String buttonIcon = theme_prefix
                + "_s00_button_xl";

        if (couponData.couponState == 1) { // Not get.
            buttonText = "領取好康券";
            drawableName = theme_prefix
                    + "_coupon_bg_bottom00";
            buttonIcon = theme_prefix + "_button_xl";
            overdueImage.setVisibility(View.INVISIBLE);
            usedLayout.setVisibility(View.INVISIBLE);
        } else if (couponData.couponState == 2) { // Coupon.
            buttonText = "使用好康券(請交由店員點擊使用)";
            drawableName = theme_prefix
                    + "_coupon_bg_bottom01";
            buttonIcon = theme_prefix + "_button_xl";
            overdueImage.setVisibility(View.INVISIBLE);
            usedLayout.setVisibility(View.INVISIBLE);
        } else if (couponData.couponState == 3) { // Used.
            buttonText = "刪除好康券";
            drawableName = theme_prefix
                    + "_coupon_bg_bottom02";
            buttonIcon = theme_prefix + "_button_l02";
            String timeStamp = DialogHelper.formatDateTime(couponData.usedTs);
            // The used overlay shows the formatted use time on one line and the used label on the
            // next.
            usedText.setText(timeStamp + "\n使用");
            overdueImage.setVisibility(View.INVISIBLE);
            usedLayout.setVisibility(View.VISIBLE);
        } else if (couponData.couponState == 4) { // Overdue.
            buttonText = "刪除好康券";
            drawableName = theme_prefix
                    + "_coupon_bg_bottom01";
            buttonIcon = theme_prefix + "_button_l02";
            overdueImage.setVisibility(View.VISIBLE);
            usedLayout.setVisibility(View.INVISIBLE);
        }

        // Resources are looked up by name at run time, so each theme needs drawables with exactly
        // these names.
        int drawableId = getResources().getIdentifier(drawableName, "drawable",
                getPackageName());
        couponBottomLayout.setBackgroundResource(drawableId);

        int buttonId = getResources().getIdentifier(buttonIcon, "drawable",
                getPackageName());
        couponButton.setText(buttonText);
        couponButton.setBackgroundResource(buttonId);
    }

    private void confirmUseCoupon() {

        DialogHelper.showConfirmDialog(this, "",
                "是否確定要使用這張好康券？(請由店家確定使用)", new DialogInterface.OnClickListener() {

                    // Runs only on confirmation. It marks the coupon used with the current time in
                    // milliseconds, saves the state and the time to the same row, redraws the
                    // controls, and logs coupon_use labelled with the device id and coupon id.
                    public void onClick(DialogInterface dialog, int id) {
                        long now = System.currentTimeMillis();
                        isRefresh = true;
                        couponData.couponState = 3;
                        couponData.usedTs = now;

                        // Update state to database.
                        CouponDatabase couponDatabase = new CouponDatabase(
                                MembershipCardCouponDetail.this);
                        couponDatabase.open();
                        couponDatabase.updateCouponState(couponData.rowId, 3);
                        couponDatabase.updateUsedTime(couponData.rowId,
                                couponData.usedTs);
                        couponDatabase.close();

                        // Update UI.
                        updateButtonState();

                        // track
                        String label = DialogHelper.getDeviceId(MembershipCardCouponDetail.this)
                                + ":" + couponData.couponId;
                        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                        tracker.trackActionWithLabel(MembershipCardCouponDetail.this,
                                "coupon_use", label);
                    }
                }, null);
    }

    private void confirmDeleteCoupon() {

        DialogHelper.showConfirmDialog(this, "", "是否確定要刪除？",
                new DialogInterface.OnClickListener() {

                    // On confirmation, the row is deleted by rowId and the screen closes.
                    // isRefresh is set before finish, so the caller receives refreshList.
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete coupon.
                        CouponDatabase couponDatabase = new CouponDatabase(
                                MembershipCardCouponDetail.this);
                        couponDatabase.open();
                        couponDatabase.deleteCoupon(couponData.rowId);
                        couponDatabase.close();

                        isRefresh = true;

                        // Return to the caller.
                        finish();
                    }
                }, null);
    }

    /**
     * Looks up the default accelerometer. If the device has none, no listener is registered and
     * the page gets no accel calls.
     */
    private void registerSensor() {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        if (mAccelerometer != null) {
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Called both at the end page and from onDestroy; mSensorManager stays null unless
     * registerSensor has run.
     */
    private void unregisterSensor() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterSensor();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // isRefresh is checked first. If neither flag is set, no result is set and the caller gets
        // the default cancelled result.
        if (isRefresh) {
            // return flag to notify the caller to refresh its list.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("refresh", "refreshList");
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        } else if (refreshNotGet) {
            // return flag to notify refresh not-get list.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("refresh", "refreshNotGet");
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
        }

        super.finish();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = System.currentTimeMillis();
        // ignore too quick updates.
        if (now - mLastSensorTime >= 100) {
            mLastSensorTime = now;
            // Each axis is divided by 9.8 to express it in units of gravity; for example, readings
            // of (0, 0, 9.8) are sent as roughly accel(0.0,0.0,1.0).
            String func = "javascript:accel(" + event.values[0] / 9.8 + "," + event.values[1] / 9.8 + "," + event.values[2] / 9.8 + ")";
            webView.loadUrl(func);
        }
    }
}
