/*
 * Prepares DASH playback either from a manifest file on disk with stored offline license keys
 * (uriMode) or from a remote manifest with a license server, and turns playback failures into
 * numbered ErrorInfo values. prepareSource parses the source metadata into the shared fields
 * mpdUrl, licenseUrl, keySetId and sourceId, then posts message 1 with an ErrorInfo on failure or
 * message 2 when loading can start. createMediaSource relies on those fields: it builds the DASH
 * source with a DRM session manager and merges in WebVTT subtitle sources. prepareRenderer reports
 * the remaining license time, and online license responses come back through handleServerResponse.
 * stop clears the per-source fields, so prepareSource has to run again before the next
 * createMediaSource.
 */
package app.player2;

import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.SingleSampleMediaSource;

import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaCodec;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.MediaDrmResetException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.dash.DashMediaSource;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.offline.OfflineHandle;

import app.model.DownloadStore;

import app.meta.ErrorMessages;
import app.meta.MetaParser;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import com.google.android.exoplayer2.ParserException;

import app.util.LogUtil;

public final class DashPlayer extends BasePlayer {
    /**
     * Shared by every instance and installed as the process-wide default by ensureCookieHandler;
     * ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that set them.
     */
    private static final CookieManager cookieManager = new CookieManager();
    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * mpdUrl is a file path in uriMode and a manifest URL otherwise; licenseUrl is the parser's
     * license URL as given in uriMode, but cut before its first "/wv" otherwise.
     */
    private String mpdUrl, licenseUrl;
    /**
     * Key set ID decoded from the "ext_k" entry of offlineKeys; set only in uriMode, and passed to
     * the offline DRM manager and to the license duration query.
     */
    private byte[] keySetId;
    private HttpLicenseFetcher.ResponseCallback responseHandler;

    public DashPlayer(Context context, SurfaceView surfaceView, OfflineHandle offlineHandle) {
        super(context, surfaceView, offlineHandle);
        // Built once per player, so every online DRM session created by createOnlineDrm hands
        // license responses to handleServerResponse.
        responseHandler = response -> handleServerResponse(response);
    }

    private void ensureCookieHandler() {
        // Installs the shared manager only when no default exists, so a cookie handler set
        // elsewhere in the process stays in place; HttpURLConnection-based requests made
        // afterwards then send and store cookies through whichever handler is the default.
        if (CookieHandler.getDefault() == null) CookieHandler.setDefault(cookieManager);
    }

    @Override
    public void prepare() {
        super.prepare();
    }

    @Override
    public void stop() {
        super.stop();
        // Clearing these means the next playback has to go through prepareSource again, because
        // createMediaSource and createDrmSession read them as that call left them.
        mpdUrl = licenseUrl = null;
        keySetId = null;
    }

    @Override
    protected MediaSource createMediaSource(DataSource.Factory dataSourceFactory,
                                    MediaSourceEventListener eventListener, Handler eventHandler, String userAgent) {

        Uri uri;
        // In uriMode mpdUrl came from the offline keys and names a file on disk, so it is wrapped
        // as a file URI; otherwise it is parsed as a network URL.
        if(source.mediaSource.uriMode)
            uri = Uri.fromFile(new File(mpdUrl));
        else {
            uri = Uri.parse(mpdUrl);
        }

        // Needs licenseUrl, and in uriMode keySetId, as set by prepareSource.
        DrmSessionManager drmSessionManager = createDrmSession(userAgent);
        // The DRM manager is attached to the factory before the source is created, so protected
        // content in this manifest opens its sessions through it.
        BaseMediaSource videoSource = new DashMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager).createMediaSource(new com.google.android.exoplayer2.MediaItem.Builder().setUri(uri).setMimeType("application/dash+xml").build());
        videoSource.addEventListener(eventHandler, eventListener);

