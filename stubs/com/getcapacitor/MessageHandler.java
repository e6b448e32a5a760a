// Stand-in for Capacitor's MessageHandler: the androidBridge JavaScript interface the web side posts
// {callbackId, pluginId, methodName, options} to.
package com.getcapacitor;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    private final Bridge bridge;

    MessageHandler(Bridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Each message becomes a plugin call; Capacitor's handler also routes Cordova messages by
     * their type field.
     */
    @JavascriptInterface
    public void postMessage(String jsonString) {
        try {
            JSONObject message = new JSONObject(jsonString);
            JSONObject options = message.optJSONObject("options");
            bridge.callPluginMethod(new PluginCall(
                bridge,
                message.getString("callbackId"),
                message.getString("pluginId"),
                message.getString("methodName"),
                options == null ? new JSONObject() : options
            ));
        } catch (JSONException e) {
            Log.e("Capacitor", "Malformed message from the web side: " + jsonString, e);
        }
    }
}
