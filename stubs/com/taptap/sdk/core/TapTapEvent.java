// Stand-in for TapDB's event API (TapTap's servers are not rebuilt): keeps the current user id.
package com.taptap.sdk.core;

import org.json.JSONObject;

public final class TapTapEvent {
    private static String userId;

    private TapTapEvent() {
    }

    public static synchronized void setUserId(String id, JSONObject properties) {
        userId = id;
    }

    public static synchronized void clearUser() {
        userId = null;
    }
}
