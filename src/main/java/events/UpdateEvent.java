/*
 * Immutable report of a download's state at one moment. The constructor is private, so instances
 * come only from three factories: progress and completed reports carry error code 0 and no error
 * JSON, while error reports carry both.
 */
package events;

import app.model.DownloadStore;

/**
 * One progress, completion or error report of a download, as UpdateProgress posts it.
 */
public final class UpdateEvent {
    public final DownloadStore store;
    public final String folder;
    public final int errorCode;
    public final String errorJson;
    public final long timeMs;
    /**
     * Sizes are longs, so totals beyond 2 GB fit.
     */
    public final long totalBytes;
    public final long downloadedBytes;
    public final int percent;
    public final String manifestUrl;

    private UpdateEvent(DownloadStore store, String folder, int errorCode, String errorJson,
                        long timeMs, long totalBytes, long downloadedBytes, int percent,
                        String manifestUrl) {
        this.store = store;
        this.folder = folder;
        this.errorCode = errorCode;
        this.errorJson = errorJson;
        this.timeMs = timeMs;
        this.totalBytes = totalBytes;
        this.downloadedBytes = downloadedBytes;
        this.percent = percent;
        this.manifestUrl = manifestUrl;
    }

    public static UpdateEvent progress(DownloadStore store, String folder, long timeMs,
                                       long totalBytes, long downloadedBytes, int percent,
                                       String manifestUrl) {
        return new UpdateEvent(store, folder, 0, null, timeMs, totalBytes, downloadedBytes,
                percent, manifestUrl);
    }

    public static UpdateEvent completed(DownloadStore store, String folder, long timeMs,
                                        long totalBytes, long downloadedBytes, int percent,
                                        String manifestUrl) {
        // Delegates to progress, so its fields equal those of a progress event built with the same
        // arguments.
        return progress(store, folder, timeMs, totalBytes, downloadedBytes, percent, manifestUrl);
    }

    public static UpdateEvent error(DownloadStore store, String folder, int errorCode,
                                    String errorJson, long timeMs, long totalBytes,
                                    long downloadedBytes, int percent, String manifestUrl) {
        // The only factory that sets errorCode and errorJson; it takes the code as given, without
        // checking that it is nonzero.
        return new UpdateEvent(store, folder, errorCode, errorJson, timeMs, totalBytes,
                downloadedBytes, percent, manifestUrl);
    }
}
