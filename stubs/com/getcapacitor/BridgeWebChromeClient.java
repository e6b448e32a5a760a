// Stand-in for Capacitor's BridgeWebChromeClient: the WebChromeClient the bridge installs.
package com.getcapacitor;

import android.webkit.WebChromeClient;

public class BridgeWebChromeClient extends WebChromeClient {
    public BridgeWebChromeClient(Bridge bridge) {
    }
}
