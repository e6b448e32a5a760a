/*
 * Builds MainActivity with Robolectric through its whole startup, then calls plugins by posting
 * JSON messages to the WebView's androidBridge interface and parsing the script the bridge
 * evaluates in reply. Each call takes a fresh callback id and idles the main looper so the posted
 * answer runs. It then checks that the answer carries that id, and resolved and rejected split
 * answers on their success flag. A test must call close so the activity is paused, stopped and
 * destroyed; the TapSdk tests rely on this to clear registered callbacks.
 */
package com.garritia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity from the manifest's launcher intent and calls its plugins as the game's
 * JavaScript does: a message posted to androidBridge, answered through window.Capacitor.fromNative.
 */
final class GameApp {
    private static final String ANSWER_PREFIX = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /**
     * Counts up from 1 for each instance, so every call in a test has an id distinct from earlier
     * answers the WebView shadow may still hold.
     */
    private int nextCallbackId;

    private GameApp(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    static Intent launcherIntent() {
        Application application = RuntimeEnvironment.getApplication();
        // Resolved through the package manager, so the tests follow the manifest's launcher entry
        // instead of naming the activity themselves.
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    }

    static GameApp launch() {
        // setup() runs create, start, postCreate, resume and visible, so the bridge and its
        // plugins exist by the time launch returns.
        return new GameApp(Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup());
    }

    /** The bridge's WebView, which BridgeActivity shows as the content view. */
    WebView webView() {
        // Only valid after the bridge started; after a failed startup the first child of the
        // content view is the ScrollView error screen instead.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The whole fromNative message that answered this call. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++nextCallbackId);
        JSONObject message = new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // The bridge posts its answer to the main handler, so without idling the looper no reply
        // script would have been evaluated yet.
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView()).getLastEvaluatedJavascript();
        // Only the last evaluated script is read, so a stale answer from an earlier call would be
        // picked up here; the callback id check below catches that case.
        assertTrue(script, script != null && script.startsWith(ANSWER_PREFIX) && script.endsWith(")"));
        // Cuts the fromNative prefix and the closing parenthesis; for example,
        // window.Capacitor.fromNative({"callbackId":"3",...}) leaves just the JSON object.
        JSONObject answer = new JSONObject(script.substring(ANSWER_PREFIX.length(), script.length() - 1));
        assertEquals("no answer to " + pluginId + "." + methodName, callbackId, answer.getString("callbackId"));
        return answer;
    }

    JSONObject resolved(String pluginId, String methodName, String options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    String rejected(String pluginId, String methodName, String options) throws Exception {
        JSONObject answer = call(pluginId, methodName, options);
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    void close() {
        // Destroying the activity is what lets plugins undo their registrations; without it, state
        // from one test would reach the next.
        controller.pause().stop().destroy();
    }
}
