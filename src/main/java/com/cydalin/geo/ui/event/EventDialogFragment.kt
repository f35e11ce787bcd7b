/*
 * Shows a full-screen, dimmed dialog that hosts a WebView page whose URL comes from EventManager.
 * The page can start a purchase or close the dialog through the methods exposed to it as
 * "android". When the host is not an EventCallback, onAttach builds a BillingViewModel. On success
 * its callback tracks analytics, updates the user info and dismisses the dialog; on a failed
 * purchase it offers a retry prompt. Steps run in lifecycle order: onAttach prepares billing,
 * onCreateView sizes the window, onViewCreated loads the page, and onDestroy disconnects billing.
 */
package com.cydalin.geo.ui.event

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.log.KLog
import app.log.AppEnvironment as ThreadUtil
import app.ui.dialog.DialogFactory
import app.ui.dialog.ToastUtil
import com.android.billingclient.api.Purchase
import com.gyf.immersionbar.ImmersionBar
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.core.MainApplication
import com.cydalin.geo.core.billing.BillingCallback
import com.cydalin.geo.core.billing.BillingViewModel
import com.cydalin.geo.core.network.bean.UserInfoBean
import com.cydalin.geo.ui.login.LoginViewModel
import org.json.JSONObject

@SuppressLint("JavascriptInterface")
class EventDialogFragment : DialogFragment() {

    /**
     * Set only when the host context implements EventCallback. In that case no billing model is
     * built, and onBuy only reports the sku to this listener.
     */
    private var listener: EventCallback? = null

    private var hostContext: Context? = null

    private var billingViewModel: BillingViewModel? = null

    /**
     * An open map emptied by onDestroyView, so anything stored here lasts only as long as the
     * view.
     */
    val cache = mutableMapOf<Any?, Any?>()

    companion object {
        // Lets PurchaseDialogCallback reach the private billing model to resend a purchase.
        // Returns null when the host was an EventCallback.
        fun getBillingViewModel(fragment: EventDialogFragment): BillingViewModel? {
            return fragment.billingViewModel
        }
    }

    fun clearCache() {
        cache.clear()
    }

    fun dismissDialog() {
        dismissAllowingStateLoss()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        hostContext = context
        if (context is EventCallback) {
            listener = context
            KLog.info("Event_Manager", "EventDialogCallback")
        } else {
            // The null check stops a repeated onAttach from building a second BillingViewModel for
            // the same fragment.
            if (billingViewModel == null) {
                val activity = context as Activity
                // Uses MainApplication as the store owner, so screens that use the same owner
                // share this LoginViewModel, and the user update after payment reaches them.
                val loginViewModel = ViewModelProvider(
                    MainApplication.getInstance(),
                    ViewModelProvider.AndroidViewModelFactory.getInstance(activity.application)
                ).get(LoginViewModel::class.java)
                billingViewModel = BillingViewModel(
                    activity,
                    object : BillingCallback {
                        override fun onBuyFailed(errorCode: Int) {
                            KLog.error("EventDialogFragment", "onBuyFailed code=${errorCode}")
                        }

                        override fun onFinishPay(userInfo: UserInfoBean, skuId: String?) {
                            KLog.info("Event_Manager", "onFinishPay")
                            val sku =
                                EventManager.getOrCreate(requireActivity())
                                    .getAlertSku()
                            // Any failure while building the analytics payload is swallowed, so
                            // the profile update, toast, dismissal and user update still run.
                            try {
                                val eventData = JSONObject()
                                eventData.put("price_sku", sku)
                                eventData.put("price_type", "Year")
                                eventData.put("price_from", "holidaypop")
                                AnalyticsTracker.getInstance()
                                    .trackEvent("PaySuccess", eventData)
                            } catch (e: Exception) {
                            }
                            val params = JSONObject()
                            params.put("skutype", "Annual")
                            AnalyticsTracker.getInstance().setUserProfile(params)
                            ToastUtil.showResToast(context, R.string.pay_success, Toast.LENGTH_LONG)
                            // The dialog closes before the new user info is pushed to the shared
                            // LoginViewModel.
                            dismissDialog()
                            loginViewModel.updateUserInfo(userInfo)
                        }

                        override fun onPaymentStarted() {

                        }

                        override fun onHandleCode(code: Int) {
                            KLog.info("onHandleCode $code ${ThreadUtil.isMainThread()}")

                            // This callback may arrive off the main thread, as the log records, so
                            // the toast is posted to the UI thread.
                            activity.runOnUiThread {
                                showPayLoadFail(context)
                            }
                        }

                        private fun showPayLoadFail(context: Context) {
                            ToastUtil.showResToast(context, R.string.pay_load_fail, Toast.LENGTH_LONG)
                        }

                        override fun onPurchaseFailed(purchase: Purchase) {
                            // Skips the retry prompt when the dialog is no longer visible, for
                            // example after it was dismissed.
                            if (!isVisible) return
                            // Retry hands the purchase to PurchaseDialogCallback, which resends it
                            // to the payment server. Cancel dismisses this dialog.
                            DialogFactory.getInstance().showDialog(
                                context, "",
                                context.getString(R.string.pay_fail),
                                R.string.retry, R.string.cancel, PurchaseDialogCallback(this@EventDialogFragment, purchase)
                            )
                        }

                    })
            }
        }
    }

