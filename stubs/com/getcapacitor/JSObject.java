// Stand-in for Capacitor's JSObject: Android's JSONObject whose puts throw no checked exception.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    @Override
    public JSObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Capacitor's JSObject ignores this error and returns itself; this stub throws
            // instead.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
