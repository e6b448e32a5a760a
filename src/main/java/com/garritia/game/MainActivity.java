/*
 * Hosts the game in a Capacitor bridge activity. onCreate registers native plugins, each gated by
 * a boolean in the manifest meta-data, then hands off to BridgeActivity and sets up the display
 * cutout, refresh rate and full-screen mode. Refresh rate and immersive mode are applied again on
 * resume and when the window regains focus. A diagnostics path keeps recent status lines in a
 * bounded deque and shows them in an overlay; the Startup* web clients feed it through
 * appendStartupDebug and safeText. If BridgeActivity startup throws, a plain error screen replaces
 * the content.
 */
package com.garritia.game;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayDeque;
import java.util.Deque;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";
    /**
     * isPluginEnabled reads these keys, and each plugin's default applies when its key is missing.
     */
    private static final String META_TAP_PLUGIN_ENABLED = "com.garritia.game.plugin.TapSdk.enabled";
    private static final String META_ADUP_PLUGIN_ENABLED = "com.garritia.game.plugin.AdupAd.enabled";
    private static final String META_MOD_FILE_EXPORT_PLUGIN_ENABLED =
        "com.garritia.game.plugin.ModFileExport.enabled";
    /**
     * While this is false, attachBridgeDiagnostics, installStartupDebugOverlay and
     * appendStartupDebug return at once, so no overlay and no custom web clients are installed.
     */
    private static final boolean ENABLE_STARTUP_DIAGNOSTICS = false;
    /**
     * When an eleventh line arrives, the oldest one is dropped.
     */
    private static final int MAX_DEBUG_LINES = 10;

    /**
     * Overlay updates are posted through this handler, so setText runs on the UI thread whichever
     * thread logged the line.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Lines logged before the overlay exists stay here and appear once it is installed.
     */
    private final Deque<String> startupDebugLines = new ArrayDeque<>();
    /**
     * Stays null when diagnostics are off or the content view is missing, and rendering is skipped
     * while it is null.
     */
    private TextView startupDebugOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appendStartupDebug("Native onCreate()");

        // Plugins are registered before super.onCreate, because BridgeActivity builds the bridge
        // from the plugins registered so far. Each registration has its own try, so one failing
        // class does not stop the others. Tap is on when its key is missing.
        if (isPluginEnabled(META_TAP_PLUGIN_ENABLED, true)) {
            try {
                registerPlugin(TapSdkPlugin.class);
                appendStartupDebug("Tap plugin registered");
            } catch (Throwable throwable) {
                Log.e(TAG, "Tap plugin register failed", throwable);
                appendStartupDebug("Tap plugin register failed: " + throwable.getClass().getSimpleName());
            }
        }

        // The ad plugin is opt-in: it registers only when its key is set to true, and when it is
        // off a warning is logged.
        if (isPluginEnabled(META_ADUP_PLUGIN_ENABLED, false)) {
            try {
                registerPlugin(AdupAdPlugin.class);
                appendStartupDebug("Adup plugin registered");
            } catch (Throwable throwable) {
                Log.e(TAG, "Adup plugin register failed", throwable);
                appendStartupDebug("Adup plugin register failed: " + throwable.getClass().getSimpleName());
            }
        } else {
            Log.w(TAG, "AdupAdPlugin registration is disabled by manifest metadata.");
            appendStartupDebug("Adup plugin disabled");
        }

        if (isPluginEnabled(META_MOD_FILE_EXPORT_PLUGIN_ENABLED, true)) {
            try {
                registerPlugin(ModFileExportPlugin.class);
                appendStartupDebug("ModFileExport plugin registered");
            } catch (Throwable throwable) {
                Log.e(TAG, "ModFileExport plugin register failed", throwable);
                appendStartupDebug("ModFileExport plugin register failed: " + throwable.getClass().getSimpleName());
            }
        }

        // There is no meta-data switch here, so this registration is always attempted.
        try {
            registerPlugin(FrameRatePlugin.class);
            appendStartupDebug("FrameRate plugin registered");
        } catch (Throwable throwable) {
            Log.e(TAG, "FrameRate plugin register failed", throwable);
            appendStartupDebug("FrameRate plugin register failed: " + throwable.getClass().getSimpleName());
        }

        // If bridge startup throws, the fatal screen is shown and the method returns, which skips
        // the cutout, frame-rate and immersive setup below.
        try {
            super.onCreate(savedInstanceState);
            appendStartupDebug("BridgeActivity super.onCreate() done");
        } catch (Throwable throwable) {
            Log.e(TAG, "BridgeActivity startup failed", throwable);
            appendStartupDebug("BridgeActivity startup failed: " + throwable.getClass().getSimpleName());
            showFatalStartupScreen("BridgeActivity super.onCreate()", throwable);
            return;
        }
        // Both need the bridge and the content view that super.onCreate creates.
        attachBridgeDiagnostics();
        installStartupDebugOverlay();

        // Only the attributes object is changed here. The setAttributes call in
        // applyConfiguredFrameRate, which runs next, pushes that same object to the window when it
        // succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        applyConfiguredFrameRate();
        setImmersiveMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyConfiguredFrameRate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            applyConfiguredFrameRate();
            setImmersiveMode();
        }
    }

    /**
     * Turns the stored limit into a window refresh-rate preference. A limit of 60 becomes 60f, and
     * 0 or a negative value becomes 0f, which Android treats as no preference. Any failure,
     * including one from readLimit, is logged as a warning and swallowed.
     */
    public void applyConfiguredFrameRate() {
        try {
            int limit = FrameRatePlugin.readLimit(this);
            float preferred = limit > 0 ? limit : 0f;
            android.view.Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.preferredRefreshRate = preferred;
            window.setAttributes(attributes);

            // From API 35 the rate is also requested on the decor view. It is also requested on
            // the WebView, but only when a bridge exists; the bridge is null if BridgeActivity
            // startup failed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.getDecorView().setRequestedFrameRate(preferred);
                if (bridge != null && bridge.getWebView() != null) {
                    bridge.getWebView().setRequestedFrameRate(preferred);
                }
            }
        } catch (Throwable throwable) {
            Log.w(TAG, "Failed to apply configured frame rate", throwable);
        }
    }

    /**
     * Replaces the bridge's web clients with the Startup* subclasses and adds a listener, so page
     * loads, errors and console output reach the debug log.
     */
    private void attachBridgeDiagnostics() {
        if (!ENABLE_STARTUP_DIAGNOSTICS) {
            return;
        }
        if (bridge == null) {
            appendStartupDebug("Bridge instance is null");
            return;
        }

        appendStartupDebug("Bridge ready");
        bridge.setWebViewClient(new StartupWebViewClient(this, bridge));
        bridge.setWebChromeClient(new StartupWebChromeClient(this, bridge));
        bridge.addWebViewListener(new StartupWebViewListener(this));
    }

    /**
     * Adds a full-screen black TextView to the content view and fills it with process, OS, device,
     * WebView and bridge details.
     */
    private void installStartupDebugOverlay() {
        if (!ENABLE_STARTUP_DIAGNOSTICS) {
            return;
        }
        ViewGroup content = findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        startupDebugOverlay = new TextView(this);
        startupDebugOverlay.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        startupDebugOverlay.setBackgroundColor(Color.BLACK);
        startupDebugOverlay.setTextColor(Color.WHITE);
        startupDebugOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        startupDebugOverlay.setPadding(dp(16), dp(24), dp(16), dp(24));
        content.addView(startupDebugOverlay);

        appendStartupDebug("Android startup diagnostics");
        appendStartupDebug("Window ready");
        appendStartupDebug("Proc: " + safeText(getApplicationInfo().processName, "(none)"));
        appendStartupDebug("Android " + Build.VERSION.RELEASE + " / SDK " + Build.VERSION.SDK_INT);
        appendStartupDebug("Device: " + safeText(Build.MANUFACTURER, "") + " " + safeText(Build.MODEL, ""));
        appendStartupDebug(readWebViewPackageSummary());
        appendStartupDebug("Bridge: " + (bridge == null ? "pending" : "ready"));
    }

    /**
     * This is package-private so the web clients can call it. Blank or null input is stored as
     * "(empty)". After each append the deque is trimmed from the front to MAX_DEBUG_LINES.
     */
    final void appendStartupDebug(String line) {
        if (!ENABLE_STARTUP_DIAGNOSTICS) {
            return;
        }
        String trimmed = safeText(line, "(empty)");
        startupDebugLines.addLast(trimmed);
        while (startupDebugLines.size() > MAX_DEBUG_LINES) {
            startupDebugLines.removeFirst();
        }
        renderStartupDebugOverlay();
    }

    /**
     * Rebuilds all of the overlay text from the buffer. The null check is repeated inside the
     * posted task because that task runs later.
     */
    private void renderStartupDebugOverlay() {
        if (startupDebugOverlay == null) {
            return;
        }

        uiHandler.post(() -> {
            if (startupDebugOverlay == null) {
                return;
            }
            StringBuilder builder = new StringBuilder();
            builder.append("Android startup diagnostics");
            for (String item : startupDebugLines) {
                builder.append('\n').append(item);
            }
            startupDebugOverlay.setText(builder.toString());
        });
    }

    /**
     * Replaces the whole content view with a scrollable black screen that shows a fixed
     * startup-failure message.
     */
    private void showFatalStartupScreen(String stage, Throwable throwable) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        scrollView.setBackgroundColor(Color.BLACK);

        TextView textView = new TextView(this);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        textView.setPadding(dp(16), dp(24), dp(16), dp(24));
        textView.setText("Native startup failed\n请重启游戏或联系开发者\n错误代码："
            + "BridgeActivity startup failed");
        scrollView.addView(textView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        setContentView(scrollView);
    }

    /**
     * Returns a single line. getCurrentWebViewPackage needs API 26, so older versions get a fixed
     * label, and any failure becomes a line that names the exception class.
     */
    private String readWebViewPackageSummary() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return "WebView: API<26";
            }
            PackageInfo packageInfo = WebView.getCurrentWebViewPackage();
            if (packageInfo == null) {
                return "WebView: package is null";
            }
            return "WebView: " + packageInfo.packageName + " " + packageInfo.versionName;
        } catch (Throwable throwable) {
            return "WebView info failed: " + throwable.getClass().getSimpleName();
        }
    }

    /**
     * For example, dp(16) on a screen with density 2.0 gives 32 pixels.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            getResources().getDisplayMetrics()
        ));
    }

    /**
     * null or "" gives the fallback, "   " trims to empty and also gives the fallback, and " ok "
     * gives "ok".
     */
    final String safeText(String value, String fallback) {
        if (TextUtils.isEmpty(value)) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

    /**
     * On API 30 and later, the status and navigation bars are hidden through
     * WindowInsetsController, and a swipe shows them for a short time. Older versions use the
     * sticky immersive system-UI flags instead.
     */
    private void setImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
        }
    }

    /**
     * A missing Bundle or key returns defaultValue. Bundle.getBoolean also returns defaultValue
     * when the value is of another type. A lookup failure is logged and returns defaultValue as
     * well.
     */
    private boolean isPluginEnabled(String metaDataKey, boolean defaultValue) {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || !metaData.containsKey(metaDataKey)) {
                return defaultValue;
            }
            return metaData.getBoolean(metaDataKey, defaultValue);
        } catch (Exception error) {
            Log.w(TAG, "Failed to read plugin meta-data: " + metaDataKey, error);
            return defaultValue;
        }
    }
}
