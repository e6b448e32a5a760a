// Stand-in for the TapTap SDK's ArchiveMetadata: an archive's name, summary, extra and playtime.
package com.taptap.sdk.cloudsave;

public class ArchiveMetadata {
    private final String name;
    private final String summary;
    private final String extra;
    private final int playtime;

    private ArchiveMetadata(String name, String summary, String extra, int playtime) {
        this.name = name;
        this.summary = summary;
        this.extra = extra;
        this.playtime = playtime;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getExtra() {
        return extra;
    }

    public int getPlaytime() {
        return playtime;
    }

    public static class Builder {
        private String name;
        private String summary;
        private String extra;
        private int playtime;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setSummary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }

        public Builder setPlaytime(int playtime) {
            this.playtime = playtime;
            return this;
        }

        public ArchiveMetadata build() {
            return new ArchiveMetadata(name, summary, extra, playtime);
        }
    }
}
