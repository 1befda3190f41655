/*
 * Polls DownloadManager for every download belonging to one update, saves and reports the byte
 * count and percentage, then uses the per-download statuses to report a failure, finish the
 * update, or leave it running. checkProgress first reads the reserved total size and the stored
 * identifiers from the OfflineStore. It then queries one cursor for all ids and uses that same
 * cursor for the byte sum and the status scan before closing it. On success it runs MpdFilter over
 * the temp file, marks the key completed and posts a completed event. Listener callbacks are
 * queued on the main looper rather than called inline, and store failures surface as
 * UpdateException code 1040.
 */
package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;
import events.UpdateEvent;

public class UpdateProgress {

    private final static String TAG = "UpdateProgress";
    private final Context context;
    private final UpdateSpec spec;
    private final Listener listener;
    private final OfflineStore store;

    public UpdateProgress(Context context, OfflineStore store, UpdateSpec spec, Listener listener) {
        this.context = context;
        this.store = store;
        this.spec = spec;
        this.listener = listener;
    }

    /**
     * Work runs in a fixed order: a failure to read the size or ids throws code 1040 before
     * DownloadManager is queried, and both a runtime failure and a null result from the query
     * become code 1006.
     */
    public void checkProgress() throws UpdateException {
        long total = readTotalSize();
        DownloadIds ids = readIds();
        long[] dmIds = buildIds(ids);

        Cursor cursor = null;
        try {
            cursor = queryDownloads(context, dmIds);
        } catch (RuntimeException e) {
            throw new UpdateException(
                    1006,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        }

        // DownloadManager.query can return null, and that case gets the same 1006 code as a query
        // that throws.
        if (cursor == null) {
            throw new UpdateException(
                    1006,
                    -1,
                    "DownloadManager cursor null",
                    null);
        }

        long totalBytesSoFar;
        try {
            // The cursor is closed by hand on each throw path here, because it is not held in a
            // try-with-resources block.
            totalBytesSoFar = totalBytes(dmIds, cursor);
        } catch (IllegalStateException e) {
            cursor.close();
            String message = e.getMessage();
            message = "Downloaded size calculation failed. " + e.getClass().getSimpleName() + (message != null ? ": " + message : "");
            throw new UpdateException(
                    1040,
                    -1,
                    message,
                    e);
        }

        // With a reserved total of 2000 and 500 bytes counted, this gives 25.
        int percent = percent(totalBytesSoFar, total);
        try {
            writeProgress(totalBytesSoFar, percent);
        } catch (UpdateException e) {
            cursor.close();
            throw e;
        }
        // When fileName is null, both events carry a null manifest URL.
        String manifestUrl = spec.fileName != null
                ? spec.folder + File.separator + spec.fileName
                : null;

        UpdateEvent progressEvent =
                UpdateEvent.progress(
                        spec.store,
                        spec.folder,
                        System.currentTimeMillis(),
                        total,
                        totalBytesSoFar,
                        percent,
                        manifestUrl);

        // The CHANGED event is posted before the statuses are checked, so the listener also gets
        // one on the call that ends in an error or in completion.
        postChanged(progressEvent);
        // The statuses must be read before the close on the next line; an id with no row in the
        // cursor gets -1.
        int[] statuses = collectStatuses(dmIds, cursor);
        cursor.close();

        // Failure is checked first, so one failed download outweighs any that succeeded. The error
        // is stored and posted, and the method returns normally instead of throwing.
        if (anyFailed(statuses)) {
            LogUtil.error(TAG, "DM error");
            reportError(1006, -1, "DownloadManager: STATUS_FAILED");
            return;
        }

        // Every id must be STATUS_SUCCESSFUL, so a pending, running or missing (-1) download falls
        // through to "Continuing" and must be polled again.
        if (allSucceeded(statuses)) {
            LogUtil.info(TAG, "DM done");

            try {
                // If the manifest cannot be written, the error is reported as 1031 and the key is
                // not marked completed.
                writeManifest();
            } catch (IOException e) {
                LogUtil.error(TAG, Log.getStackTraceString(e));
                reportError(1031, -1, "manifest error");
                return;
            }

            LogUtil.info(TAG, "Done");

            try {
                store.markCompleted(spec.key);
            } catch (SQLiteException e) {
                throw new UpdateException(
                        1040,
                        -1,
                        e.getClass().getSimpleName() + ": " + e.getMessage(),
                        e
                );
            }

            // The completed event reports the reserved total as both the size and the byte count,
            // with 100 percent, whatever sum was counted above.
            UpdateEvent completedEvent =
                    UpdateEvent.completed(
                            spec.store,
                            spec.folder,
                            System.currentTimeMillis(),
                            total,
                            total,
                            100,
                            manifestUrl);

            postCompleted(completedEvent);
            return;
        }

        LogUtil.info(TAG, "Continuing");
    }

    /**
     * An empty identifier string is thrown as IllegalStateException so it takes the same 1040 path
     * as a database error. A JSON parse failure also maps to 1040.
     */
    private DownloadIds readIds() throws UpdateException {
        String json;
        try {
            json = store.getIdentifiers(spec.key);
            if (LogUtil.isEmpty(json)) {
                throw new IllegalStateException("empty identifiers");
            }
        } catch (SQLiteException | IllegalStateException e) {
            throw new UpdateException(
                    1040,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        }

        try {
            return new ManifestParser(json).parse();
        } catch (JSONException e) {
            throw new UpdateException(
                    1040,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        }
    }

    /**
     * Clamps the result to 0..100. For example, 2500 of 2000 bytes gives 100, a total of 0 gives
     * 0, and a negative ratio gives 0.
     */
    private static int percent(long totalBytesSoFar, long total) {
        int percent = 0;

        if (total >= 1)
            percent = (int) (100.0 * totalBytesSoFar / total);

        return percent >= 0 ? Math.min(percent, 100) : 0;
    }

    /**
     * The manifest id comes first, then the mirror id (only when the spec has a mirrorUrl and the
     * id is positive), then the header ids and the mirror ids. Duplicate ids are not removed.
     */
    private long[] buildIds(DownloadIds ids) {
        ArrayList<Long> list = new ArrayList<>();
        list.add(ids.manifestId);

        if (spec.mirrorUrl != null && ids.mirrorId > 0) {
            list.add(ids.mirrorId);
        }

        for (long id : ids.headerIds) list.add(id);
        for (long id : ids.mirrorIds) list.add(id);

        return toLongArray(list);
    }

    /**
     * The reserved size is the denominator for the percentage.
     */
    private long readTotalSize() throws UpdateException {
        try {
            return store.getReservedSize(spec.key);
        } catch (SQLiteException | IllegalStateException e) {
            throw new UpdateException(
                    1040,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        }
    }

    /**
     * An id with no matching row returns -1 and is skipped, so it adds zero bytes.
     */
    private long totalBytes(long[] dmIds, Cursor cursor) {
        long totalBytesSoFar = 0;

        for (long id : dmIds) {
            long bytes = bytesSoFar(id, cursor);
            if (bytes >= 0) totalBytesSoFar += bytes;
        }

        return totalBytesSoFar;
    }

    private Cursor queryDownloads(Context context, long[] dmIds) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(dmIds);
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        return dm.query(query);
    }

    /**
     * Each call rescans the cursor from its first row, so the total work is ids times rows. An
     * empty cursor throws, which checkProgress turns into code 1040.
     */
    private long bytesSoFar(long id, Cursor cursor) {
        if (!cursor.moveToFirst())
            throw new IllegalStateException("DownloadManager cursor empty");

        do {
            try {
                long current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                if (current == id)
                    return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            } catch (IllegalArgumentException e) {
                // A missing column is rewrapped so that the IllegalStateException catch in
                // checkProgress handles it.
                throw new IllegalStateException(e);
            }
        } while (cursor.moveToNext());

        return -1;
    }

    private void writeProgress(long downloadedBytes, int percent) throws UpdateException {
        try {
            store.saveProgress(
                    downloadedBytes,
                    percent,
                    spec.key);
        } catch (SQLiteException | IllegalStateException e) {
            throw new UpdateException(1040,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        }
    }

    private static boolean anyFailed(int[] statuses) {
        for (int status : statuses) {
            if (status == DownloadManager.STATUS_FAILED)
                return true;
        }
        return false;
    }

    private static boolean allSucceeded(int[] statuses) {
        for (int status : statuses) {
            if (status != DownloadManager.STATUS_SUCCESSFUL)
                return false;
        }
        return true;
    }

    private static int[] collectStatuses(long[] dmIds, Cursor cursor) {
        int[] statuses = new int[dmIds.length];

        for (int i = 0; i < dmIds.length; i++) {
            statuses[i] = queryStatus(dmIds[i], cursor);
        }

        return statuses;
    }

    /**
     * Returns -1 for an empty cursor, a missing column or an id with no row. Only the first two
     * cases are logged.
     */
    private static int queryStatus(long id, Cursor cursor) {
        String message;
        if (cursor.moveToFirst()) {
            do {
                try {
                    long current = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    if (current == id) {
                        return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    }
                } catch (IllegalArgumentException e) {
                    message = Log.getStackTraceString(e);
                    LogUtil.error(TAG, message);
                    return -1;
                }
            } while (cursor.moveToNext());
            return -1;
        } else {
            message = "empty";
        }

        LogUtil.error(TAG, message);
        return -1;
    }

    /**
     * Both paths are built from spec.folder, and spec.expectedStatuses is passed through to
     * MpdFilter.
     */
    private void writeManifest() throws IOException {
        String input = spec.folder + File.separator + spec.tempName;
        String output = spec.folder + File.separator + spec.manifestName;

        new MpdFilter(
                input,
                output,
                spec.expectedStatuses)
                .run();
    }

    /**
     * The JSON holds the message and, only when positive, httpStatus; every caller here passes -1.
     * A JSON failure throws 1001 and a store failure throws 1040. In either case no event is
     * posted.
     */
    private void reportError(int errorCode, int httpStatus, String message)
            throws UpdateException {

        String json;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", message);
            if (httpStatus > 0) jsonObject.put("httpStatus", httpStatus);

            json = jsonObject.toString();
        } catch (JSONException e) {
            throw new UpdateException(
                    1001,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        }

        try {
            store.saveError(errorCode, json, spec.key);
        } catch (SQLiteException e) {
            throw new UpdateException(
                    1040,
                    -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(),
                    e);
        }

        // The error event carries -1 as the total and 0 bytes and 0 percent, not the counted
        // progress.
        UpdateEvent errorEvent =
                UpdateEvent.error(
                        spec.store,
                        spec.folder,
                        errorCode,
                        json,
                        System.currentTimeMillis(),
                        -1L,
                        0L,
                        0,
                        null);

        postError(errorEvent);
    }

    /**
     * Always returns true.
     */
    public boolean isActive() {
        return true;
    }

    private static long[] toLongArray(ArrayList<Long> list) {
        long[] result = new long[list.size()];
        for (int i = 0; i < list.size(); i++) result[i] = list.get(i);
        return result;
    }

    /**
     * A new Handler on the main looper is created per post, so the listener runs on the main
     * thread after the current message.
     */
    private void postCompleted(UpdateEvent event) {
        new Handler(Looper.getMainLooper()).post(() ->
                notifyCompleted(event));
    }

    private void notifyCompleted(UpdateEvent event) {
        listener.onEvent(spec.key, Listener.Event.COMPLETED, event);
    }

    private void postError(UpdateEvent event) {
        new Handler(Looper.getMainLooper()).post(() ->
                notifyError(event));
    }

    private void notifyError(UpdateEvent event) {
        listener.onEvent(spec.key, Listener.Event.ERROR, event);
    }

    private void postChanged(UpdateEvent event) {
        new Handler(Looper.getMainLooper()).post(() ->
                notifyChanged(event));
    }

    private void notifyChanged(UpdateEvent event) {
        listener.onEvent(spec.key, Listener.Event.CHANGED, event);
    }

    /**
     * The id passed to onEvent is always spec.key.
     */
    public interface Listener {
        void onEvent(String id, Event event, UpdateEvent data);

        enum Event {CHANGED, COMPLETED, ERROR}
    }
}
