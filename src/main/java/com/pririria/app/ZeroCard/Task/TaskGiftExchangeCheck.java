/*
 * Shows a confirmation screen for redeeming a gift. The gift, the number of items, the points and
 * the recipient details come in as intent extras and are put into the views. Tapping exchange
 * sends a redeem request on a worker thread, and the shared handler posts the result back to the
 * main thread. A failure is shown on an overlay panel; a success asks whether to save the
 * recipient details, then shows a success panel that can share a screenshot through the Facebook
 * share dialog. The activity closes with a gitfResult extra of 1002 after a failure or 1003 after
 * a shared post.
 */
package com.pririria.app.ZeroCard.Task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.ZeroCardMenu;
import com.pririria.app.ZeroCard.api.ZeroCardApi;
import com.pririria.app.ZeroCard.profile.ExchangeRequest;
import com.pririria.app.ZeroCard.profile.GiftInfo;
import com.pririria.app.ZeroCard.profile.ProfilePrefs;

/**
 * Acts as its own click listener for the Back and Exchange buttons; every other button gets its
 * listener inline once a result is known.
 */
public class TaskGiftExchangeCheck extends Activity implements OnClickListener
{

    ///////////////////////////////////////////////////////////////////////////////
    // Members

    private GiftInfo gift = new GiftInfo();
    /**
     * Stays null when no picture path is passed or the file cannot be decoded, and bindViews then
     * keeps the layout's own image.
     */
    private Bitmap giftImage;
    /**
     * Only displayed; it is not sent with the redeem request.
     */
    private int exchangePoint;
    /**
     * Sent as the request quantity and shown on both the confirmation and success panels.
     */
    private int exchangeCount = 0;

    // 收件人資訊
    private String recipientName; // 姓名
    private String recipientPhone; // 電話
    private String recipientAddress; // 地址
    /**
     * Sent as taxId in the redeem request, and saveUserInfo stores it locally whatever the server
     * answers.
     */
    private String recipientIdNum; // 身分證字號
    private String recipientLineId; // LINE ID
    private String recipientEmail; // 電子信箱

    /**
     * Shared by the exchange flow and the share flow; each reassigns it before showing, and its
     * callbacks dismiss whichever is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Created with the activity on the main thread, so runnables posted from worker threads run
     * where views may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Set when a share starts and cleared five seconds later by a background thread; while it is
     * set, share taps are ignored.
     */
    private boolean isSharing = false;

    private String shareMessage;
    /**
     * Created in onCreate and fed by onActivityResult so that the share dialog's result reaches
     * the registered FacebookCallback.
     */
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    ///////////////////////////////////////////////////////////////////////////////
    // Private Methods

    private void readIntentExtras()
    {
        Intent intent = this.getIntent();
        // The launching intent must carry extras: every read below dereferences this bundle.
        Bundle extras = intent.getExtras();
        gift.readFromBundle(extras);
        // BitmapImage is the path of the gift's picture file, or absent.
        String picturePath = extras.getString("BitmapImage");
        if (picturePath != null)
            giftImage = BitmapFactory.decodeFile(picturePath);
        // getInt gives 0 for a missing key, so an absent count or point value shows as 0.
        exchangeCount = extras.getInt("exchangeNumber");
        exchangePoint = extras.getInt("exchangePoint");
        recipientName = extras.getString("name");
        recipientAddress = extras.getString("address");
        recipientPhone = extras.getString("phone");
        recipientIdNum = extras.getString("idNum");
        recipientLineId = extras.getString("lineId");
        recipientEmail = extras.getString("email");
    }

