/*
 * Queues every file an offline item needs with the system DownloadManager and records the returned
 * download ids in OfflineStore under one identifier, so repeated runs skip what is already queued.
 * run reads the stored ids first and enqueues only the groups whose ids are still missing: the
 * main file, the poster, the header URLs and the mirror URLs, each persisted right after its
 * enqueue. needsWork applies the same missing-id tests without enqueuing anything. Store, parse
 * and URL failures are wrapped into UpdateException with type 1040 or 1001.
 */
package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

import app.util.LogUtil;

/**
 * Enqueues the main file, the poster, the header URLs and the mirror URLs into DownloadManager
 * and stores the resulting download ids. Parts that already have ids are not enqueued again.
 */
public class DownloadStep {

    /**
     * Used only to obtain the DownloadManager system service.
     */
    private final Context context;
    private final OfflineStore store;
    private final String identifier;
    private final UpdateSpec config;

    public DownloadStep(Context context, OfflineStore store, String identifier, UpdateSpec config) {
        this.context = context;
        this.store = store;
        this.identifier = identifier;
        this.config = config;
    }

    // Enqueue all urls and with saving their dm ids
    public void run() throws UpdateException {
        // Ids are read once up front; a negative single id or an empty id array means that group
        // has not been recorded yet.
        DownloadIds ids = loadIdentifiers();
        try {
            // The manifest name is saved before the enqueue and the id right after it, so if the
            // id is never saved the main id stays negative and the next run queues the main file
            // again.
            if (ids.manifestId < 0) {
                store.setManifestName(config.manifestName, identifier);
                long newId = enqueueMain();
                store.setManifestId(newId, identifier);
            }
            // The poster is queued only when a mirrorUrl is configured; its single id is stored as
            // a one-element array.
            if (config.mirrorUrl != null && ids.mirrorId < 0) {
                long newId = enqueuePoster();
                store.setPosterIds(new long[]{newId}, identifier);
            }
            // An empty stored array means the whole group is queued in one go; the stored ids keep
            // the index order of config.headers.
            if (ids.headerIds.length == 0) {
                long[] newIds = enqueueAll(config.headers);
                store.setHeaderIds(newIds, identifier);
            }
            if (ids.mirrorIds.length == 0) {
                long[] newIds = enqueueAll(config.mirrors);
                store.setMirrorIds(newIds, identifier);
            }
        } catch (JSONException | SQLiteException e) {
            throw new UpdateException(1040, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            throw new UpdateException(1001, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    // Verify if this step still has work.
    public boolean needsWork() throws UpdateException {
        // Uses the same conditions as run; keep both in step when changing either.
        DownloadIds ids = loadIdentifiers();
        return ids.manifestId < 0
            || (config.mirrorUrl != null && ids.mirrorId < 0)
            || ids.headerIds.length == 0
            || ids.mirrorIds.length == 0;
    }

    /**
     * Reads the serialised id record for identifier and parses it; an empty record is treated like
     * a store failure, so both surface as type 1040.
     */
    private DownloadIds loadIdentifiers() throws UpdateException {
        String serialized;
        try {
            serialized = store.getIdentifiers(identifier);
            if (LogUtil.isEmpty(serialized)) {
                throw new IllegalStateException("empty identifiers");
            }
        } catch (SQLiteException | IllegalStateException e) {
            throw new UpdateException(1040, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        try {
            return new ManifestParser(serialized).parse();
        } catch (JSONException e) {
            throw new UpdateException(1040, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    private long enqueueMain() {
        // The main file is written under the temporary name in config.folder, not under the
        // manifest name.
        String filePath = new File(config.folder, config.tempName).toString();
        return enqueue(filePath, config.url);
    }

    /**
     * Returns ids in the index order of urls; each file is named after the last path segment of
     * its URL, for example a URL ending in seg/init.mp4 is saved as init.mp4 in config.folder.
     */
    private long[] enqueueAll(ArrayList<String> urls) {
        long[] ids = new long[urls.size()];
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            Uri uri = Uri.parse(url);
            String filename = uri.getLastPathSegment();
            // A URL ending in a slash or without a path has no usable segment and aborts the whole
            // group; ids already enqueued in this loop are not stored.
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("invalid uri");
            }
            String outFile = new File(config.folder, filename).toString();
            ids[i] = enqueue(outFile, url);
        }
        return ids;
    }

    /**
     * Same naming rule as enqueueAll, applied to the single mirrorUrl.
     */
    private long enqueuePoster() {
        String url = config.mirrorUrl;
        Uri uri = Uri.parse(url);
        String filename = uri.getLastPathSegment();
        if (filename == null || filename.isEmpty()) {
            throw new IllegalArgumentException("invalid posuri");
        }
        String outFile = new File(config.folder, filename).toString();
        return enqueue(outFile, url);
    }

    private long enqueue(String outFile, String url) {
        DownloadManager downloader = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        // Each request targets a file URI in config.folder and hides the system notification; the
        // returned long is the id DownloadManager assigns.
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationUri(Uri.fromFile(new File(outFile)));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        return downloader.enqueue(request);
    }
}
