package com.cynomex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.cynomex.net.HttpFetcher;
import com.cynomex.util.CynoMexUtil;
import com.cynomex.util.UrlLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A full screen video ad shown in a dialog. Once you have created an InterstitialVideoAd,
 * call {@link #loadAd() loadAd()} to initiate a HTML ad request. When the listener is told
 * that the ad was received, call {@link #show() show()} to display it.
 */
public class InterstitialVideoAd {
    public String tag = "CynoMex.InterstitialVideoAd";

    private Activity activity = null;
    private String adKey = null;
    private WebView webView = null;
    private InterstitialAdListener listener = null;
    private CynoMexTargeting targeting = null;

    private final AtomicBoolean adReceived = new AtomicBoolean(false);
    private final AtomicBoolean loading = new AtomicBoolean(false);

    private Handler mainHandler;

    private Dialog adDialog;

    public InterstitialVideoAd(Activity activity, String adKey) {
        this.init(activity, adKey, null);
    }

    public InterstitialVideoAd(Activity activity, String adKey, CynoMexTargeting targeting) {
        this.init(activity, adKey, targeting);
    }

    private void buildContentView() {
        final RelativeLayout layout = new RelativeLayout(this.activity);

        final AtomicBoolean errorHandled = new AtomicBoolean(false);

        final WebView webView = new WebView(this.activity) {
            // http URLs are fetched on a worker thread so that HTTP status codes can be reported
            @Override
            public void loadUrl(final String url) {
                // Non-http URLs, such as the javascript: call in stopVideo, go straight to the
                // WebView; only http and https URLs take the worker-thread path.
                if (!url.startsWith("http")) {
                    super.loadUrl(url);
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                            final HttpFetcher fetcher = new HttpFetcher(InterstitialVideoAd.this.activity, url);
                            fetcher.run();
                            final int statusCode = fetcher.getStatusCode();
                            // Only an exact 200 counts as success. The body is then loaded with
                            // AD_URL as base so relative links in the ad resolve against the ad
                            // server, and the original URL is kept as the history URL.
                            if (statusCode == 200) {
                                InterstitialVideoAd.this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Runs on the main thread because WebView methods must be
                                        // called from the thread that owns the view.
                                        loadDataWithBaseURL(CynoMexUtil.AD_URL, fetcher.getBody(), "text/html", "utf-8", url);
                                    }
                                });

                            } else {
                                InterstitialVideoAd.this.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The locks are taken in the same order as in loadAd and
                                        // show, loading before adReceived, so no two of these
                                        // paths can deadlock each other.
                                        synchronized (loading) {
                                            loading.set(false);
                                            synchronized (adReceived) {
                                                adReceived.set(false);
                                                if (listener != null) {
                                                    switch (statusCode) {
                                                        case 403:
                                                            listener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.INVALID_KEY);
                                                            break;
                                                        case 404:
                                                            listener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.NO_FILL);
                                                            break;
                                                        default:
                                                            // Exactly 500 falls through to NETWORK_ERROR,
                                                            // because only codes above 500 are treated as
                                                            // service errors.
                                                            if (statusCode > 500) {
                                                                listener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.SERVICE_ERROR);
                                                            } else {
                                                                listener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.NETWORK_ERROR);
                                                            }
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }.start();
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Invalidating before each measure forces a redraw whenever the dialog's size
                // changes.
                this.invalidate();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setUseWideViewPort(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webSettings.setPluginState(WebSettings.PluginState.ON);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // A progress of 100 can be reported more than once for one page. The adReceived
                // check below makes onReceiveAd fire only once per load, until loadAd clears the
                // flag again.
                if (progress == 100) {
                    // The 100 ms delay gives the page a moment to settle before the ad is reported
                    // as ready.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (loading) {
                                synchronized (adReceived) {
                                    if (!adReceived.get()) {
                                        adReceived.set(true);
                                        loading.set(false);

                                        if (listener != null) {
                                            listener.onReceiveAd(InterstitialVideoAd.this);
                                        }
                                    }
                                }
                            }
                        }
                    }, 100);

                }
            }

        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                UrlLogger.log(url);
                WebView.HitTestResult hitTestResult = view.getHitTestResult();
                // A hit-test type above 0 means the user has touched something in the page.
                // Resources loaded after that are treated as click-throughs, except impression,
                // fullscreen callback and video info requests, which must keep loading inside the
                // ad.
                if (hitTestResult != null && hitTestResult.getType() > 0) {
                    if (!(url.contains("/dev_html5/imp") || url.contains("/dev_html5/fscb") || url.contains("get_video_info"))) {
                        view.stopLoading();
                        openExternalUrl(url);
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, final int errorCode, String description, String failingUrl) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (loading) {
                            loading.set(false);
                            synchronized (adReceived) {
                                adReceived.set(false);
                                if (listener != null) {
                                    // Here errorCode is a WebViewClient error constant rather than
                                    // an HTTP status. The same mapping as the HTTP path is reused,
                                    // so these values normally fall into the NETWORK_ERROR branch.
                                    switch (errorCode) {
                                        case 403:
                                            listener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.INVALID_KEY);
                                            break;
                                        case 404:
                                            listener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.NO_FILL);
                                            break;
                                        default:
                                            if (errorCode > 500) {
                                                listener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.SERVICE_ERROR);
                                            } else {
                                                listener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.NETWORK_ERROR);
                                            }
                                            break;
                                    }
                                }
                            }
                        }
                    }
                });

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links, links carrying the external mark and tel links are handed to
                // the system. Any other navigation hides the ad and reports a network failure.
                // Returning true in both cases keeps the WebView from navigating itself.
                if (url.startsWith("http://") || url.startsWith("https://") || url.contains(CynoMexUtil.EXTERNAL_URL_MARK) || url.startsWith("tel")) {
                    if (activity != null) {
                        openExternalUrl(url);
                    }
                } else {
                    view.setVisibility(View.GONE);

                    synchronized (errorHandled) {
                        if (!errorHandled.get()) {
                            errorHandled.set(true);
                        }
                    }

                    // The listener is copied into a local so that a concurrent unsetListener
                    // cannot clear it between the null check and the call.
                    InterstitialAdListener interstitialAdListener = listener;
                    synchronized (loading) {
                        loading.set(false);
                        synchronized (adReceived) {
                            adReceived.set(false);
                            if (interstitialAdListener != null) {
                                interstitialAdListener.onFailedToReceiveAd(InterstitialVideoAd.this, CynoMexLayout.ErrorCode.NETWORK_ERROR);
                            }
                        }
                    }
                }
                return true;
            }
        });


        this.webView = webView;
        layout.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        final Button closeBtn = new Button(this.activity);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing the dialog triggers the dismiss listener, which ends the ad through
                // endAd.
                adDialog.dismiss();
            }
        });

        StateListDrawable drawable = new StateListDrawable();
        Drawable focusedBackground = CynoMexUtil.getAssetsDrawable(this.activity, "btn_closeevent_click");
        Drawable background = CynoMexUtil.getAssetsDrawable(this.activity, "btn_closeevent");

        // Checked, focused and pressed states all share the highlighted image. The empty state set
        // must be added last because StateListDrawable uses the first state that matches.
        drawable.addState(new int[]{android.R.attr.state_checked}, focusedBackground);
        drawable.addState(new int[]{android.R.attr.state_focused}, focusedBackground);
        drawable.addState(new int[]{android.R.attr.state_pressed}, focusedBackground);
        drawable.addState(new int[]{}, background);
        closeBtn.setBackgroundDrawable(drawable);

        // The button is 40 dp square with a 5 dp margin from the top-left corner. For example, at
        // density 2.0 it is about 80 px with a 10 px margin, depending on how
        // convertToScreenPixels rounds.
        float scale = this.activity.getResources().getDisplayMetrics().density;
        int size = CynoMexUtil.convertToScreenPixels(40, scale);
        int padding = CynoMexUtil.convertToScreenPixels(5, scale);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.topMargin = padding;
        lp.leftMargin = padding;
        layout.addView(closeBtn, lp);

        this.adDialog.setContentView(layout);
    }

    private void init(Activity activity, String adKey, CynoMexTargeting targeting) {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.adKey = adKey;
        this.activity = activity;
        this.targeting = targeting;

        // The dialog must exist before buildContentView runs, because that method sets the
        // dialog's content view.
        this.adDialog = new Dialog(this.activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Cancel, for example by the back key, and dismiss both end the ad. On a cancel, endAd may
        // therefore run twice, once for the cancel and again for the dismiss that follows it.
        this.adDialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                InterstitialVideoAd.this.endAd();
            }
        });

        this.adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InterstitialVideoAd.this.endAd();
            }
        });

        this.buildContentView();
    }

    /**
     * Launching the external URL also closes the ad, which in turn calls endAd.
     */
    private void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        this.activity.startActivity(intent);
        this.adDialog.dismiss();
    }

    /**
     * This asks the page to stop its video and then tells the listener that the ad has finished.
     * It is safe to call even when no listener is set.
     */
    public void endAd() {
        stopVideo();
        if (this.listener != null) {
            this.listener.onEnd();
        }
    }

    /**
     * Initiates a request for a HTML ad. If a request is already in process,
     * this call is ignored.
     */
    public void loadAd() {
        // The loading flag makes a second call a no-op until the current request either succeeds
        // or fails; both outcomes clear it.
        synchronized (this.loading) {
            if (!this.loading.get()) {
                this.loading.set(true);
                synchronized (this.adReceived) {
                    this.adReceived.set(false);
                    // The fetcher only gathers the query string; the WebView below does the request,
                    // so the fetcher never runs and the request parameters are added here.
                    final HttpFetcher fetcher = new HttpFetcher(this.activity);
                    // Ad will be video
                    fetcher.addParameter("vdo", "1");
                    // It is fullscreen ad
                    fetcher.addParameter("fs", "1");
                    CynoMexUtil.setRequestParameters(this.activity, fetcher, this.adKey,
                            CynoMexUtil.getScreen(this.activity, 1),
                            this.activity.getLocalClassName(), this.targeting);
                    // The URL is sent through the overridden loadUrl, so it is fetched on a worker
                    // thread and its status code is mapped to a listener error.
                    this.webView.loadUrl(CynoMexUtil.AD_URL + "?" + fetcher.getQueryString());
                }
            }
        }
    }

    /**
     * Specifies the InterstitialAdListener associated with this
     * InterstitialVideoAd. Only one listener may be associated with an
     * InterstitialVideoAd at a time. A strong reference is held to the
     * listener, so be sure to unset the listener when it should be garbage
     * collected.
     *
     * @param listener
     *            the InterstitialAdListener to associate with this
     *            InterstitialVideoAd
     */
    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    /**
     * Unsets the previous {@link InterstitialAdListener InterstitialAdListener} from this
     * InterstitialVideoAd.
     */
    public void unsetListener() {
        this.listener = null;
    }

    public void show() {
        synchronized (adReceived) {
            // The dialog is shown only after an ad has been received and while the activity can
            // still host a window. The isDestroyed check is skipped before API 17, where that
            // method does not exist.
            if (adReceived.get() && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed())) {
                adDialog.show();
            }
        }
    }

    public void stopVideo() {
        if (this.webView != null) {
            // The call is guarded by a typeof check, so a page that does not define end_ad is left
            // unchanged.
            this.webView.loadUrl("javascript:if(typeof(end_ad)=='function') end_ad()");
        }
    }
}