    /**
     * Must run after readIntentExtras, since it only copies the fields that method fills.
     */
    private void bindViews()
    {
        // Buttons
        findViewById(R.id.Button_Back).setOnClickListener(this);
        findViewById(R.id.Button_Exchange).setOnClickListener(this);
        // Information
        ImageView imageView = (ImageView) findViewById(R.id.ImageView_Picture);
        if (giftImage != null)
            imageView.setImageBitmap(giftImage);
        ((TextView) findViewById(R.id.TextView_GiftName)).setText(gift.giftName);
        ((TextView) findViewById(R.id.TextView_GiftPoint)).setText(gift.point);
        String photo = ProfilePrefs.getPhoto(this);
        if (!photo.equals(""))
        {
            // Only a stored photo replaces the layout's own picture; the decoded bitmap goes
            // straight into the view.
            Bitmap bitmap = DialogHelper.decodeBase64Bitmap(photo);
            ((ImageView) findViewById(R.id.ImageView_MyPicture)).setImageBitmap(bitmap);
        }
        ((TextView) findViewById(R.id.TextView_MyName)).setText(ProfilePrefs.getName(this));
        ((TextView) findViewById(R.id.TextView_MyPoint)).setText(ProfilePrefs.getBonus(this));
        ((TextView) findViewById(R.id.TextView_Number)).setText(String.valueOf(exchangeCount) + " 份");
        ((TextView) findViewById(R.id.TextView_Point)).setText(String.valueOf(exchangePoint) + " 點");
        ((TextView) findViewById(R.id.TextView_Name)).setText(recipientName);
        ((TextView) findViewById(R.id.TextView_Address)).setText(recipientAddress);
        ((TextView) findViewById(R.id.TextView_Phone)).setText(recipientPhone);
        ((TextView) findViewById(R.id.TextView_IdNum)).setText(recipientIdNum);
        // giftType picks the optional contact rows: types 1 and 2 hide both, 3 shows only the LINE
        // ID, and 4 shows only the email. Any other value leaves both rows as the layout defines
        // them.
        switch (gift.giftType)
        {
        case 1:
            findViewById(R.id.LinearLayout_LineId).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_Email).setVisibility(View.GONE);
            break;
        case 2:
            findViewById(R.id.LinearLayout_LineId).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_Email).setVisibility(View.GONE);
            break;
        case 3: // 顯示 LINE ID
            findViewById(R.id.LinearLayout_LineId).setVisibility(View.VISIBLE);
            findViewById(R.id.LinearLayout_Email).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.TextView_LineId)).setText(recipientLineId);
            break;
        case 4: // 顯示電子信箱
            findViewById(R.id.LinearLayout_LineId).setVisibility(View.GONE);
            findViewById(R.id.LinearLayout_Email).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.TextView_Email)).setText(recipientEmail);
            break;
        }
    }

    /**
     * Runs the redeem call off the main thread, then hands the integer result to a posted
     * runnable. Only that runnable touches views. It is also reached again from the retry button
     * after a general failure.
     */
    private void exchangeGift()
    {
        // The dialog cannot be cancelled: it stays until the result handler dismisses it, so the
        // exchange cannot be tapped again while a request is running.
        progressDialog = ProgressDialog.show(this, "", this.getString(R.string.t_exchanging), false, false, new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                // do nothing
            }
        });
        new Thread()
        {
            public void run()
            {
                // The request takes every recipient field as read from the extras; nothing is
                // checked here before sending.
                ExchangeRequest request = new ExchangeRequest();
                request.name = recipientName;
                request.phone = recipientPhone;
                request.address = recipientAddress;
                request.giftId = gift.giftId;
                request.qty = exchangeCount;
                request.taxId = recipientIdNum;
                request.lineId = recipientLineId;
                request.email = recipientEmail;
                // The branches below handle these result codes: 0 is success, -100 needs a new
                // login, -2 and -3 are final failures, and any other value allows a retry.
                final int result = ZeroCardApi.redeemGift(TaskGiftExchangeCheck.this, request);
                // Only on success is the profile refetched, so the stored bonus and active theme
                // reflect the points just spent.
                if (result == 0)
                {
                    ProfilePrefs profile = ZeroCardApi.getProfile(TaskGiftExchangeCheck.this, 4);
                    // If the profile cannot be fetched, the stored bonus is left unchanged, and
                    // the success panel then shows the old figure.
                    if (profile != null)
                    {
                        ProfilePrefs.setBonus(TaskGiftExchangeCheck.this, profile.bonus);
                        AppConfig.setLoginZerocardTheme(TaskGiftExchangeCheck.this, profile.activeTheme);
                    }
                }
                // Handle UI in main thread
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        // Dismissed first on every path, because this dialog cannot be cancelled
                        // by the user.
                        progressDialog.dismiss();
                        if (result == 0) // success
                        {
                            // Cannot be cancelled, so the user must pick save or continue. Both
                            // lead to showExchangeSuccess, and save also updates the profile.
                            new AlertDialog.Builder(TaskGiftExchangeCheck.this).setTitle("訊息").setMessage(
                                    "本次資料儲存並更新至個人資料(身分證字號將只儲存在手機)").setPositiveButton("儲存", saveClickListener)
                                    .setNegativeButton("繼續", continueClickListener).setCancelable(false).show();
                        }
                        else if (result == -100)
                        {
                            // The dialog's button opens ZeroCardMenu without finishing this
                            // activity, so this screen stays below it in the back stack.
                            DialogHelper.showAlertDialog(TaskGiftExchangeCheck.this, "請重新登入", "您登入已逾期，請回到ZeroCard首頁重新登入熊賺錢！",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            Intent intent = new Intent(TaskGiftExchangeCheck.this, ZeroCardMenu.class);
                                            startActivity(intent);
                                        }
                                    });
                        }
                        else
                        {
                            // Making the exchange button unclickable leaves only the overlay's
                            // buttons active until the retry button hides the panel.
                            findViewById(R.id.Button_Exchange).setClickable(false);
                            findViewById(R.id.RelativeLayout_Fail).setVisibility(View.VISIBLE);
                            TextView failNoteView = (TextView) findViewById(R.id.TextView_FailNote);
                            if (result == -2) // 點數不足
                            {
                                failNoteView.setText("您的點數不夠喔！");
                                // For -2 and -3 the retry button is hidden, leaving
                                // Button_GoToGift as the only way on.
                                findViewById(R.id.Button_ReExchange).setVisibility(View.GONE);
                            }
                            else if (result == -3) // 已兌換完
                            {
                                failNoteView.setText("此項目已經被兌換完了！");
                                findViewById(R.id.Button_ReExchange).setVisibility(View.GONE);
                            }
                            else
                            // other error
                            {
                                failNoteView.setText("兌換失敗...");
                                // Retry hides the panel and runs exchangeGift again with the same
                                // fields. A new listener is set on each general failure, replacing
                                // the previous one.
                                findViewById(R.id.Button_ReExchange).setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View view)
                                    {
                                        findViewById(R.id.RelativeLayout_Fail).setVisibility(View.GONE);
                                        exchangeGift();
                                    }
                                });
                            }
                            // Closes with RESULT_OK and 1002 under gitfResult, whichever failure
                            // was shown.
                            findViewById(R.id.Button_GoToGift).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View arg0)
                                {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("gitfResult", 1002);
                                    intent.putExtras(bundle);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                        }
                    }

                });
            }
        }.start();
    }

    /**
     * The bonus is read from ProfilePrefs, which exchangeGift has already updated before posting
     * its result when the profile fetch succeeded.
     */
    private void showExchangeSuccess()
    {
        // As on failure, the exchange button is made unclickable so the same request cannot be
        // sent twice from this screen.
        findViewById(R.id.Button_Exchange).setClickable(false);
        findViewById(R.id.RelativeLayout_Success).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.TextView_SuccessGiftName)).setText(gift.giftName);
        ((TextView) findViewById(R.id.TextView_SuccessGiftNum)).setText(String.valueOf(exchangeCount));
        ((TextView) findViewById(R.id.TextView_SuccessNote)).setText("您還有可使用點數 " + ProfilePrefs.getBonus(this) + " 點");
        findViewById(R.id.Button_GoToRecord).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v)
            {
                // prevent from clicking twice
                if (!isSharing)
                {
                    // Unlike the exchange dialog, this one can be cancelled, so the user can leave
                    // it while the share dialog is up.
                    progressDialog = ProgressDialog.show(TaskGiftExchangeCheck.this, "", "分享到Facebook中，請稍候...", false, true, new OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // do nothing
                        }
                    });
                    shareMessage = getResources().getString(R.string.exchange_message_share_facebook);
                    // 取截圖
                    View view = findViewById(R.id.RelativeLayout_Main);
                    // The drawing cache captures RelativeLayout_Main as a bitmap, including the
                    // success panel now showing over it.
                    view.setDrawingCacheEnabled(true);
                    Bitmap bitmap = view.getDrawingCache();

                    // Every outcome dismisses the progress dialog. Only a success that carries a
                    // post id closes the activity, with 1003 under gitfResult.
                    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

                        @Override
                        public void onSuccess(Sharer.Result result) {
                            progressDialog.dismiss();
                            // A success without a post id only dismisses the dialog and leaves the
                            // user on the success panel.
                            if (result.getPostId() != null && !result.getPostId().isEmpty()) {
                                // shared
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                bundle.putInt("gitfResult", 1003);
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            progressDialog.dismiss();
                        }
                    });

                    // The photo is shared only when the device can show SharePhotoContent.
                    if (ShareDialog.canShow(SharePhotoContent.class)) {
                        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(new SharePhoto.Builder().setBitmap(bitmap).build())
                                .build();
                        shareDialog.show(content);
                    }

                    // The flag is raised after the dialog is shown, and the thread below clears it
                    // after 5000 ms, so taps within five seconds are dropped.
                    isSharing = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try
                            {
                                // allow sharing again after 5 seconds
                                Thread.sleep(5000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                            isSharing = false;
                        }
                    }).start();
                }
            }
        });
    }

    /**
     * Sends recipient name, phone and address to the server through the receiveName, receivePhone
     * and receiveAddress profile fields, then stores locally whichever values differ from the current
     * profile.
     */
    private void saveUserInfo()
    {
        new Thread(new Runnable() {

            @Override
            public void run()
            {
                // save profile
                ProfilePrefs prefs = new ProfilePrefs();
                ProfilePrefs currentProfile = new ProfilePrefs();
                prefs.receiveName = recipientName;
                prefs.receivePhone = recipientPhone;
                prefs.receiveAddress = recipientAddress;
                // get current profile
                currentProfile = ZeroCardApi.getProfile(TaskGiftExchangeCheck.this, 4);
                int result = ZeroCardApi.setProfile(TaskGiftExchangeCheck.this, prefs);
                // Local receive fields change only when the server accepts the update. For
                // example, a stored name equal to recipientName is not rewritten.
                if (result == 0)
                {
                    // 有修改才儲存收件人資料
                    if (currentProfile == null || !currentProfile.receiveName.equals(recipientName))
                        ProfilePrefs.setReceiveName(TaskGiftExchangeCheck.this, recipientName);
                    // If getProfile returns null nothing can be compared, and all three are stored.
                    if (currentProfile == null || !currentProfile.receivePhone.equals(recipientPhone))
                        ProfilePrefs.setReceivePhone(TaskGiftExchangeCheck.this, recipientPhone);
                    if (currentProfile == null || !currentProfile.receiveAddress.equals(recipientAddress))
                        ProfilePrefs.setReceiveAddress(TaskGiftExchangeCheck.this, recipientAddress);
                }
                // The ID number is never sent in setProfile. It is stored locally on every run,
                // even when the update fails.
                ProfilePrefs.setReceiveId(TaskGiftExchangeCheck.this, recipientIdNum);
            }
        }).start();

    }

    ///////////////////////////////////////////////////////////////////////////////
    // Listeners

    DialogInterface.OnClickListener saveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            saveUserInfo();
            showExchangeSuccess();
        }
    };

    /**
     * Skips saving and goes straight to the success panel.
     */
    DialogInterface.OnClickListener continueClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            showExchangeSuccess();
        }
    };

    ///////////////////////////////////////////////////////////////////////////////
    // Activity Methods & Overrides

    @Override
    public void onClick(View view)
    {
        // Button_Exchange reaches here only until a result panel makes it unclickable.
        switch (view.getId())
        {
        case R.id.Button_Back:
            finish();
            break;
        case R.id.Button_Exchange:
            exchangeGift();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The share dialog reports back through this activity result; without forwarding it, the
        // FacebookCallback would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_gift_exchange_check);
        // Extras are read before bindViews, which displays them.
        readIntentExtras();
        bindViews();
        // Facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The screen is tracked under the class name, paired with the exit tracked in onStop.
        AnalyticsTracker.getInstance().trackScreen(this, getClass().getName());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        AnalyticsTracker.getInstance().trackScreenExit(this, getClass().getName());
    }

}
