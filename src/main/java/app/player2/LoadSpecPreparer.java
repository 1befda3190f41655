/*
 * Resolves a media item into a source spec and stream format for the player, and reports the
 * outcome through PrepareListener tagged with the caller's token. start derives a play key and may
 * open an offline handle. On newer Android versions it then reports DRM info on a worker thread
 * before hopping back to the main thread to request meta. In uriMode, meta and ks are read from
 * the OfflineStore on a background thread; otherwise meta is fetched over HTTP and, when the item
 * has a server token, a server request follows before prepareSpec runs. Callbacks check released,
 * so after cancel they stop, and every failure path ends in dispatchError, which reports to
 * analytics and then calls onError.
 */
package app.player2;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.OfflineStore;
import app.player.MediaItem;
import app.player.PlaybackState;
import app.server.ServerRequest;
import app.server.ServerResponse;
import app.util.LogUtil;
import app.offline.OfflineHandle;
import app.offline.OfflineHelper;
import app.model.PlaybackError;
import app.model.TrackInfo;
import app.meta.ErrorMessages;
import app.meta.MetaFetcher;
import app.meta.MetaParser;

/**
 * Turns a MediaItem into a PlayerEngine.SourceInfo and picks a StreamFormat for it. Meta comes
 * either from the OfflineStore (uriMode) or from a remote fetch. Results go to the listener tagged
 * with the token given to start.
 */
public final class LoadSpecPreparer implements MetaFetcher.Listener, ServerRequest.Listener {
    /**
     * Receives either the finished spec or an error, each tagged with the token passed to start,
     * so a caller juggling several items can drop results for one it no longer plays.
     */
    interface PrepareListener {

        void onSpecReady(Object token, PlayerEngine.SourceInfo spec,
                         StreamFormat streamFormat, OfflineHandle offlineHandle);

        void onError(Object token, PlaybackError error);
    }

    private final MetaFetcher metaFetcher;
    private final MediaItem request;
    private final PlaybackState resumeState;
    private final OfflineStore store;
    private final PrepareListener callback;
    private final Context context;
    /**
     * Meta body from a successful remote fetch, kept until the server request answers so
     * onServerResponse and onServerError can build from it.
     */
    private String pendingId;

    /**
     * Opaque tag set by start and echoed back in every listener call.
     */
    private Object token;

    /**
     * Set by cancel; the fetch, store and server callbacks check it before doing any more work,
     * and start refuses to run once it is true.
     */
    private boolean released = false;

    /**
     * Offline handle opened by start for items that are not autoPlay; it stays null otherwise or
     * when opening fails, and is handed to analytics calls and to onSpecReady.
     */
    private OfflineHandle offlineHandle;

    /**
     * Full meta URL of the remote fetch, kept so HTTP failure details can carry it; it stays null
     * in uriMode.
     */
    private String metaUrl;

    public LoadSpecPreparer(Context context, MediaItem request, PlaybackState resumeState,
                            OfflineStore store, PrepareListener callback) {
        this.context = context;
        this.request = request;
        this.resumeState = resumeState;
        this.store = store;
        this.callback = callback;

        this.metaFetcher = new MetaFetcher();
    }

    /**
     * Runs on the worker thread from fetchOnBackground and reads meta and ks from the store under
     * the license key. The result is posted to the main looper: non-null meta goes to onMetaReady.
     * Otherwise onMetaFailed gets the caught exception, or null when the store simply returned no
     * meta, which later maps to code 4102.
     */
    private void fetchMeta(String playInfo) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        String meta = null;
        String ks = null;
        Exception metaError = null;
        try {
            meta = store.getMeta(playInfo);
            LogUtil.debug("LoadSpecPreparer", "got : " + meta);
            // If getKs throws after meta was read, meta is still delivered with a null ks, because
            // the branch below only tests meta.
            ks = store.getKs(playInfo);
        } catch (Exception e) {
            LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
            metaError = e;
        }