    /**
     * Page JavaScript calls this as android.onBuy(). The WebView runs such calls on its own
     * background thread, not the main thread.
     */
    @JavascriptInterface
    fun onBuy() {
        val sku = EventManager.getOrCreate(requireActivity()).getAlertSku()
        // With an EventCallback host, billingViewModel is null and only the listener sees the sku.
        // Otherwise the purchase runs and the listener is null.
        billingViewModel?.purchase(sku)
        listener?.onResult(sku)
    }

    @JavascriptInterface
    fun onClose() {
        // AllowingStateLoss lets the page close the dialog even after the host has saved its
        // state.
        dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (dialog != null) {
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog!!.window
            if (window != null) {
                window.decorView.setPadding(0, 0, 0, 0)
                val lp = window.attributes
                lp.width = WindowManager.LayoutParams.MATCH_PARENT
                lp.height = WindowManager.LayoutParams.MATCH_PARENT
                lp.gravity = Gravity.BOTTOM
                window.attributes = lp
                lp.dimAmount = 0.3f
                lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
                // A ColorDrawable with no color is transparent, so only the page content and the
                // dim show.
                window.setBackgroundDrawable(ColorDrawable())
            }
        }

        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_webview, null)
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        KLog.info("Event_Manager", "onDestroy")
        billingViewModel?.disconnect()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bar = ImmersionBar.with(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bar.navigationBarColor(R.color.white_01)
        } else {
            bar.transparentNavigationBar()
        }
        bar.transparentStatusBar()
            .statusBarDarkFont(true, 0.2f)
            .navigationBarDarkIcon(true, 0.2f)
            .keyboardEnable(true).init()
        val webView = view.findViewById<WebView>(R.id.webView)
        // Software rendering plus a transparent background let the dimmed window show behind the
        // page.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.loadUrl(EventManager.getOrCreate(view.context).buildAlertUrl())
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        // Exposes this fragment's @JavascriptInterface methods, onBuy and onClose, to the page
        // under the name android.
        webView.addJavascriptInterface(this@EventDialogFragment, "android")
        webView.webViewClient = EventWebViewClient()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    inner class EventWebViewClient: WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
        }

        /**
         * Any reported load error closes the dialog. HTTP status errors, handled below, are only
         * logged and leave the dialog open.
         */
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            KLog.info("Event_Manager", "onReceivedError")
            dismissAllowingStateLoss()
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            KLog.info("Event_Manager", "onReceivedHttpError")
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // The default super implementation cancels the load, and then the dialog is dismissed
            // rather than left blank.
            super.onReceivedSslError(view, handler, error)
            KLog.info("Event_Manager", "onReceivedSslError")
            dismissAllowingStateLoss()
        }
    }
}
