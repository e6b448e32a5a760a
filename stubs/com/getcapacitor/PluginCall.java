// Stand-in for Capacitor's PluginCall: the options of one call from the web side, and its answer.
package com.getcapacitor;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
    private final Bridge bridge;
    private final String callbackId;
    private final String pluginId;
    private final String methodName;
    private final JSONObject data;
    /** A listener's call stays open and answers each event; any other call answers once. */
    private boolean keepAlive;
    private boolean answered;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSONObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    String getPluginId() {
        return pluginId;
    }

    String getMethodName() {
        return methodName;
    }

    /**
     * Package-private in this stub, while Capacitor's setKeepAlive is public so plugins can keep
     * their own calls open.
     */
    void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : null;
    }

    public JSArray getArray(String name) {
        JSONArray value = data.optJSONArray(name);
        try {
            return value == null ? null : new JSArray(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve(JSObject result) {
        answer(true, "data", result);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, Exception exception) {
        if (exception != null) {
            Log.e("Capacitor", pluginId + "." + methodName + " rejected: " + message, exception);
        }
        answer(false, "error", new JSObject().put("message", message));
    }

    private synchronized void answer(boolean success, String key, JSObject value) {
        if (answered) {
            Log.w("Capacitor", pluginId + "." + methodName + " answered twice; the second answer is dropped");
            return;
        }
        answered = !keepAlive;
        JSObject message = new JSObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("success", success)
            .put(key, value);
        bridge.sendResponse(message);
    }
}
