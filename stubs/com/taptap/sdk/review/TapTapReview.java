// Stand-in for TapTap's review page (TapTap's screens are not rebuilt): the page is only noted.
package com.taptap.sdk.review;

import android.util.Log;

public final class TapTapReview {
    private TapTapReview() {
    }

    public static void openReview() {
        Log.i("TapTapReview", "review page opened (" + BuildConfig.VERSION_NAME + ")");
    }
}
