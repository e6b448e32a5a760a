/*
 * WebView client installed by attachBridgeDiagnostics. It logs page starts, resource load errors
 * and HTTP errors to the activity's startup log, then calls the bridge client's own handler, so
 * the bridge's behaviour is kept.
 */
package com.garritia.game;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

class StartupWebViewClient extends BridgeWebViewClient {
    private final MainActivity activity;

    StartupWebViewClient(final MainActivity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // The URL goes through safeText, so a null or blank URL is logged as "(null)".
        activity.appendStartupDebug("Client page started: " + activity.safeText(url, "(null)"));
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        // A null request, URL or description is replaced by a placeholder, so building the log
        // line does not dereference null.
        String target = request == null || request.getUrl() == null ? "(null)" : request.getUrl().toString();
        String message = error == null || error.getDescription() == null ? "(unknown)" : error.getDescription().toString();
        activity.appendStartupDebug("Web error: " + message + " @ " + target);
        super.onReceivedError(webView, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        // -1 marks a missing response and is not a real status code.
        int statusCode = errorResponse == null ? -1 : errorResponse.getStatusCode();
        String target = request == null || request.getUrl() == null ? "(null)" : request.getUrl().toString();
        activity.appendStartupDebug("HTTP error: " + statusCode + " @ " + target);
        super.onReceivedHttpError(webView, request, errorResponse);
    }
}
