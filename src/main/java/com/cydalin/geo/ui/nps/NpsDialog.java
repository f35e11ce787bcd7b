/*
 * Full-screen dialog that hosts an NPS survey page in a bridged WebView and exchanges JSON
 * messages with it. onCreateView builds the page URL from the device language and a JSON source
 * object, then registers WSClientFunction. Its messages go to handlerRequest, where close and
 * submit actions update the rating, may open the in-app review or a toast, and are answered
 * through postAppInvoke. Load or SSL errors set isShowError and dismiss the dialog; onDismiss then
 * skips NpsManager.postponeShow, and each dismissal logs the last rating to analytics.
 */
package com.cydalin.geo.ui.nps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.log.AppEnvironment;
import app.log.KLog;
import app.ui.dialog.CustomDialog;
import app.ui.dialog.DialogFactory;
import app.ui.dialog.ToastUtil;
import app.util.DeviceIdUtils;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.cydalin.geo.R;
import com.cydalin.geo.common.AnalyticsTracker;
import com.cydalin.geo.core.AccountManager;
import com.cydalin.geo.core.network.bean.NpsRequestBean;
import com.cydalin.geo.core.network.bean.NpsResponseBean;
import com.cydalin.geo.core.network.bean.NpsSubmitBean;
import com.cydalin.geo.core.network.bean.NpsUrlBean;

import java.util.Locale;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网页打分框
 *
 */
public class NpsDialog extends DialogFragment {
    private static final String TAG = "NpsDialog";

    private ProgressBar mProgressBar;
    private RoundWebView mWebView;
    private String mLoadUrl = "";        // 加载的url
    /**
     * Last rating sent by the page in a submit message; it stays -1 until one arrives, so the
     * close handler and the analytics event can tell "no rating" from a real one.
     */
    private int mClickStar = -1;
    private boolean isSumbit=false;
    /**
     * Set when the page fails to load and reset by show; onDismiss reads it to skip postponeShow
     * after an error.
     */
    private boolean isShowError =false;
    /**
     * Captured in onAttach, only when the context is an Activity; the in-app review needs it.
     */
    private  Activity mActivity = null;


    //负责更新UI的Handler
    Handler mHandler = new Handler(Looper.getMainLooper());


    /**
     * Answers the page by calling its global WSAppInvoke function with the JSON as a literal
     * argument; the returned value is ignored, and nothing happens before the WebView exists.
     */
    private void postAppInvoke(String json) {
        KLog.debug(TAG, "request str is " + json);
        if (mWebView != null) {
            // 以字符串形式返回执行后的结果
            mWebView.evaluateJavascript("javascript:WSAppInvoke(" + json + ")", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        }
    }

    private void jumpToMarket(Context context) {
        if (context != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String uri = "market://search?q=" + context.getPackageName();
                intent.setData(Uri.parse(uri));
                context.startActivity(intent);
            } catch (Exception e) {
                KLog.error("exception:" + e.toString());
                Toast.makeText(context, context.getString(R.string.no_market), Toast.LENGTH_LONG).show();
            }
        }

    }

    //关闭打分框并显示应用内评价
    private void showGuideRateDialog() {
        final Context context = getContext();
        if (context != null) {
            // Dismissal and the review are posted to the main looper, so they run on the UI thread
            // whatever thread calls this; nothing is posted once no context is attached.
            mHandler.post(new Runnable() {
                @Override
                    public void run() {
                        dismiss();
                        // The review needs the Activity captured in onAttach; without one the
                        // dialog only closes.
                        if(mActivity!=null)
                            InAppReviewHelper.INSTANCE.showInAppReview(mActivity);
                    }
            });

        }
    }

