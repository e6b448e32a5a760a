// Stand-in for the TapTap SDK's TapTapCallback: the answer of an SDK request.
package com.taptap.sdk.kit.internal.callback;

import com.taptap.sdk.kit.internal.exception.TapTapException;

public interface TapTapCallback<T> {
    void onSuccess(T result);

    void onFail(TapTapException error);

    void onCancel();
}