        if (meta != null) {
            final String fMeta = meta;
            final String fKs = ks;
            uiHandler.post(() -> onMetaReady(fMeta, fKs));
        } else {
            final Exception fMetaError = metaError;
            uiHandler.post(() -> onMetaFailed(fMetaError));
        }
    }

    /**
     * Runs on the cdm worker thread: it sends DRM info to analytics, then posts the meta request
     * back to the main thread.
     */
    private void prepareOfflineThenFetch(String playInfo) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        try {
            AnalyticsEvents.reportJson(offlineHandle, LogUtil.getDrmInfo());
        } catch (Exception e) {
            LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
        } finally {
            // Posted in finally so a failing analytics call cannot stop loading.
            uiHandler.post(() -> startFetchIfActive(playInfo));
        }
    }

    /**
     * Skips the request if cancel ran while the worker thread was busy.
     */
    private void startFetchIfActive(String playInfo) {
        if (!released) {
            requestMeta(playInfo);
        }
    }

    /**
     * Starts a one-shot thread for the store reads. quitSafely right after posting still lets the
     * already queued fetchMeta run before the looper ends, after which the thread exits.
     */
    private void fetchOnBackground(String playInfo) {
        HandlerThread fetchThread = new HandlerThread("LoadSpecPreparer");
        fetchThread.start();
        Handler fetchHandler = new Handler(fetchThread.getLooper());
        fetchHandler.post(() -> fetchMeta(playInfo));
        fetchThread.quitSafely();
    }

    /**
     * Builds the key JSON for offline DASH playback from the stored manifest and key id. A missing
     * value throws IllegalStateException, which prepareSpec turns into error 6102 along with JSON
     * and SQLite failures.
     */
    private static String buildOfflineKeyJson(OfflineStore store, String playInfo)
            throws JSONException {
        String keyId = store.getKeyId(playInfo);
        String manifestData = store.getManifest(playInfo);
        if (keyId == null || manifestData == null) {
            throw new IllegalStateException("Invalid entry");
        }
        JSONObject result = new JSONObject();
        result.put("ext_manf", manifestData);
        result.put("ext_kt", "ksid");
        result.put("ext_k", keyId);
        return result.toString();
    }

    /**
     * In uriMode the license server string is itself the store key; otherwise the key id is
     * encoded into play info. start turns encoding errors and IllegalArgumentException into code
     * 4101.
     */
    private static String resolvePlaybackKey(MediaItem request)
            throws UnsupportedEncodingException, JSONException {
        return request.uriMode ? request.licenseServer : LogUtil.encodePlaybackInfo(request.keyId);
    }

    /**
     * Walks the meta's formats in the order LogUtil.orderFormats gives for the request headers and
     * returns the first usable one. "hlse" is always usable. "dash" is usable unless the meta
     * carries DASH DRM data and the device lacks DRM support, in which case the walk goes on. For
     * example, with order [dash, hlse], DRM data present and no DRM support, the result is HLSE.
     * Other names are skipped, and null means nothing fit.
     */
    private static StreamFormat chooseStreamFormat(String meta, String[] headers)
            throws JSONException {
        MetaParser parser = new MetaParser(meta);
        String[] orderedFormats = LogUtil.orderFormats(parser.getFormats(), headers);
        LogUtil.debug("LoadSpecPreparer", Arrays.toString(orderedFormats));
        for (String format : orderedFormats) {
            if ("dash".equals(format)) {
                boolean hasDash = false;
                try {
                    // A JSONException here counts as no DRM data, so DASH is then picked without
                    // the DRM support check.
                    hasDash = parser.getDashDrm() != null;
                } catch (JSONException ignored) {
                }
                if (!hasDash || LogUtil.isDrmSupported()) {
                    return StreamFormat.DASH;
                }
            } else if ("hlse".equals(format)) {
                return StreamFormat.HLSE;
            }
        }
        return null;
    }

    /**
     * Maps the HTTP outcome to an error code: status 404 gives 5122 and 503 gives 5123. A status
     * outside 400–599 with an IOException cause gives 5124, and anything else gives 5120. The
     * details carry the cause's class name or a fixed label, the status, the meta URL and the
     * response body.
     */
    private void reportHttpFailure(int statusCode, String responseBody, Throwable cause) {
        final int errorCode;
        if (statusCode >= 400 && statusCode < 500) {
            errorCode = 5122;
        } else if (statusCode >= 500 && statusCode < 600) {
            errorCode = 5123;
        } else if (cause instanceof IOException) {
            errorCode = 5124;
        } else {
            errorCode = 5120;
        }
        final LoadErrorInfo details = new LoadErrorInfo(
                cause != null ? cause.getClass().getSimpleName() : "MetaFetchFailure",
                statusCode, metaUrl, responseBody);
        dispatchError(new ErrorInfo(errorCode, ErrorMessages.get(errorCode), details), null);
    }

    /**
     * Handles a failed offline meta read: a null cause means the store returned no meta (4102), a
     * JSONException gives 3100 and any other exception gives 5120. The status is -1 since no HTTP
     * call was made.
     */
    private void reportMetaFailure(Exception cause) {
        final int errorCode;
        if (cause == null) {
            errorCode = 4102;
        } else if (cause instanceof JSONException) {
            errorCode = 3100;
        } else {
            errorCode = 5120;
        }
        final LoadErrorInfo details = new LoadErrorInfo(
                cause != null ? cause.getClass().getSimpleName() : "NoOfflineMeta",
                -1, null, cause != null ? cause.getMessage() : null);
        dispatchError(new ErrorInfo(errorCode, ErrorMessages.get(errorCode), details), null);
    }

    /**
     * Uses the exception text as the message, falling back to the stock text for 3100 when that
     * text is null or empty.
     */
    private void reportParseFailure(Exception cause, String meta) {
        String message = cause.getMessage();
        if (message == null || message.length() == 0) {
            message = ErrorMessages.get(3100);
        }
        final LoadErrorInfo details = new LoadErrorInfo(cause.getClass().getSimpleName(), -1, null, message);
        dispatchError(new ErrorInfo(3100, message, details), meta);
    }

    /**
     * Failure to build offline DASH keys; the code is fixed at 6102 and the exception message goes
     * into the details.
     */
    private void reportDashError(Exception cause, String meta) {
        final LoadErrorInfo details = new LoadErrorInfo(cause.getClass().getSimpleName(), -1, null, cause.getMessage());
        dispatchError(new ErrorInfo(6102, ErrorMessages.get(6102), details), meta);
    }

    /**
     * Second stage after a successful remote fetch. Without a server token the spec is built right
     * away; otherwise a ServerRequest is sent, and the server callbacks resume the work with the
     * meta kept in pendingId.
     */
    private void loadServerMeta(String meta) {
        if (LogUtil.isEmpty(request.serverToken)) {
            prepareSpec(meta, null, null);
        } else {
            new ServerRequest(context, request.serverToken, request.uri).send(this);
        }
    }

    /**
     * Reached when no format in the meta fits this device; reports 1220.
     */
    private void reportUnsupported(String meta) {
        LogUtil.warn("LoadSpecPreparer", "not supported");
        final LoadErrorInfo details = new LoadErrorInfo("UnsupportedTech", -1, null, null);
        dispatchError(new ErrorInfo(1220, ErrorMessages.get(1220), details), meta);
    }

    /**
     * uriMode reads meta from the store on a background thread keyed by the license server, which
     * start also used as playInfo; this needs API 18 or newer. Other items fetch from the base URL
     * in the app.metaUrl system property with playInfo appended, and results come back through
     * onFetchSuccess or onFetchFailure.
     */
    private void requestMeta(String playInfo) {
        if (request.uriMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                fetchOnBackground(request.licenseServer);
            } else {
                // On these older versions start calls this method directly, so the exception
                // reaches start's caller.
                throw new RuntimeException("Api level " + Build.VERSION.SDK_INT + " not supported");
            }
            return;
        }
        String base = System.getProperty("app.metaUrl", "https://dev.media-platform.example/api/meta/");
        metaUrl = base + playInfo;
        metaFetcher.fetch(metaUrl, request, this);
    }

    /**
     * Main-thread landing point for a successful store read; drops the result if cancelled
     * meanwhile.
     */
    private void onMetaReady(String meta, String ks) {
        if (!released) {
            prepareSpec(meta, ks, null);
        }
    }

    /**
     * Main-thread landing point for a failed store read; skipped after cancel.
     */
    private void onMetaFailed(Exception reason) {
        if (!released) {
            reportMetaFailure(reason);
        }
    }

    /**
     * Final stage shared by the offline, no-token and server paths. It reports meta to analytics
     * and only logs failures there, then chooses the format (always DASH in uriMode) and reports
     * that choice. It takes start position and track picks from the resume state, builds offline
     * keys for uriMode DASH, then hands the SourceInfo to the listener. Each failure returns right
     * after dispatchError, so a single call ends in either onSpecReady or onError.
     */
    private void prepareSpec(String meta, String ks, ServerResponse serverResponse) {
        try {
            storeOfflineMeta(offlineHandle, meta, request);
        } catch (Exception e) {
            LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
        }

        StreamFormat chosen;
        if (request.uriMode) {
            chosen = StreamFormat.DASH;
        } else {
            try {
                chosen = chooseStreamFormat(meta, request.headers);
            } catch (JSONException e) {
                LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
                reportParseFailure(e, meta);
                return;
            }
        }
        if (chosen == null) {
            reportUnsupported(meta);
            return;
        }

        try {
            AnalyticsEvents.reportMessage(offlineHandle, chosen.getName());
        } catch (Exception e) {
            LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
        }

        int startMs = 0;
        String preferredTrack = null;
        TrackInfo[] selTracks = null;
        // Without a resume state playback starts at 0 with no preferred label or track selection.
        if (resumeState != null) {
            startMs = (int) resumeState.positionMs;
            preferredTrack = resumeState.label;
            selTracks = resumeState.tracks;
        }
        String keysJson = null;
        // Only offline DASH needs keys from the store; remote items pass a null keysJson.
        if (StreamFormat.DASH == chosen && request.uriMode) {
            try {
                keysJson = buildOfflineKeyJson(store, request.licenseServer);
            } catch (JSONException | SQLiteException | IllegalStateException e) {
                LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
                reportDashError(e, meta);
                return;
            }
        }
        PlayerEngine.SourceInfo spec = new PlayerEngine.SourceInfo(request, meta, serverResponse,
                startMs, preferredTrack, selTracks, null, ks, keysJson);
        callback.onSpecReady(token, spec, chosen, offlineHandle);
    }

    /**
     * Does nothing without an offline handle. Otherwise it reports the raw meta plus a session
     * event with the encoded key, title, whole seconds of duration and format list. For example,
     * 90500 ms becomes 90, and a zero or negative duration is sent as 0. Formats that fail to
     * parse are sent as an empty array.
     */
    private static void storeOfflineMeta(OfflineHandle offlineHandle, String meta, MediaItem request)
            throws UnsupportedEncodingException, JSONException {
        if (offlineHandle != null) {
            AnalyticsEvents.reportMeta(offlineHandle, meta);
            String encodedKeyId = "";
            if (request.uriMode) {
                encodedKeyId = request.licenseServer;
            } else {
                encodedKeyId = LogUtil.encodePlaybackInfo(request.keyId);
            }

            MetaParser parser = new MetaParser(meta);
            String[] formats = new String[0];
            try {
                formats = parser.getFormats();
            } catch (JSONException e) {
                // formats stay empty
            }
            long durationMs = parser.getDurationMs();
            int durationSecs = 0;
            if (durationMs > 0) {
                durationSecs = (int) (durationMs / 1000);
            }
            AnalyticsEvents.reportSessionEvent(offlineHandle, encodedKeyId, parser.getTitle(), durationSecs, formats);
        }
    }

    /**
     * Common end of all error paths. Analytics failures are caught so the listener still gets
     * onError, which carries the status code from the details (-1 for non-HTTP failures).
     */
    private void dispatchError(ErrorInfo errorInfo, String meta) {
        try {
            AnalyticsEvents.reportError(offlineHandle, "LoadSpecPreparer",
                    LogUtil.deviceInfo(context), errorInfo);
        } catch (Exception e) {
            LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
        }
        PlaybackError error = new PlaybackError(errorInfo.code,
                errorInfo.message, errorInfo.errorDetails.statusCode);
        callback.onError(token, error);
    }

    @Override
    public void onFetchSuccess(Object requestInfo, int statusCode, String response) {
        LogUtil.debug("LoadSpecPreparer", "received");
        // Saved for onServerResponse and onServerError, which build from this body after the
        // server round trip.
        pendingId = response;
        if (!released) {
            loadServerMeta(response);
        }
    }

    @Override
    public void onFetchFailure(Object requestInfo, int statusCode, String response,
                      Throwable error) {
        LogUtil.warn("LoadSpecPreparer", "not received " + (error != null ? error.toString() : ""));
        if (!released) {
            reportHttpFailure(statusCode, response, error);
        }
    }

    @Override
    public void onServerResponse(ServerResponse response) {
        LogUtil.debug("LoadSpecPreparer", "SNResponse: " + response.getBody().length());
        if (!released) {
            prepareSpec(pendingId, null, response);
        }
    }

    @Override
    public void onServerError(ErrorInfo error) {
        LogUtil.warn("LoadSpecPreparer", "SN failure " + error.errorDetails.toString());
        if (!released) {
            dispatchError(error, pendingId);
        }
    }

    /**
     * Stops further delivery: the in-flight remote fetch is cancelled, and later callbacks,
     * including store reads and server replies already under way, see released and return. start
     * throws once this has run.
     */
    public void cancel() {
        released = true;
        metaFetcher.cancel();
    }

    /**
     * Throws if already cancelled. The token is stored first so even the early error path can tag
     * its onError, and play key failures end with 4101 before any I/O. A failure to create the
     * offline handle is only logged, and loading continues without it. On API 18+ the DRM-info
     * report runs on a worker thread before the meta request; older versions request meta at once
     * on the calling thread.
     */
    public void start(Context context, Object token) {
        if (released) {
            throw new IllegalStateException();
        }
        this.token = token;
        String playInfo;
        try {
            playInfo = resolvePlaybackKey(request);
        } catch (UnsupportedEncodingException | JSONException | IllegalArgumentException e) {
            LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
            final LoadErrorInfo details = new LoadErrorInfo("InvalidPI", -1, null, e.getMessage());
            dispatchError(new ErrorInfo(4101, ErrorMessages.get(4101), details), null);
            return;
        }

        if (!request.autoPlay) {
            try {
                offlineHandle = OfflineHelper.createHandle(context, playInfo,
                        request.keyId,
                        request.uri,
                        request.name,
                        !request.uriMode,
                        OfflineHelper.defaultOptions(context));

            } catch (OfflineHandle.OfflineException e) {
                LogUtil.warn("LoadSpecPreparer", Log.getStackTraceString(e));
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            HandlerThread cdmThread = new HandlerThread("LoadSpecPreparer-cdm");
            cdmThread.start();
            Handler cdmHandler = new Handler(cdmThread.getLooper());

            cdmHandler.post(() -> prepareOfflineThenFetch(playInfo));
            cdmThread.quitSafely();
        } else {
            requestMeta(playInfo);
        }
    }
}
