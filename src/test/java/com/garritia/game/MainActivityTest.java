/*
 * Robolectric checks on MainActivity's startup. The manifest launches it inside MyApplication with
 * a JavaScript WebView on the local start page, and the TapSdk, ModFileExport and FrameRate
 * plugins answer calls. Other tests cover a WebView that cannot be built, which leads to a text
 * screen instead of the bridge, and resume and regained focus, which restore the stored frame rate
 * and hide the system bars. The last two check that startup diagnostics stay off by default and
 * that a manifest meta-data switch registers AdupAd. Each test launches its own activity through
 * GameApp.
 */
package com.garritia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.getcapacitor.BridgeWebViewClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Mask of both system-bar types; barsHidden treats the bars as hidden only when neither type
     * is requested visible.
     */
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
    private GameApp app;

    @After
    public void close() {
        // A launch that throws leaves app null, so close is guarded.
        if (app != null) {
            app.close();
        }
    }

    private boolean barsHidden() {
        return (app.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & BARS) == 0;
    }

    @Test
    public void launcherStartsTheBridgeWithTheSwitchedOnPlugins() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertEquals(MainActivity.class.getName(), GameApp.launcherIntent().getComponent().getClassName());
        app = GameApp.launch();

        WebView webView = app.webView();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("https://localhost/", shadowOf(webView).getLastLoadedUrl());
        // TapSdk, ModFileExport and FrameRate answer the web side; AdupAd is off by default.
        assertFalse(app.resolved("TapSdk", "getCurrentAccount", "{}").has("error"));
        assertEquals("content is required", app.rejected("ModFileExport", "writeRvmod", "{}"));
        assertEquals("limit is required", app.rejected("FrameRate", "setLimit", "{}"));
        // Without its switch AdupAd is not registered, so the bridge rejects by plugin name;
        // TapSdk.nothing instead finds the plugin but no @PluginMethod of that name.
        assertEquals("\"AdupAd\" plugin is not implemented on android", app.rejected("AdupAd", "show", "{}"));
        assertEquals("\"TapSdk.nothing()\" is not implemented on android", app.rejected("TapSdk", "nothing", "{}"));

        WindowManager.LayoutParams attributes = app.activity.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        // With no stored limit readLimit gives 0, and the window keeps a preferred refresh rate of
        // 0.
        assertEquals(0f, attributes.preferredRefreshRate, 0f);
        assertTrue(barsHidden());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            app.activity.getWindow().getInsetsController().getSystemBarsBehavior());
    }

    /** A device whose WebView cannot be created. */
    @Implements(WebView.class)
    public static class ShadowMissingWebView extends ShadowWebView {
        @Implementation
        protected void __constructor__(Context context) {
            // Throwing here makes the Bridge fail at its first step, new WebView, before any
            // plugin is registered, so MainActivity must fall back to its error screen.
            throw new IllegalStateException("No WebView installed");
        }
    }

    @Test
    @Config(shadows = ShadowMissingWebView.class)
    public void bridgeFailureShowsTheFatalStartupScreen() {
        app = GameApp.launch();

        ViewGroup content = app.activity.findViewById(android.R.id.content);
        ScrollView screen = (ScrollView) content.getChildAt(0);
        String text = ((TextView) screen.getChildAt(0)).getText().toString();
        assertTrue(text, text.startsWith("Native startup failed"));
        assertTrue(text, text.endsWith("BridgeActivity startup failed"));
        // The window setup after the bridge never runs.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
            app.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void resumeAndFocusApplyTheFrameRateAndHideTheBarsAgain() throws Exception {
        app = GameApp.launch();
        app.resolved("FrameRate", "setLimit", "{limit: 90}");
        WindowManager.LayoutParams attributes = app.activity.getWindow().getAttributes();
        // Overwriting the rate by hand makes the resume below prove that it restores the stored 90
        // instead of keeping what the window already has.
        attributes.preferredRefreshRate = 30f;
        app.activity.getWindow().setAttributes(attributes);

        app.controller.pause().resume();
        assertEquals(90f, app.activity.getWindow().getAttributes().preferredRefreshRate, 0f);

        app.activity.getWindow().getInsetsController().show(BARS);
        assertFalse(barsHidden());
        // Losing focus leaves the shown bars alone; only regaining focus hides them again.
        app.activity.onWindowFocusChanged(false);
        assertFalse(barsHidden());
        app.activity.onWindowFocusChanged(true);
        assertTrue(barsHidden());
    }

    @Test
    public void startupDiagnosticsStayOffWhileSwitchedOff() {
        app = GameApp.launch();

        ViewGroup content = app.activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // The exact class is compared, so a diagnostics client of any other class in its place
        // would fail here, as would a StartupWebChromeClient.
        assertEquals(BridgeWebViewClient.class, shadowOf(app.webView()).getWebViewClient().getClass());
        assertFalse(shadowOf(app.webView()).getWebChromeClient() instanceof StartupWebChromeClient);
    }

    @Test
    public void adupAdIsRegisteredWhenItsSwitchIsOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The switch is set in the package's meta-data before launch, because plugin registration
        // happens while the bridge is built.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .applicationInfo.metaData.putBoolean("com.garritia.game.plugin.AdupAd.enabled", true);
        app = GameApp.launch();

        // With the switch on, the plugin is found but has no methods, so this time the rejection
        // names the method.
        assertEquals("\"AdupAd.show()\" is not implemented on android", app.rejected("AdupAd", "show", "{}"));
    }
}
