/*
 * Shows a web page in a WebView with a back button, taking the URL from the intent that starts it.
 * The two companion starters build that intent, one from a given URL and one from a reset URL that
 * carries an encoded email. onCreate sets up the WebView before loading, so the SSL handler, the
 * progress client and the PadLoginState JavaScript bridge already apply to the first page. Page
 * scripts can call logout() through that bridge to close the screen.
 */
package com.cydalin.geo.ui.login

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import app.log.KLog
import com.cydalin.geo.R
import com.cydalin.geo.ui.BaseBackActivity

class WsidWebActivity : BaseBackActivity() {

    companion object {
        /**
         * Both starters store the URL under the same extra key that onCreate reads back.
         */
        fun startWithUrl(context: Context, url: String) {
            val intent = Intent(context, WsidWebActivity::class.java)
            intent.putExtra("KEY_WEB_URL", url)
            context.startActivity(intent)
        }

        fun startWithEmail(context: android.content.Context, email: String) {
            // Uri.encode percent-escapes the email, so characters such as '@' or '+' arrive as one
            // query value and do not break the query string.
            val url = "https://accounts.example/web/reset?app_reset=1&email=${Uri.encode(email)}"
            val intent = Intent(context, WsidWebActivity::class.java)
            intent.putExtra("KEY_WEB_URL", url)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_reset_psd
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null when the extra is absent; TextUtils.isEmpty treats null and empty alike, so
        // the !! below runs only on a non-empty string.
        val url = intent.getStringExtra("KEY_WEB_URL")
        // Configuration must come first so the clients and the JavaScript bridge already apply to
        // the first load.
        configureWebView()
        if (!TextUtils.isEmpty(url)) {
            findViewById<WebView>(R.id.webView).loadUrl(url!!)
        } else {
            // With no URL nothing is loaded, the WebView stays blank, and only the log records it.
            KLog.error("url is empty")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val webSetting = findViewById<WebView>(R.id.webView).settings
        // JavaScript is needed both for the page's own scripts and for them to reach the
        // PadLoginState bridge.
        webSetting.javaScriptEnabled = true
        // No-cache mode together with clearCache(true), which also removes disk files, makes each
        // load fetch from the network.
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        webSetting.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).clearCache(true)
        findViewById<WebView>(R.id.webView).webViewClient = SslWebViewClient()
        findViewById<WebView>(R.id.webView).webChromeClient = ProgressChromeClient()
        // Page scripts can reach this activity's @JavascriptInterface methods, here logout(), as
        // window.PadLoginState.
        findViewById<WebView>(R.id.webView).addJavascriptInterface(this, "PadLoginState")
        findViewById<WebView>(R.id.webView).setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<WebView>(R.id.webView)!!.canGoBack()) {
                    findViewById<WebView>(R.id.webView)?.goBack()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }
    }

    private inner class SslWebViewClient : WebViewClient() {

        fun showSslError(context: Context, handler: SslErrorHandler) {
            // A dialog needs an Activity context, so without one the load is cancelled at once.
            if (context !is Activity) {
                handler.cancel()
            } else {
                try {
                    val builder = AlertDialog.Builder(context)
                    builder.setMessage(R.string.lbNetworkSSLError)
                    builder.setPositiveButton(getString(R.string.permission_continue)) { di, i ->
                        handler.cancel()
                    }
                    builder.setNegativeButton(getString(R.string.cancel)) { di, i ->
                        handler.cancel()
                    }

                    val dialog: Dialog = builder.create()
                    dialog.show()
                } catch (e: Exception) {
                }
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // The outer activity is passed as the context, so the dialog path is taken.
            showSslError(this@WsidWebActivity, handler)
        }


        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }
    }


    @JavascriptInterface
    fun logout() {
        // JavaScript interface calls arrive on a WebView background thread, so finish() is posted
        // to the main looper and runs 2000 ms later, which leaves the page visible for two
        // seconds.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            finish()
        }, 2000)
        KLog.info("logout")
    }


    private inner class ProgressChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // At 100 the bar hides. Any other value, for example 45, shows the bar and sets its
            // progress to 45, so a new navigation brings it back.
            if (newProgress == 100) {
                findViewById<ProgressBar>(R.id.progressBar1).visibility = View.GONE// 网页加载完成
            } else {
                findViewById<ProgressBar>(R.id.progressBar1).visibility = View.VISIBLE// 开始加载
                findViewById<ProgressBar>(R.id.progressBar1).progress = newProgress// 设置进度值
            }
        }

    }
}
