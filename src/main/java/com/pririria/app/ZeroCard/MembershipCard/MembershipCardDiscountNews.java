/*
 * Lists a store's promotion messages. onCreate loads the themed layout, reads the store from the
 * intent extras and calls loadDiscounts, which fetches the messages on a background thread, turns
 * each into a row map in discountItems, and marks the store's card rows as having read discounts.
 * The UI thread then shows either a no-data alert or a CardListAdapter built from itemKeys and
 * itemViewIds, with this class rendering each row's picture HTML in setViewValue. Tapping a row
 * opens the message content screen with store and message in one bundle. loadCancelled lets a
 * cancel or destroy suppress a late result.
 */
package com.pririria.app.ZeroCard.MembershipCard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.Barcode.R;
import com.pririria.app.ZeroCard.Api.AppConfig;
import com.pririria.app.ZeroCard.Api.CardListAdapter;
import com.pririria.app.ZeroCard.Api.DialogHelper;
import com.pririria.app.ZeroCard.Api.ZeroCardApi;
import com.pririria.app.ZeroCard.database.SmartCardDatabase;
import com.pririria.app.ZeroCard.model.MessageInfo;
import com.pririria.app.ZeroCard.model.StoreInfo2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MembershipCardDiscountNews extends Activity implements
        View.OnClickListener, CardListAdapter.CouponViewBinder {

    private ListView listView;
    private ProgressDialog progressDialog;
    private StoreInfo2 storeInfo;
    private String theme = "s00";
    private Handler handler = new Handler();
    private TextView storeNameText;
    private CardListAdapter adapter;
    /**
     * Filled on the load thread before the post to the UI thread, then handed to the adapter.
     */
    private List<HashMap<String, Object>> discountItems = new ArrayList<HashMap<String, Object>>();
    /**
     * Keys pair with itemViewIds by position: listTouch with the row layout, title with the title
     * text, and picture with the row's WebView.
     */
    private String[] itemKeys = {
            "listTouch",
            "title",
            "picture"
    };
    private int[] itemViewIds = {
            R.id.RelativeLayout_MembershipDiscountList, R.id.TextView_Title,
            R.id.WebView_StorePicture
    };
    /**
     * Set when the progress dialog is cancelled or the screen is destroyed. The background load
     * then finishes, but its result is not shown.
     */
    private boolean loadCancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // storeInfo must exist before loadExtras reads into it and before bindViews shows its
        // name.
        storeInfo = new StoreInfo2();

        // Loading theme.
        theme = AppConfig.getLayoutStyle(this);

        String layoutName = theme + "_membership_card_discount";
        int layoutId = getResources().getIdentifier(layoutName, "layout",
                getPackageName());
        setContentView(layoutId);

        // Order matters: the extras fill storeInfo before bindViews sets the title and before
        // loadDiscounts uses storeId.
        loadExtras();
        bindViews();
        loadDiscounts();
        AdView adv = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adv.loadAd(adRequest);
    }

    private void loadExtras() {
        Bundle extras = this.getIntent().getExtras();
        storeInfo.readFromBundle(extras);
    }

    private void addDiscountItem(final MessageInfo info) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("title", info.subject);
        item.put("picture", info.pictureWebview);
        // Each row's listener captures its own MessageInfo, so a tap logs and opens that message.
        item.put("listTouch", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // track
                AnalyticsTracker tracker = AnalyticsTracker.getInstance();
                tracker.trackActionWithLabel(MembershipCardDiscountNews.this,
                        "MembershipCardDiscountListButton", info.promoId);
                // Launch discount news content intent.
                Intent intent = new Intent(MembershipCardDiscountNews.this,
                        MembershipCardDiscountNewsContent.class);
                // Store fields and message fields go into one bundle; where both write the same
                // key, the message value wins because it is written second.
                Bundle merged = new Bundle();
                storeInfo.writeToBundle(merged);
                info.writeToBundle(merged);
                intent.putExtras(merged);
                startActivity(intent);
            }
        });
        discountItems.add(item);
    }

    private void bindViews() {
        View back = this.findViewById(R.id.ImageButton_Back);
        back.setOnClickListener(this);
        storeNameText = (TextView) this.findViewById(R.id.TextView_StoreNameTitle);
        storeNameText.setText(storeInfo.storeName);
        listView = (ListView) this
                .findViewById(R.id.ListView_MembershipDiscountList);
    }

    private void loadDiscounts() {
        progressDialog = ProgressDialog.show(MembershipCardDiscountNews.this, "",
                getString(R.string.reading), false, true,
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Ignore the result when it arrives.
                        loadCancelled = true;
                    }
                });

        // Without a network, no thread starts; the dialog is closed and an alert shown unless the
        // user has already cancelled.
        if (!DialogHelper.isNetworkAvailable(this)) {
            if (!loadCancelled) {
                progressDialog.dismiss();
                DialogHelper.showAlertDialog(this, "",
                        getString(R.string.no_internet_no_discount),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            }
            return;
        }

        Thread listThread = new Thread() {
            @Override
            public void run() {
                // Get discount message from server.
                fetchDiscountList();
                // After the fetch, the store is marked as having read its discounts, both in
                // memory and in every database row for this card id, whether or not any message
                // came back.
                storeInfo.isReadDiscount = 1;
                SmartCardDatabase smartCardDatabase = new SmartCardDatabase(MembershipCardDiscountNews.this);
                smartCardDatabase.open();
                Cursor cursor = smartCardDatabase.queryByCardId(storeInfo.storeId);
                int rowId;
                // An empty cursor fails moveToFirst, so no row is updated.
                if (cursor.moveToFirst()) {
                    do {
                        rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                        Log.d("ZeroCard", "updateIsReadDiscount:" + rowId + ", " + smartCardDatabase.updateReadDiscount(rowId, 1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                smartCardDatabase.close();
                // Display in UI thread.
                handler.post(new Runnable() {
                    public void run() {
                        // Checked on the UI thread, where onCancel and onDestroy also set the
                        // flag, so a cancelled or destroyed screen never shows the result.
                        if (!loadCancelled) {
                            progressDialog.dismiss();
                            // With no fetched messages, a no-data alert is shown and no adapter is
                            // set.
                            if (discountItems.size() == 0) { // No data.
                                DialogHelper.showAlertDialog(MembershipCardDiscountNews.this,
                                        "",
                                        getString(R.string.no_data),
                                        null);
                            } else {
                                // Using adapter for list view.
                                String layoutName = theme + "_membership_card_discount_listitem";
                                int layoutId = getResources().getIdentifier(layoutName, "layout",
                                        getPackageName());
                                adapter = new CardListAdapter(MembershipCardDiscountNews.this, discountItems,
                                        layoutId, itemKeys, itemViewIds);
                                listView.setAdapter(adapter);
                            }
                        }
                    }
                });
            }
        };
        listThread.start();
    }

    /**
     * Requests messages with a last message id of 0 and appends each returned message to
     * discountItems in list order.
     */
    private void fetchDiscountList() {
        int count;
        int totalCount;
        String lastMessageId = "0";

        List<MessageInfo> list = ZeroCardApi.getPromoList(AppConfig.getPid(this), storeInfo.storeId, lastMessageId);
        totalCount = list.size();
        // Fill discount list
        for (count = 0; count < totalCount; count++) {
            MessageInfo info = list.get(count);
            addDiscountItem(info);
        }
    }

    @Override
    public void onClick(View v) {
        Intent returnIntent;

        switch (v.getId()) {
            case R.id.ImageButton_Back:
                // The back button returns RESULT_OK with an empty intent before closing.
                returnIntent = new Intent();
                MembershipCardDiscountNews.this.setResult(RESULT_OK, returnIntent);
                finish();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();

        // The screen event label is the store id when isCardPrefix accepts it, and the store name
        // otherwise.
        if (DialogHelper.isCardPrefix(storeInfo.storeId)) {
            tracker.trackScreenWithLabel(this, this.getClass().getName(),
                    storeInfo.storeId);
        } else {
            tracker.trackScreenWithLabel(this, this.getClass().getName(),
                    storeInfo.storeName);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        AnalyticsTracker tracker = AnalyticsTracker.getInstance();

        tracker.trackScreenExit(this, this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        // A load still running then leaves its result unshown, as after a cancel.
        loadCancelled = true;
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Binder hook for CardListAdapter: a WebView cell loads its data string as HTML with close
     * zoom and JavaScript enabled and returns true; any other view returns false, meaning this
     * method did not bind it.
     */
    @Override
    public boolean setViewValue(View view, Object data,
                                String textRepresentation) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            webView.loadDataWithBaseURL("http://cards.example/", (String) data,
                    "text/html", "utf-8", "http://cards.example/");
            WebSettings settings = webView.getSettings();
            settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
            settings.setJavaScriptEnabled(true);
            return true;
        }
        return false;
    }
}
