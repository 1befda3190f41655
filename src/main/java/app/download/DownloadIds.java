/*
 * Holds the DownloadManager ids of one offline entry as ManifestParser builds them from
 * OfflineStore's ids JSON; the fields are final but the arrays are kept as passed, not copied.
 */
package app.download;

/**
 * DownloadManager ids of one entry: the main file, the poster (mirrorUrl) and the header and
 * mirror groups. -1 or an empty array means not enqueued yet.
 */
public final class DownloadIds {
    public final long manifestId;
    public final long mirrorId;
    public final long[] headerIds;
    public final long[] mirrorIds;

    public DownloadIds(long manifestId, long mirrorId, long[] headerIds, long[] mirrorIds) {
        this.manifestId = manifestId;
        this.mirrorId = mirrorId;
        this.headerIds = headerIds;
        this.mirrorIds = mirrorIds;
    }
}
