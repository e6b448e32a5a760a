// Stand-in for the TapTap SDK's cloud-save status callback.
package com.taptap.sdk.cloudsave.internal;

public interface TapCloudSaveCallback {
    void onResult(int code);
}