    /**
     * getString throws JSONException when mode or action is missing. Messages whose mode does not
     * match MODE_H5_TO_APP, ignoring case, are dropped without a reply.
     */
    public void handlerRequest(String request) throws JSONException {
        KLog.error(TAG, "request is " + request);
        JSONObject jsonObject = new JSONObject(request);
        String mode = jsonObject.getString("mode");
        NpsRequestBean requestBean = null;
        NpsResponseBean responseBean = new NpsResponseBean();
        if (mode != null && mode.equalsIgnoreCase(NpsRequestBean.MODE_H5_TO_APP)) {
            String action = jsonObject.getString("action");
            // Only the close and submit actions build a requestBean; any other action leaves it
            // null, so no response is posted.
            switch (action) {
                case "WS_APP_CLOSE_WINDOW":
                    KLog.info("WS_APP_CLOSE_WINDOW");
                    requestBean = new Gson().fromJson(request, new TypeToken<NpsRequestBean<NpsUrlBean>>() {
                    }.getType());
                    responseBean.status = 200;
                    responseBean.result = "";
                    responseBean.msg = "";
                    // Worked cases: a submitted rating of 9 or more opens the in-app review, a
                    // rating from 0 to 8 shows the dialog_rate_toast message, and -1, meaning
                    // nothing was submitted, closes silently.
                    if(mClickStar > 8 ){
                            showGuideRateDialog();
                    } else if(mClickStar > -1) {
                        ToastUtil.showResToast(getActivity(), R.string.dialog_rate_toast,Toast.LENGTH_SHORT);
                    }
                    // The dialog closes right away in every close case, and onDismiss then records
                    // mClickStar.
                    dismiss();

                    break;
                case "WS_APP_SUBMIT":
                    KLog.info("WS_APP_SUBMIT");
                    requestBean = new Gson().fromJson(request, new TypeToken<NpsRequestBean<NpsSubmitBean>>() {
                    }.getType());

                    responseBean.status = 200;
                    responseBean.result = "";
                    responseBean.msg = "";

                    // The TypeToken above deserializes params as NpsSubmitBean, so this cast
                    // matches; the rating and step come from its user object.
                    NpsSubmitBean submitBean = (NpsSubmitBean) requestBean.params;
                    mClickStar = submitBean.user.rating;
                    // A rating above 8 starts the review path as soon as it is submitted, without
                    // waiting for a close message.
                    if(mClickStar > 8 ){
                        showGuideRateDialog();

                    }
                    if(submitBean.user.step ==3){
                        isSumbit =true;
                    }
                    // Each submit calls postponeShowLonger, whatever the rating or step.
                    NpsManager.INSTANCE.postponeShowLonger();


                    break;

            }
            // The reply echoes the request's action and session_id with status 200 and an empty
            // result and msg, is serialized with Gson, and is passed to the page.
            if (requestBean != null) {
                responseBean.action = requestBean.action;
                responseBean.session_id = requestBean.session_id;
                postAppInvoke(new Gson().toJson(responseBean));
            }

        }
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Other context types leave mActivity null, which disables the in-app review.
        if(context instanceof Activity){
            mActivity =(Activity)context;
        }

    }

