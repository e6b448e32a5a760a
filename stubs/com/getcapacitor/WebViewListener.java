// Stand-in for Capacitor's WebViewListener: page events of the bridge's WebView, no-ops until overridden.
package com.getcapacitor;

import android.webkit.WebView;

public abstract class WebViewListener {
    public void onPageStarted(WebView webView) {
    }

    public void onPageLoaded(WebView webView) {
    }

    public void onReceivedError(WebView webView) {
    }

    public void onReceivedHttpError(WebView webView) {
    }
}
