// Stand-in for Capacitor's Plugin: the base of every native plugin the bridge serves.
package com.getcapacitor;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private Bridge bridge;
    private final Map<String, List<PluginCall>> eventListeners = new HashMap<>();
    /** Events sent with retainUntilConsumed while nobody listened, kept for the first listener. */
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public AppCompatActivity getActivity() {
        return bridge.getActivity();
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }

    /** The web side's addListener(eventName): every later event of that name answers this call. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        call.setKeepAlive(true);
        eventListeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> retained = retainedEvents.remove(eventName);
        if (retained != null) {
            for (JSObject data : retained) {
                call.resolve(data);
            }
        }
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> listeners = eventListeners.get(eventName);
        if (listeners == null || listeners.isEmpty()) {
            if (retainUntilConsumed) {
                retainedEvents.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
            }
            return;
        }
        for (PluginCall listener : listeners) {
            listener.resolve(data);
        }
    }
}
