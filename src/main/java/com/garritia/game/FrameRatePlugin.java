package com.garritia.game;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposed to JavaScript as "FrameRate". It stores the frame-rate limit that MainActivity applies to
 * its window whenever the window returns.
 */
@CapacitorPlugin(name = "FrameRate")
public class FrameRatePlugin extends Plugin {
    private static final String PREFS_NAME = "frame_rate";
    private static final String KEY_LIMIT = "limit";

    /**
     * Gives 0 when no limit is stored. 0 or less means no preferred rate.
     */
    public static int readLimit(Context context) {
        return preferences(context).getInt(KEY_LIMIT, 0);
    }

    @PluginMethod
    public void setLimit(PluginCall call) {
        Integer limit = call.getInt("limit");
        if (limit == null) {
            call.reject("limit is required");
            return;
        }

        preferences(getContext()).edit().putInt(KEY_LIMIT, limit).apply();
        // The new limit takes effect at once, not only on the next resume or focus change.
        Activity activity = getActivity();
        if (activity instanceof MainActivity) {
            activity.runOnUiThread(((MainActivity) activity)::applyConfiguredFrameRate);
        }

        JSObject result = new JSObject();
        result.put("limit", limit);
        call.resolve(result);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
