package com.garritia.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would here (the README's start command): MyApplication, then
 * MainActivity from the manifest's launcher intent, and prints what the bridge registered and loaded.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        GameApp app = GameApp.launch();
        System.out.println("Started " + app.activity.getComponentName().flattenToShortString()
            + " in " + RuntimeEnvironment.getApplication().getClass().getSimpleName());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("Capacitor") || item.tag.equals("MainActivity")) {
                System.out.println(item.tag + ": " + item.msg);
            }
        }
        app.close();
    }
}
