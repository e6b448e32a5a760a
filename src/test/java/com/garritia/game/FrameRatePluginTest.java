/*
 * Checks through the bridge that FrameRate.setLimit stores the limit and applies it at once to the
 * running activity's window, decor view and WebView, with no pause or focus change needed. It then
 * checks that a negative limit is stored as given but clears the preferred rate, and that a limit
 * that is not an integer is rejected.
 */
package com.garritia.game;

import static org.junit.Assert.assertEquals;

import android.view.Window;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrameRatePluginTest {
    private GameApp app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void setLimitIsStoredAndAppliedAtOnce() throws Exception {
        app = GameApp.launch();

        assertEquals(60, app.resolved("FrameRate", "setLimit", "{limit: 60}").getInt("limit"));
        assertEquals(60, FrameRatePlugin.readLimit(app.activity));
        Window window = app.activity.getWindow();
        assertEquals(60f, window.getAttributes().preferredRefreshRate, 0f);
        assertEquals(60f, window.getDecorView().getRequestedFrameRate(), 0f);
        assertEquals(60f, app.webView().getRequestedFrameRate(), 0f);

        // 0 or less is stored as given and means no preferred rate.
        app.resolved("FrameRate", "setLimit", "{limit: -1}");
        assertEquals(-1, FrameRatePlugin.readLimit(app.activity));
        assertEquals(0f, window.getAttributes().preferredRefreshRate, 0f);
        assertEquals(0f, app.webView().getRequestedFrameRate(), 0f);

        // 'fast' is not an integer, so the call is rejected before anything is written and the
        // stored -1 stays.
        assertEquals("limit is required", app.rejected("FrameRate", "setLimit", "{limit: 'fast'}"));
        assertEquals(-1, FrameRatePlugin.readLimit(app.activity));
    }
}
