// Stand-in for Capacitor's Bridge: a JavaScript WebView, the plugins by their @CapacitorPlugin names, and
// the androidBridge message channel between the web side and the plugins' @PluginMethods.
package com.getcapacitor;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private static final String TAG = "Capacitor";
    /** The web game is not part of this project; this is the start page the app serves it from. */
    private static final String START_URL = "https://localhost/";

    private final AppCompatActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Bridge(AppCompatActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new BridgeWebViewClient(this));
        webView.setWebChromeClient(new BridgeWebChromeClient(this));
        webView.addJavascriptInterface(new MessageHandler(this), "androidBridge");
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            String name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                plugins.put(name, plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + name, e);
            }
            Log.i(TAG, "Registered plugin: " + name);
        }
        Log.i(TAG, "Loading app at " + START_URL);
        webView.loadUrl(START_URL);
    }

    public WebView getWebView() {
        return webView;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    List<WebViewListener> getWebViewListeners() {
        return webViewListeners;
    }

    /**
     * This stub invokes the plugin method directly on the caller's thread, whereas Capacitor's
     * Bridge runs plugin methods on a background handler thread.
     */
    void callPluginMethod(PluginCall call) {
        Plugin plugin = plugins.get(call.getPluginId());
        if (plugin == null) {
            call.reject("\"" + call.getPluginId() + "\" plugin is not implemented on android");
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(call.getMethodName(), PluginCall.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("\"" + call.getPluginId() + "." + call.getMethodName() + "()\" is not implemented on android");
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e.getCause() == null ? e : e.getCause();
            Log.e(TAG, "Plugin method failed: " + call.getPluginId() + "." + call.getMethodName(), cause);
            call.reject(String.valueOf(cause));
        }
    }

    /** Answers reach the web side on the main thread, as window.Capacitor.fromNative(message). */
    void sendResponse(JSObject message) {
        mainHandler.post(() -> webView.evaluateJavascript("window.Capacitor.fromNative(" + message + ")", null));
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnResume();
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
