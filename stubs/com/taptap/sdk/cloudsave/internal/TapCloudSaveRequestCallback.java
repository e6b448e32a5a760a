// Stand-in for the TapTap SDK's cloud-save request callback: one method per kind of answer.
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

public interface TapCloudSaveRequestCallback {
    void onArchiveCreated(ArchiveData archive);

    void onArchiveUpdated(ArchiveData archive);

    void onArchiveDeleted(ArchiveData archive);

    void onArchiveDataResult(byte[] data);

    void onArchiveCoverResult(byte[] data);

    void onArchiveListResult(List<ArchiveData> archives);

    void onRequestError(int code, String message);
}
