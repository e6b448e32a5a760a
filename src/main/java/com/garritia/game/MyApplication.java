/*
 * From Android 9, each non-main process gets a WebView data directory suffixed with its process
 * name, set before super.onCreate and before any WebView use.
 */
package com.garritia.game;

import android.app.Application;
import android.os.Build;
import android.webkit.WebView;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            if (processName != null && !getPackageName().equals(processName)) {
                WebView.setDataDirectorySuffix(processName);
            }
        }
        super.onCreate();
    }
}