        /* subtitle tracks */
        if(trackListeners.isEmpty()) return videoSource;
        // trackListeners is cleared on every prepareSource and filled only outside uriMode, so
        // file playback returns the bare video source. Any failure while building subtitle sources
        // is logged and drops all of them, falling back to the video alone.
        try {
            List<MediaSource> trackList = new ArrayList<>();
            for (MetaParser.Track track : trackListeners) {
                Uri sub = Uri.parse(track.url);
                // Each track becomes a WebVTT sample source with its language and no selection
                // flags (0); C.TIME_UNSET leaves its duration unknown.
                com.google.android.exoplayer2.MediaItem.Subtitle webvttIo = new com.google.android.exoplayer2.MediaItem.Subtitle(sub, "text/vtt",
                        track.language, 0);
                trackList.add(new SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(
                        webvttIo, C.TIME_UNSET));
            }

            // The video sits at index 0 and subtitles follow in track order, e.g. two tracks give
            // an array of three, which MergingMediaSource plays as one source.
            MediaSource[] tracks = new MediaSource[trackList.size() + 1];
            tracks[0] = videoSource;
            for (int i = 0; i < trackList.size(); i++) tracks[1 + i] = trackList.get(i);
            return new MergingMediaSource(tracks);
        } catch (Exception e) {
            LogUtil.error("VdoDash", Log.getStackTraceString(e));
        }

        /* end of subtitle tracks */


