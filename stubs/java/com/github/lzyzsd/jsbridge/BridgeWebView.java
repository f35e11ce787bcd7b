// Stand-in for jsbridge's BridgeWebView: the page calls
// window.WebViewJavascriptBridge.callHandler(name, data, callbackName); the handler registered
// under that name by registerHandler(name, handler) runs on the main thread and its reply is passed to the
// page's global function callbackName, when given.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class BridgeWebView extends WebView {
    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void callHandler(String name, String data, String callbackName) {
                post(() -> {
                    BridgeHandler h = handlers.get(name);
                    if (h != null) h.handler(data, reply -> {
                        if (callbackName != null && !callbackName.isEmpty()) {
                            evaluateJavascript(callbackName + "(" + JSONObject.quote(reply) + ")", null);
                        }
                    });
                });
            }
        }, "WebViewJavascriptBridge");
    }

    /** Registers the handler for messages named name. */
    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }
}
