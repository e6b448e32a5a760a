// Stand-in for the TapTap SDK's entry point (TapTap's servers are not rebuilt): keeps the options.
package com.taptap.sdk.core;

import android.content.Context;
import android.util.Log;

import com.taptap.sdk.compliance.option.TapTapComplianceOptions;

public final class TapTapSdk {
    private static TapTapSdkOptions options;

    private TapTapSdk() {
    }

    public static synchronized void init(Context context, TapTapSdkOptions sdkOptions, TapTapComplianceOptions complianceOptions) {
        options = sdkOptions;
        Log.i("TapTapSdk", "init: " + sdkOptions + ", " + complianceOptions);
    }

    /** Whether init has run; the other stand-ins refuse sign-in before it. */
    public static synchronized boolean isInitialized() {
        return options != null;
    }
}
