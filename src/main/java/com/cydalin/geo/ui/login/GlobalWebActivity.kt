/*
 * Hosts a WebView that loads the URL passed in the launching intent and exposes this activity to
 * page scripts under the name "android". The companion's start methods put the URL and an optional
 * flag into the intent; onCreate reads them, configures the WebView, then loads the page. Page
 * scripts can call the @JavascriptInterface methods to read the brand and locale, to ask whether
 * to show a settings button, and to open system settings. The one flag read in onCreate decides
 * both whether the share icon is wired or hidden and what showSetButton reports to the page.
 */
package com.cydalin.geo.ui.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.cydalin.geo.R
import com.cydalin.geo.common.AnalyticsTracker
import com.cydalin.geo.ui.BaseBackActivity
import kotlinx.android.synthetic.main.activity_webview.*
import app.log.AppEnvironment
import app.log.KLog
import java.util.Locale

class GlobalWebActivity : BaseBackActivity() {
    /**
     * Set from the HIDE_SET_BUTTON extra in onCreate. When true, the share icon is active and
     * showSetButton returns false; otherwise the share icon is gone and showSetButton returns
     * true.
     */
    private var hideSetButton = false
    private fun setupWebView() {
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // Caching is turned off and any existing cache is cleared, so each load fetches from the
        // network.
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.clearCache(true)
        webView.webViewClient = WebClient()
        webView.webChromeClient = ProgressChromeClient()
        // Makes this activity's @JavascriptInterface methods callable from page JavaScript as
        // methods of a global object named android.
        webView.addJavascriptInterface(this, "android")
        // Back key presses go to the WebView's history first. Only when there is no earlier page
        // does the listener return false and let the activity handle back.
        webView.setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK &&
                webView!!.canGoBack()
            ) {
                webView?.goBack()
                return@setOnKeyListener true
            }
            false
        }
    }

    @JavascriptInterface
    fun getBrand(): String {
        val model = Build.BRAND.lowercase(Locale.ROOT)
        // Maps sub-brands onto their parent brand, so the page sees one name per family. For
        // example, a BRAND of "Redmi" becomes "redmi" and then "xiaomi". Any other brand is
        // returned lowercased as is.
        return when {
            model == "redmi" -> "xiaomi"
            model == "honor" -> "huawei"
            else -> model
        }
    }

    @JavascriptInterface
    fun getLanguage(): String {
        return AppEnvironment.getLocaleTag()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_webview
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These are the extras written by the companion start methods; a missing flag defaults to
        // false.
        val url = intent.getStringExtra("KEY_WEB_URL")
        hideSetButton = intent.getBooleanExtra("HIDE_SET_BUTTON", false)
        setupWebView()
        // Null and empty URLs are both rejected here, so the !! below cannot throw; in that case
        // nothing is loaded and the problem is only logged.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url!!)
        } else {
            KLog.error("url is empty")
        }
        if (hideSetButton) {
            image_share.setOnClickListener {
                AnalyticsTracker.getInstance().trackEventParams("BGGuide_Others_Share")
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                // The shared text is the same URL that was passed in the intent, and the chooser
                // uses the activity's title.
                shareIntent.putExtra(Intent.EXTRA_TEXT, url)
                startActivity(Intent.createChooser(shareIntent, title))
            }
        } else {
            image_share.visibility = View.GONE
        }
    }

    @JavascriptInterface
    fun onSetNow() {
        KLog.info("onSetNow")
        // Picks a settings screen by manufacturer, compared case-insensitively. Huawei, honor and
        // vivo open the general settings page, oppo and xiaomi open this app's details page, and
        // any other manufacturer gets no activity started.
        val manufacturer = Build.MANUFACTURER
        if ("huawei".equals(manufacturer, ignoreCase = true)
            || "honor".equals(manufacturer, ignoreCase = true)
        ) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        } else if ("vivo".equals(manufacturer, ignoreCase = true)) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        } else if ("oppo".equals(manufacturer, ignoreCase = true)
            || "xiaomi".equals(manufacturer, ignoreCase = true)
        ) {
            val packageURI = Uri.parse("package:$packageName")
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    packageURI
                )
            )
        }
    }

    @JavascriptInterface
    fun showSetButton(): Boolean {
        KLog.info("showSetButton")
        return !hideSetButton
    }

    private inner class WebClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every SSL error is routed to showSslErrorDialog, which cancels the request.
            showSslErrorDialog(this@GlobalWebActivity, handler)
        }

        // The connection is refused; an activity, when available, hosts a dialog explaining the error.
        fun showSslErrorDialog(context: Context, handler: SslErrorHandler) {
            // Runs before any dialog work, so the handler is resolved even when the context is not
            // an activity or the dialog cannot be shown.
            handler.cancel()
            if (context is Activity) {
                // Any exception from building or showing the dialog is caught and ignored.
                try {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(R.string.lbNetworkSSLError)
                    builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }
                    val dialog = builder.create()
                    dialog.show()
                } catch (ex: Exception) {
                }
            }
        }
    }

    private inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // The bar is hidden only when progress reaches exactly 100; any lower value shows it
            // and sets its level.
            if (newProgress == 100) {
                progressBar1.visibility = View.GONE
            } else {
                progressBar1.visibility = View.VISIBLE
                progressBar1.progress = newProgress
            }
        }
    }

    companion object {
        fun start(context: Context, url: String) {
            val intent = Intent(context, GlobalWebActivity::class.java)
            intent.putExtra("KEY_WEB_URL", url)
            context.startActivity(intent)
        }

        /**
         * Unlike start, this writes HIDE_SET_BUTTON explicitly. start leaves the extra out, so
         * onCreate reads false.
         */
        fun startWithHideButton(
            context: Context,
            url: String,
            hideSetButton: Boolean
        ) {
            val intent = Intent(context, GlobalWebActivity::class.java)
            intent.putExtra("KEY_WEB_URL", url)
            intent.putExtra("HIDE_SET_BUTTON", hideSetButton)
            context.startActivity(intent)
        }
    }
}
