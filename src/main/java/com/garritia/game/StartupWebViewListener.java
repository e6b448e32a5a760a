/*
 * Page-lifecycle listener added by attachBridgeDiagnostics. It writes a line to the activity's
 * startup log when a page starts or finishes loading, and when the bridge reports a main-frame
 * error or HTTP error.
 */
package com.garritia.game;

import android.webkit.WebView;

import com.getcapacitor.WebViewListener;

class StartupWebViewListener extends WebViewListener {
    private final MainActivity activity;

    StartupWebViewListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView webView) {
        // The URL is read from the WebView itself, because this callback passes no URL.
        activity.appendStartupDebug("Page started: " + activity.safeText(webView.getUrl(), "(null)"));
    }

    @Override
    public void onPageLoaded(WebView webView) {
        activity.appendStartupDebug("Page loaded: " + activity.safeText(webView.getUrl(), "(null)"));
    }

    @Override
    public void onReceivedError(WebView webView) {
        activity.appendStartupDebug("WebView main-frame error");
    }

    @Override
    public void onReceivedHttpError(WebView webView) {
        activity.appendStartupDebug("WebView main-frame HTTP error");
    }
}
