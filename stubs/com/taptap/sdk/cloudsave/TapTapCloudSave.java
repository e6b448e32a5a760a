// Stand-in for TapTap cloud saves (TapTap's servers are not rebuilt): archives kept in memory.
package com.taptap.sdk.cloudsave;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TapTapCloudSave {
    private static final int ARCHIVE_NOT_FOUND = 400002;
    private static final Map<String, ArchiveData> archives = new LinkedHashMap<>();
    /**
     * Registered callbacks are only stored and never called here, while the real SDK reports
     * cloud-save status through them.
     */
    private static final List<TapCloudSaveCallback> statusCallbacks = new ArrayList<>();

    private TapTapCloudSave() {
    }

    public static synchronized void registerCloudSaveCallback(TapCloudSaveCallback callback) {
        statusCallbacks.add(callback);
    }

    public static synchronized void unregisterCloudSaveCallback(TapCloudSaveCallback callback) {
        statusCallbacks.remove(callback);
    }

    /**
     * The callback runs on the calling thread before this returns, while the real SDK answers only
     * after its network request ends, as do the other requests here.
     */
    public static void createArchive(ArchiveMetadata metadata, String archiveFilePath, String coverFilePath,
                                     TapCloudSaveRequestCallback callback) {
        callback.onArchiveCreated(store(UUID.randomUUID().toString(), metadata, archiveFilePath, coverFilePath, null));
    }

    public static void updateArchive(String uuid, ArchiveMetadata metadata, String archiveFilePath, String coverFilePath,
                                     TapCloudSaveRequestCallback callback) {
        ArchiveData old = find(uuid);
        if (old == null) {
            callback.onRequestError(ARCHIVE_NOT_FOUND, "archive " + uuid + " not found");
            return;
        }
        callback.onArchiveUpdated(store(uuid, metadata, archiveFilePath, coverFilePath, old));
    }

    public static void getArchiveList(TapCloudSaveRequestCallback callback) {
        List<ArchiveData> list;
        synchronized (TapTapCloudSave.class) {
            list = new ArrayList<>(archives.values());
        }
        callback.onArchiveListResult(list);
    }

    public static void getArchiveData(String uuid, String fileId, TapCloudSaveRequestCallback callback) {
        ArchiveData archive = find(uuid);
        if (archive == null || !archive.getFileId().equals(fileId)) {
            callback.onRequestError(ARCHIVE_NOT_FOUND, "archive " + uuid + " has no file " + fileId);
            return;
        }
        callback.onArchiveDataResult(archive.data);
    }

    public static void deleteArchive(String uuid, TapCloudSaveRequestCallback callback) {
        ArchiveData removed;
        synchronized (TapTapCloudSave.class) {
            removed = archives.remove(uuid);
        }
        if (removed == null) {
            callback.onRequestError(ARCHIVE_NOT_FOUND, "archive " + uuid + " not found");
            return;
        }
        callback.onArchiveDeleted(removed);
    }

    private static synchronized ArchiveData find(String uuid) {
        return archives.get(uuid);
    }

    /** Reads the files now, as the caller deletes them after the answer; each upload gets a new file id. */
    private static ArchiveData store(String uuid, ArchiveMetadata metadata, String archiveFilePath,
                                     String coverFilePath, ArchiveData old) {
        try {
            byte[] data = Files.readAllBytes(Paths.get(archiveFilePath));
            long coverSize = coverFilePath == null ? 0 : Files.size(Paths.get(coverFilePath));
            long now = System.currentTimeMillis();
            ArchiveData archive = new ArchiveData(uuid, UUID.randomUUID().toString(),
                coverFilePath == null ? null : UUID.randomUUID().toString(), metadata,
                old == null ? now : old.getCreatedAt(), now, data, coverSize);
            synchronized (TapTapCloudSave.class) {
                archives.put(uuid, archive);
            }
            return archive;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
