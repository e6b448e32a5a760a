// Stand-in for Capacitor's BridgeWebViewClient: passes page events on to the bridge's WebViewListeners.
package com.getcapacitor;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Intercepts no requests, unlike Capacitor's client, which serves the app's assets through the
 * bridge's local server and hands outside links to other apps.
 */
public class BridgeWebViewClient extends WebViewClient {
    private final Bridge bridge;

    public BridgeWebViewClient(Bridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            listener.onPageStarted(view);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            listener.onPageLoaded(view);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            listener.onReceivedError(view);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        for (WebViewListener listener : bridge.getWebViewListeners()) {
            listener.onReceivedHttpError(view);
        }
    }
}
