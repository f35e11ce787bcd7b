// Stand-in for jsbridge's BridgeWebViewClient: the WebViewClient of a BridgeWebView (messages
// travel through the view's JavaScript interface, so there is nothing to intercept).
package com.github.lzyzsd.jsbridge;

import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {
    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }
}