        return videoSource;
    }

    /* callbacks */

    @Override
    protected void prepareSource(final PlayerEngine.SourceInfo source) {
        MetaParser parser;
        String manifestUrl;

        // A JSONException or NumberFormatException from any step in this block, including a
        // non-numeric duration, is reported as code 3100 through message 1 and ends preparation.
        try {
            // Runs first so sourceTitle, sourceDesc and sourceDuration are set before anything
            // else can fail.
            parseMetadata(source.meta);
            parser = new MetaParser(source.meta);

            /* subtitle tracks */
            try {
                // Cleared even in uriMode so tracks from a previous source never carry over; a
                // malformed track list is only logged rather than failing the source.
                trackListeners.clear();
                if(!source.mediaSource.uriMode)parser.readTracks(trackListeners);
            } catch (JSONException je) {
                LogUtil.error("VdoDash", Log.getStackTraceString(je));
            }
            // In uriMode the manifest location comes from offlineKeys below instead. manifestUrl
            // receives the parser's license URL, which becomes licenseUrl after the mode split.
            if(!source.mediaSource.uriMode) mpdUrl = parser.getManifest("dash");
            /* end of tracks */

            manifestUrl = parser.getLicenseUrl();
        } catch (JSONException | NumberFormatException e) {
            LogUtil.error("VdoDash", Log.getStackTraceString(e));

            Pair<Integer, String> pair = Pair.create(3100, ErrorMessages.get(3100));
            // -1 and null fill the HTTP status and URI slots, since no request was involved.
            LoadErrorInfo errorDetails = new LoadErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
            // what 1: playback error
            Message message = handler.obtainMessage(1, new ErrorInfo(pair.first, pair.second, errorDetails));
            message.sendToTarget();
            return;
        }

        if(source.mediaSource.uriMode) {
            try {
                // In uriMode sourceId is the source's licenseServer value and the license URL is
                // kept untrimmed.
                sourceId = source.mediaSource.licenseServer;
                licenseUrl = manifestUrl;

                // offlineKeys must be JSON holding "ext_manf", used as the manifest file path, and
                // "ext_k", a Base64 key set ID; bad JSON, a missing key, bad Base64 or a
                // NullPointerException all end in code 4101.
                JSONObject metadata = new JSONObject(source.offlineKeys);
                mpdUrl = metadata.getString("ext_manf");
                byte[] licenseContent = Base64.decode(
                        new JSONObject(source.offlineKeys).getString("ext_k"), Base64.DEFAULT);
                keySetId = licenseContent;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                LogUtil.error("VdoDash", Log.getStackTraceString(e));

                Pair<Integer, String> pair = Pair.create(4101, ErrorMessages.get(4101));
                LoadErrorInfo errorDetails = new LoadErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
                Message message = handler.obtainMessage(1, new ErrorInfo(pair.first, pair.second, errorDetails));
                message.sendToTarget();
                return;
            }
        }
        else {
            try {
                // Outside uriMode sourceId comes from LogUtil.decode of the key ID; a decode
                // failure or a license URL without "/wv" ends in code 4101.
                sourceId = LogUtil.decode(source.mediaSource.keyId);
                licenseUrl = trimBaseUrl(manifestUrl);
            } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
                LogUtil.error("VdoDash", Log.getStackTraceString(e));

                Pair<Integer, String> pair = Pair.create(4101, ErrorMessages.get(4101));
                LoadErrorInfo errorDetails = new LoadErrorInfo(e.getClass().getSimpleName(), -1, null, e.getMessage());
                Message message = handler.obtainMessage(1, new ErrorInfo(pair.first, pair.second, errorDetails));
                message.sendToTarget();
                return;
            }
        }

        LogUtil.debug("VdoDash", "[" + mpdUrl + ", " + licenseUrl + "]");


        /* init DownloadStore */

        int route = source.mediaSource.uriMode ? 2 : 1;
        // route is 2 in uriMode and 1 otherwise; the title, description and duration come from
        // parseMetadata.
        currentTrack = new DownloadStore(route, sourceId, sourceTitle, sourceDesc, sourceDuration);
        // Installed before message 2, so the cookie handler is already in place when loading
        // starts.
        ensureCookieHandler();

        // what 2: source is ready to load
        Message message = handler.obtainMessage(2);
        message.sendToTarget();
    }

    @Override
    protected void prepareRenderer() {
        // Both stay -1 if building the helper or querying the key set fails, and the report below
        // is still sent with those values.
        long licenseDuration = -1, playbackDuration = -1;
        try {
            // A separate helper on licenseUrl with the fixed user agent;
            // getLicenseDurationRemainingSec gives the remaining license and playback times in
            // seconds for keySetId.
            OfflineLicenseHelper rm = OfflineLicenseHelper.newWidevineInstance(licenseUrl,
                    new DefaultHttpDataSource.Factory().setUserAgent("VdoDash"), new DrmSessionEventListener.EventDispatcher());
            try {
                Pair<Long, Long> licenseDurationRemainingSec = rm.getLicenseDurationRemainingSec(keySetId);
                licenseDuration = licenseDurationRemainingSec.first;
                playbackDuration = licenseDurationRemainingSec.second;

                LogUtil.debug("VdoDash", "lic rem " + licenseDuration + ", playback " + playbackDuration);
            } finally {
                // Released when the query fails too.
                rm.release();
            }
        } catch (Exception e) {
            LogUtil.error("VdoDash", Log.getStackTraceString(e));
        }

        try {
            // Reporting failures are only logged, so nothing thrown here escapes renderer
            // preparation.
            AnalyticsEvents.reportLicenseDuration(statsSink, licenseDuration, playbackDuration);
        } catch (Exception e) {
            LogUtil.error("VdoDash", Log.getStackTraceString(e));
        }
    }

    /* player */

    /**
     * Builds the DRM session manager for offline or online playback.
     */
    private DrmSessionManager createDrmSession(String userAgent) {
        DrmSessionManager drm = null;
        // Chosen by uriMode alone: file playback restores keySetId through createOfflineDrm,
        // streaming requests licenses online.
        if(source.mediaSource.uriMode) {
            drm = createOfflineDrm(keySetId, licenseUrl);
        }
        else {
            drm = createOnlineDrm(userAgent, licenseUrl);
        }

        return drm;
    }


    /**
     * Online sessions pass userAgent where the offline path passes the fixed tag, attach
     * responseHandler so license responses reach handleServerResponse, and use the fetcher's own
     * load error policy.
     */
    private DrmSessionManager createOnlineDrm(String userAgent, String licenseServer) {
        UUID exoPlayerDrm = C.WIDEVINE_UUID;
        DefaultHttpDataSource.Factory httpDataSource = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        // The second argument forces licenseServer over any license URL carried in the manifest's
        // DRM data.
        HttpMediaDrmCallback mediaDrmCallback
                = new HttpMediaDrmCallback(licenseServer, true, httpDataSource);

        // The fetcher wraps the callback and is what the manager calls for its DRM requests;
        // compared with the offline path the first flag is false, and drmProvider and
        // responseHandler are supplied.
        HttpLicenseFetcher shaper = new HttpLicenseFetcher(false, true, source.mediaSource,
                source.drmProvider, licenseServer, mediaDrmCallback, responseHandler);

        // DEFAULT_PROVIDER opens the platform MediaDrm for the Widevine UUID, and the fetcher's
        // policy decides how failed DRM loads are retried.
        DrmSessionManager drmManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(exoPlayerDrm, FrameworkMediaDrm.DEFAULT_PROVIDER)
                            .setLoadErrorHandlingPolicy(new HttpLicenseFetcher.LoadErrorPolicy()).build(shaper);
            return drmManager;
    }


    private DrmSessionManager createOfflineDrm(byte[] key, String licenseServer) {
        UUID exoPlayerDrm = C.WIDEVINE_UUID;
        // Uses the fixed "VdoDash" user agent, as prepareRenderer does, and passes null for
        // drmProvider and the response callback.
        DefaultHttpDataSource.Factory httpDataSource = new DefaultHttpDataSource.Factory().setUserAgent("VdoDash");
        HttpMediaDrmCallback mediaDrmCallback
                = new HttpMediaDrmCallback(licenseServer, true, httpDataSource);

        HttpLicenseFetcher shaper = new HttpLicenseFetcher(true, true, source.mediaSource,
                null, licenseServer, mediaDrmCallback, null);

        DefaultDrmSessionManager drmManager = new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(exoPlayerDrm, FrameworkMediaDrm.DEFAULT_PROVIDER).build(shaper);
        // MODE_PLAYBACK with key makes sessions restore the stored offline keys; it is set right
        // after build, before any session is acquired, which the manager requires.
        drmManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, key);
        return drmManager;
    }

    /* parsers */

    private void parseMetadata(String meta) throws JSONException {
        // title is required, description falls back to "NA", and duration must be a numeric string
        // multiplied by 1000, e.g. "90" becomes 90000; a missing key throws JSONException and a
        // non-integer string NumberFormatException.
        JSONObject metadata = new JSONObject(meta);
        sourceTitle = metadata.getString("title");
        sourceDesc = (metadata.has("description")) ? metadata.getString("description") : "NA";
        sourceDuration = Integer.parseInt(metadata.getString("duration")) * 1000;
    }

    private void parseAnnotations(String raw) throws UnsupportedEncodingException, JSONException {
        // Both keys are optional and independent; an absent key just skips its step.
        JSONObject annotationPayloadJson = new JSONObject(raw);
        if(annotationPayloadJson.has("annotationCode"))
            loadSubtitles(annotationPayloadJson.getString("annotationCode"));
        if(annotationPayloadJson.has("reVerifyString"))
            storeReVerifyString(annotationPayloadJson.getString("reVerifyString"));
    }

    /* end of parsers */

    /* response handler */

    private void handleServerResponse(String response) {

        // Returns at once when stopped is set, so late license responses change nothing.
        if(stopped) return;
        // Annotations and tags sit in separate try blocks, so a bad annotation payload does not
        // stop tags from being reported; the response is parsed once in each.
        try {
            parseAnnotations(response);
        } catch (Exception e) {
            LogUtil.error("VdoDash", Log.getStackTraceString(e));
        }


        /* TAGGING */
        try {
            JSONObject json = new JSONObject(response);
            if(json.has("tags")) AnalyticsEvents.reportTags(statsSink, json.getString("tags"));
        } catch (Exception e) {
            LogUtil.error("VdoDash", Log.getStackTraceString(e));
        }
        /* END OF TAGGING */
    }

    /* utils */

    private static String trimBaseUrl(String rawLicenseUrl) {
        // Keeps everything before the first "/wv", e.g. "a/lic/wv/b" becomes "a/lic". Without
        // "/wv" the IllegalArgumentException is caught in prepareSource as code 4101.
        int indexWv = rawLicenseUrl.indexOf("/wv");
        if (indexWv < 0) throw new IllegalArgumentException();

        return rawLicenseUrl.substring(0, indexWv);
    }

    /* end of utils */

    /* error mapper */

    private static int mapCryptoErrorCode(MediaCodec.CryptoException ex) {
        int code;
        // Each listed MediaCodec crypto error gets its own code from 6190 to 6194; any other value
        // maps to 6196.
        switch (ex.getErrorCode()) {
            case MediaCodec.CryptoException.ERROR_NO_KEY:
                code = 6190;
                break;
            case MediaCodec.CryptoException.ERROR_KEY_EXPIRED:
                code = 6191;
                break;
            case MediaCodec.CryptoException.ERROR_RESOURCE_BUSY:
                code = 6192;
                break;
            case MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION:
                code = 6193;
                break;
            case MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED:
                code = 6194;
                break;
            default:
                code = 6196;
        }

        return code;
    }

    private int mapExceptionCode(Exception e) {
        // Only FileDataSourceException walks the cause chain; a FileNotFoundException anywhere
        // in it gives 5161, and everything else 5160.
        if(e instanceof FileDataSource.FileDataSourceException) {
            for(Throwable next = e; next != null; next = next.getCause()) {
                if(next instanceof FileNotFoundException) return 5161;
            }
        }

        return 5160;
    }

    private static Pair<Integer, String> errorPair(int code) {
        // Pairs the code with its ErrorMessages text, the form mapDrmError returns to mapError.
        return Pair.create(code, ErrorMessages.get(code));
    }

    private static Pair<Integer, String> mapDrmError(DrmSession.DrmSessionException e) {
        // Checks run in a fixed order and the first match wins; the SDK_INT guards keep exception
        // classes that older platforms lack from being tested there. With no cause the generic
        // 1250 is returned.
        Throwable drmCause = e.getCause();
        if(drmCause == null) return errorPair(1250);

        if(Build.VERSION.SDK_INT >= 18 && drmCause instanceof NotProvisionedException) {
            return errorPair(1253);
        }

        if (Build.VERSION.SDK_INT >= 19 && drmCause instanceof ResourceBusyException) {
            return errorPair(6161);
        }

        // Callback failures: an expired-keys cause wins, then HttpLicenseFetcher request errors
        // are split by whether the request was a KEY request; any other cause here gives 1250.
        if(drmCause instanceof MediaDrmCallbackException) {
            Throwable drmCauseCause = drmCause.getCause();
            if(drmCauseCause instanceof KeysExpiredException)
                return errorPair(6187);

            if(drmCauseCause instanceof HttpLicenseFetcher.DrmRequestException) {
                boolean keyRequest = ((HttpLicenseFetcher.DrmRequestException) drmCauseCause).requestType == HttpLicenseFetcher.RequestType.KEY;
                Throwable licenseServerCause = drmCauseCause.getCause();
                // InvalidResponseCodeException is also an IOException, so it must be tested before
                // the IOException branch. E.g. a KEY request answered with 403 gives 2005, a
                // non-KEY request answered with 503 gives 6179, and a status outside 400 to 599
                // gives 5150 or 6177.
                if(licenseServerCause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int httpCode = ((HttpDataSource.InvalidResponseCodeException) licenseServerCause).responseCode;
                    if(httpCode >= 400 && httpCode < 500) {
                        return keyRequest ? errorPair(2005) : errorPair(6178);
                    }
                    else if(httpCode >= 500 && httpCode < 600) {
                        return keyRequest ? errorPair(5152) : errorPair(6179);
                    }
                    return keyRequest ? errorPair(5150) : errorPair(6177);
                }
                else if(licenseServerCause instanceof IOException) {
                    // Network failures that carry no HTTP status.
                    return keyRequest ? errorPair(5151) : errorPair(6177);
                }
                else {
                    HttpLicenseFetcher.DrmRequestException requestException = (HttpLicenseFetcher.DrmRequestException) drmCauseCause;
                    // A positive errorCode from the fetcher is passed through with its own message
                    // instead of an ErrorMessages lookup; otherwise its statusCode is bucketed
                    // like an HTTP response above.
                    if(requestException.errorCode > 0) {
                        return Pair.create(requestException.errorCode, requestException.errorMessage);
                    }
                    int httpCode = requestException.statusCode;
                    if(httpCode >= 400 && httpCode < 500) {
                        return keyRequest ? errorPair(2005) : errorPair(6178);
                    } else if(httpCode >= 500 && httpCode < 600) {
                        return keyRequest ? errorPair(5152) : errorPair(6179);
                    }
                    return keyRequest ? errorPair(5150) : errorPair(6177);
                }
            }

            return errorPair(1250);
        }

        if(drmCause instanceof MediaCryptoException) {
            return errorPair(6163);
        }
        else if (Build.VERSION.SDK_INT >= 18 && drmCause instanceof DeniedByServerException) {
            return errorPair(6164);
        }
        else if (Build.VERSION.SDK_INT >= 21 && drmCause instanceof MediaDrm.MediaDrmStateException) {
            // MediaDrmStateException is an IllegalStateException, so this branch has to come
            // before the generic one below. Its message is matched against the phrases in order,
            // the first hit deciding; a null or unmatched message gives 6156.
            Throwable mediaDrmStateException = drmCause;
            String diagnosticsInfo = mediaDrmStateException.getMessage();
            if(diagnosticsInfo != null && diagnosticsInfo.contains("Failed to get provision request"))
                return errorPair(6176);
            else if(diagnosticsInfo != null && diagnosticsInfo.contains("Failed to handle provision response"))
                return errorPair(6181);
            else if(diagnosticsInfo != null && diagnosticsInfo.contains("Failed to get key request"))
                return errorPair(6166);
            else if(diagnosticsInfo != null && diagnosticsInfo.contains("Failed to handle key response"))
                return errorPair(6172);
            else if(diagnosticsInfo != null && diagnosticsInfo.contains("Failed to restore keys"))
                return errorPair(6186);
            return errorPair(6156);
        }
        else if (Build.VERSION.SDK_INT >= 23 && drmCause instanceof MediaDrmResetException) {
            return errorPair(6157);
        }
        else if(drmCause instanceof IllegalStateException) {
            // Any other IllegalStateException: an unsupported-UUID message is treated as the
            // generic 1250, everything else gives 6155.
            IllegalStateException illegalStateException = (IllegalStateException) drmCause;
            String diagnosticsInfo = illegalStateException.getMessage();
            if(diagnosticsInfo != null && diagnosticsInfo.contains("Media does not support uuid"))
                return errorPair(1250);
            return errorPair(6155);
        }
        return errorPair(1250);
    }

    @Override
    protected ErrorInfo mapError(com.google.android.exoplayer2.ExoPlaybackException exception) {
        // Starts at the generic 1250; message is set here only by mapDrmError and otherwise looked
        // up from errorCode at the end.
        int errorCode = 1250;
        Exception causeException = null;
        final String sourceType;
        String mfsUri = null, message = null;
        int errorCodeHttp = -1;

        // 0: source, 1: renderer, anything else: unexpected
        switch (exception.type) {
            case ExoPlaybackException.TYPE_SOURCE:
                sourceType = "source";
                causeException = exception.getSourceException();

                // DRM failures can arrive as source or renderer errors and share one mapping.
                if(causeException instanceof DrmSession.DrmSessionException) {
                    Pair<Integer, String> handCraftedError = mapDrmError((DrmSession.DrmSessionException) causeException);
                    errorCode = handCraftedError.first;
                    message = handCraftedError.second;
                }
                else if (causeException instanceof HttpDataSource.HttpDataSourceException) {
                    try {
                        // The request URI is best effort: a missing dataSpec or uri leaves mfsUri
                        // null, and only the status buckets below apply.
                        mfsUri = ((HttpDataSource.HttpDataSourceException)causeException).dataSpec.uri.toString();
                    } catch (NullPointerException ignore) { }
                    if(causeException instanceof HttpDataSource.InvalidResponseCodeException) {
                        // Only InvalidResponseCodeException carries a status; other HTTP failures
                        // keep -1 and fall into the final else buckets.
                        errorCodeHttp = ((HttpDataSource.InvalidResponseCodeException)causeException).responseCode;
                    }
                    // A URI containing "mpd" counts as a manifest request, e.g. a 404 there gives
                    // 5132 while a 404 on any other URI gives 5112.
                    if(mfsUri != null && mfsUri.contains("mpd")) {
                        if(errorCodeHttp >= 400 && errorCodeHttp < 500) {
                            errorCode = 5132;
                        } else if(errorCodeHttp >= 500 && errorCodeHttp < 600) {
                            errorCode = 5133;
                        } else {
                            errorCode = 5130;
                        }
                    }
                    else if(errorCodeHttp >= 400 && errorCodeHttp < 500) {
                        errorCode = 5112;
                    } else if(errorCodeHttp >= 500 && errorCodeHttp < 600) {
                        errorCode = 5113;
                    } else {
                        errorCode = 5110;
                    }
                }
                else if(causeException instanceof ParserException) {
                    errorCode = 6130;
                }
                else {
                    // Remaining source errors go through mapExceptionCode only for file playback;
                    // streaming reports the generic 5110.
                    if(source.mediaSource.uriMode) {
                        errorCode = mapExceptionCode(causeException);
                    }
                    else {
                        errorCode = 5110;
                    }
                }
                break;
            case ExoPlaybackException.TYPE_RENDERER:
                sourceType = "renderer";
                causeException = exception.getRendererException();

                if(causeException instanceof DrmSession.DrmSessionException) {
                    Pair<Integer, String> handCraftedError = mapDrmError((DrmSession.DrmSessionException) causeException);
                    errorCode = handCraftedError.first;
                    message = handCraftedError.second;
                }
                else if (causeException instanceof MediaCodec.CryptoException) {
                    MediaCodec.CryptoException cryptoException = (MediaCodec.CryptoException) causeException;
                    // Decoder crypto failures are mapped by their MediaCodec error code.
                    errorCode = mapCryptoErrorCode(cryptoException);
                }
                else if(causeException instanceof MediaCodecRenderer.DecoderInitializationException) {
                    errorCode = 6122;
                }
                else {
                    errorCode = 6120;
                }
                break;
            default:
                sourceType = "unexpected";
                causeException = exception.getUnexpectedException();

                // isSurfaceError is consulted only on API 21 and above; below that, or when it
                // returns false, unexpected errors get 6101.
                if(Build.VERSION.SDK_INT >= 21 && isSurfaceError(causeException)) {
                    errorCode = 6121;
                }
                else {
                    errorCode = 6101;
                }
                break;
        }

        // Details carry the category, the HTTP status (-1 when none), the request URI and the
        // cause's stack trace.
        LoadErrorInfo errorDetails = new LoadErrorInfo(
                sourceType,
                errorCodeHttp,
                mfsUri,
                (causeException != null) ? Log.getStackTraceString(causeException) : null
        );

        LogUtil.error("VdoDash", "epError: " + errorDetails.toString() + "--" + Log.getStackTraceString(exception));

        // 2036 can only arrive through the fetcher errorCode passed on by mapDrmError, and it
        // drops the stored re-verify string.
        if(errorCode == 2036) {
            clearReVerifyString();
        }

        // Keeps a message from mapDrmError, which may be server-supplied; every other path gets
        // the ErrorMessages text for its code.
        if(message == null) message = ErrorMessages.get(errorCode);
        return new ErrorInfo(errorCode, message, errorDetails);
    }

    /* end of error mapper */
}
