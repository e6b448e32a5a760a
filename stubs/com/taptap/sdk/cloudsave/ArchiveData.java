// Stand-in for the TapTap SDK's ArchiveData: a stored archive, its ids, metadata, times and sizes.
package com.taptap.sdk.cloudsave;

public class ArchiveData {
    private final String uuid;
    private final String fileId;
    private final String coverFileId;
    private final ArchiveMetadata metadata;
    private final long createdAt;
    private final long updatedAt;
    final byte[] data;
    private final long coverSize;

    ArchiveData(String uuid, String fileId, String coverFileId, ArchiveMetadata metadata,
                long createdAt, long updatedAt, byte[] data, long coverSize) {
        this.uuid = uuid;
        this.fileId = fileId;
        this.coverFileId = coverFileId;
        this.metadata = metadata;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.data = data;
        this.coverSize = coverSize;
    }

    public String getUuid() {
        return uuid;
    }

    public String getFileId() {
        return fileId;
    }

    public String getCoverFileId() {
        return coverFileId;
    }

    public String getName() {
        return metadata.getName();
    }

    public String getSummary() {
        return metadata.getSummary();
    }

    public String getExtra() {
        return metadata.getExtra();
    }

    public int getPlaytime() {
        return metadata.getPlaytime();
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getSaveSize() {
        return data.length;
    }

    public long getCoverSize() {
        return coverSize;
    }
}
