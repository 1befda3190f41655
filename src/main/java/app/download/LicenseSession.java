/*
 * Builds a Widevine OfflineLicenseHelper whose key requests go through HttpLicenseFetcher, and
 * exposes license download, remaining durations and release on it. When an etag JSON is supplied,
 * the license URL is cut from url at "/wv" and the etag's otp and playbackInfo build the MediaItem
 * passed to the fetcher in key-server mode; otherwise url is used as is. Each license response
 * text is fed to handleResponse, which keeps any annotationCode for getAnnotationCode and hands
 * any reVerifyString to LicenseRecovery. Callers call release when done.
 */
package app.download;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import app.player.MediaItem;
import app.player2.HttpLicenseFetcher;

import app.server.LicenseRecovery;
import app.server.ServerResponse;

import app.util.LogUtil;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.C;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin wrapper around OfflineLicenseHelper for downloading an offline license.
 */
public class LicenseSession {

    private final Context context;
    private final OfflineLicenseHelper session;
    /**
     * Set only from a license response, so it is null until getKeySetId has run and stays null
     * when the server sends none.
     */
    private String annotationCode;

    public LicenseSession(Context context, HttpDataSource.Factory dataSourceFactory, String url, String etag, ServerResponse response) throws JSONException {
        this.context = context;
        String licenseUrl;
        boolean keyserv = false;
        MediaItem item = null;
        if (etag != null) {
            keyserv = true;
            String assetBase = stripSuffix(url);
            JSONObject json = new JSONObject(etag);

            // Both keys are required; a missing key throws JSONException out of the constructor.
            String otp = json.getString("otp");
            String info = json.getString("playbackInfo");
            item = MediaItem.create(otp, info);
            licenseUrl = assetBase;
        } else {
            licenseUrl = url;
        }
        // false means licenseUrl is not forced over a license URL carried in the key request.
        HttpMediaDrmCallback httpCallback = new HttpMediaDrmCallback(licenseUrl, false, dataSourceFactory);
        DrmSessionEventListener.EventDispatcher eventDispatcher = new DrmSessionEventListener.EventDispatcher();
        session = new OfflineLicenseHelper(new DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setLoadErrorHandlingPolicy(new HttpLicenseFetcher.LoadErrorPolicy())
            .setKeyRequestParameters(null)
            .build(new HttpLicenseFetcher(
                false, keyserv, item, response, licenseUrl, httpCallback,
                responseText -> handleResponse(responseText)
            )), eventDispatcher);
    }

    /**
     * Runs inside HttpLicenseFetcher during a license download; a body that is not JSON becomes an
     * IllegalArgumentException thrown to the caller of this callback.
     */
    private void handleResponse(String responseString) {
        try {
            JSONObject json = new JSONObject(responseString);
            if (json.has("annotationCode")) {
                annotationCode = json.getString("annotationCode");
            }
            if (json.has("reVerifyString")) {
                String reVerifyString = json.getString("reVerifyString");
                saveVerifyString(reVerifyString);
            }
        } catch (JSONException e) {
            LogUtil.warn("OfflineLicenseDownloader", Log.getStackTraceString(e));
            throw new IllegalArgumentException(e);
        }
    }

    private void saveVerifyString(String verifyString) {
        LicenseRecovery.getInstance().store(context, verifyString);
    }

    /**
     * Keeps everything before the first "/wv"; for "a/b/wv/lic" the result is "a/b". A url without
     * "/wv" throws IllegalArgumentException.
     */
    private static String stripSuffix(String url) {
        int idx = url.indexOf("/wv");
        if (idx < 0) {
            throw new IllegalArgumentException();
        }
        return url.substring(0, idx);
    }

    /**
     * Pair of remaining license seconds (first) and playback seconds (second) for the given
     * keyset, as reported by OfflineLicenseHelper.
     */
    public Pair<Long, Long> getDurations(byte[] keySetId) throws DrmSession.DrmSessionException {
        return session.getLicenseDurationRemainingSec(keySetId);
    }

    public String getAnnotationCode() {
        return annotationCode;
    }

    /**
     * Downloads the offline license for the DRM init data in initData and returns its keyset id;
     * handleResponse runs during this call.
     */
    public byte[] getKeySetId(Format initData) throws DrmSession.DrmSessionException {
        return session.downloadLicense(initData);
    }

    public void release() {
        session.release();
    }
}