    @SuppressLint({"SetJavaScriptEnabled"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        KLog.debug(TAG, "onCreateView()");
        Dialog dialog = getDialog();
        // Window changes apply only when a dialog exists: no title bar, zero decor padding, and a
        // full-screen centered window with a plain ColorDrawable background.
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dialog.getWindow();
            if (window != null) {
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;//通过代码修改为全屏
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.gravity = Gravity.CENTER;
                window.setAttributes(layoutParams);
                layoutParams.dimAmount = 0.3f;
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setBackgroundDrawable(new ColorDrawable());
            }
        }

        View rootView = inflater.inflate(R.layout.layout_nps, container);
        mWebView = rootView.findViewById(R.id.web_view_nps);
        mProgressBar = rootView.findViewById(R.id.progress_bar);

        // The WebView renders in software with a transparent background, so only the page's own
        // content is drawn over the dialog window.
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // 设置支持JavaScript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setUseWideViewPort(true);
        // The cache mode prefers cached resources, but clearCache(true) empties the cache, disk
        // files included, before the page is loaded, so this load goes to the network.
        mWebView.clearCache(true);

        // 设置JsBridge
        mWebView.setWebViewClient(new NpsWebViewClient(mWebView));
        mWebView.setWebChromeClient(new NpsWebChromeClient());
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                KLog.debug("setOnKeyListener keyCode:$keyCode");
                // Back key-down steps back through the page history when possible and consumes the
                // event; otherwise returning false leaves the back key to the dialog.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });


        //多语言
        AppEnvironment.getLocaleTag();
        String tag = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // Worked cases: zh with country TW or HK becomes zh-tw, zh with CN stays zh, and other
        // languages such as en pass through as their language code.
        if (tag.contains("zh") && !country.contains("CN")) {  // 中文繁体
            tag = "zh-tw";
        }

        //不同活动来源
        JSONObject source = new JSONObject();
        try {
            // ut is 1 for members and 0 otherwise, and uid is added only when user info exists; a
            // JSONException leaves a partial object that is still sent.
            int ut = AccountManager.Companion.getInstance().isMember() ? 1 : 0;//是否会员
            source.put("tid", "YOUR_TRACKING_ID");
            source.put("did", DeviceIdUtils.getDeviceId(AppEnvironment.getContext()));//设备ID
            source.put("pid", 0L);//产品ID
            source.put("pv", AppEnvironment.getVersionName(rootView.getContext()));//应用版本
            if (AccountManager.Companion.getInstance().getUserInfo() != null) {
                source.put("uid", AccountManager.Companion.getInstance().getUserInfo().uid);//用户ID
            }
            source.put("ut", ut);
        } catch (JSONException e) {

        }

        // The language tag and the JSON text of source are concatenated directly into the query
        // string.
        mLoadUrl = "https://survey.example/nps2/?embed=mobile&theme=auto&lang=" + tag + "&source=" + source.toString();

        KLog.debug(TAG, "url===" + mLoadUrl);


        mWebView.loadUrl(mLoadUrl);
        // Registered after loadUrl. Each message from the page's WSClientFunction call goes to
        // handlerRequest, null or empty data is ignored, and every exception is logged instead of
        // reaching the bridge. Replies go through postAppInvoke rather than the callback.
        mWebView.registerHandler("WSClientFunction", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction callback) {
                try {
                    if (data != null && !TextUtils.isEmpty(data)) {
                        handlerRequest(data);
                    }
                } catch (JSONException jsonException) {
                    KLog.error("exception:" + jsonException.toString());
                } catch (Exception exception) {
                    KLog.error(exception.toString());
                }
            }
        });

        return rootView;
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        KLog.info("onDismiss");
        // Load errors set isShowError, so postponeShow is skipped after a failed page; otherwise
        // each dismissal calls it.
        if (isShowError == false) {
            NpsManager.INSTANCE.postponeShow();
        }
        //统计数据
        try {
            JSONObject jsonObject = new JSONObject();
            // rate_star is the last submitted rating, or -1 when the page never submitted one.
            jsonObject.put("rate_star",mClickStar);
            AnalyticsTracker.getInstance().trackEvent("EVENT_RATE", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImmersionBar immersionBar = ImmersionBar.with(this);
        // On API 29 and later the navigation bar gets the white_01 colour, and earlier versions
        // make it transparent; both paths use a transparent status bar and dark status and
        // navigation icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            immersionBar.navigationBarColor(R.color.white_01);
        } else {
            immersionBar.transparentNavigationBar();
        }
        immersionBar.transparentStatusBar().statusBarDarkFont(true, 0.2f).navigationBarDarkIcon(true, 0.2f).keyboardEnable(true).init();
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // Reset before showing, so an error from an earlier display does not suppress
            // postponeShow this time. An IllegalStateException from the transaction is swallowed,
            // and the dialog is then not shown and nothing is logged.
            isShowError = false;
            super.show(manager, tag);
            KLog.debug(TAG, "show()");
        } catch (IllegalStateException e) {

        }
    }

    /**
     * Extends the JsBridge client and calls super in each override, so its handling still runs;
     * the overrides add progress hiding and error dismissal.
     */
    private class NpsWebViewClient extends BridgeWebViewClient {
        public NpsWebViewClient(BridgeWebView webview) {
            super(webview);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the progress bar once the page finishes, then sets the page's window.external
            // to null.
            mProgressBar.setVisibility(ProgressBar.GONE);
            view.loadUrl("javascript: window.external=null");
            KLog.info("onPageFinished");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A main page load failure closes the dialog. The state-loss variant lets this happen even after
            // the host saved state.
            if (request.isForMainFrame()) {
                // Sub-frame and resource errors get only the default handling; the flag tells
                // onDismiss that this close came from an error.
                isShowError = true;
                dismissAllowingStateLoss();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP error statuses are only logged, and the dialog stays open.
            KLog.info("onReceivedHttpError");
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError sslError) {
            super.onReceivedSslError(webView, handler, sslError);
            KLog.info("onReceivedSslError");
            // Any SSL error closes the dialog the same way as a main-frame load failure, after the
            // default handling in super.
            isShowError = true;
            dismissAllowingStateLoss();
        }
    }

    /**
     * Forwards page console messages to the error log; returning true marks each one as handled.
     */
    private class NpsWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            KLog.error(TAG, "web console message is " + consoleMessage.message() + " from line " + consoleMessage.lineNumber()
                    + " source id is " + consoleMessage.sourceId());
            return true;
        }
    }


    /**
     * Shows a two-button dialog with the rate strings: confirm dismisses it and opens the market
     * search, and cancel does nothing.
     */
    public void showRatesDialog(Context context) {

        DialogFactory.getInstance().showDialog(context
                , context.getString(R.string.dialog_rate_toast)
                , context.getString(R.string.dialog_rate_title)
                , R.string.dialog_rate_btn1
                , R.string.dialog_rate_btn2
                , new DialogFactory.DialogListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(CustomDialog customDialog, String text) {
                        customDialog.dismiss();//界面隐藏
                        jumpToMarket(context);
                    }
                }
        );
    }
}
