/*
 * Chrome client installed by attachBridgeDiagnostics. It copies each non-null console message,
 * with its level, into the activity's startup log, then leaves the return value to the bridge's
 * own handling.
 */
package com.garritia.game;

import android.webkit.ConsoleMessage;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

class StartupWebChromeClient extends BridgeWebChromeClient {
    private final MainActivity activity;

    StartupWebChromeClient(final MainActivity activity, Bridge bridge) {
        super(bridge);
        this.activity = activity;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        if (consoleMessage != null) {
            activity.appendStartupDebug(
                "Console " + consoleMessage.messageLevel() + ": " + activity.safeText(consoleMessage.message(), "(empty)")
            );
        }
        return super.onConsoleMessage(consoleMessage);
    }
}
