/*
 * Obtains an offline Widevine license for config.url and saves it in OfflineStore under
 * config.key. storeLicense first reads optional server credentials: when config.etag is JSON
 * containing snv_ak, a LicenseFetcher request blocks for a ServerResponse, otherwise the response
 * is null. It then loads the DASH manifest, takes the DRM init data from period 0, downloads the
 * license through a LicenseSession pointed at config.checksum, and stores the keyset id as Base64
 * plus any annotation code. Every failure is converted to UpdateException, with acquireLicense
 * mapping DRM and HTTP errors to types 1050, 1051 or 1060.
 */
package app.download;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Pair;

import app.player2.HttpLicenseFetcher;

import app.server.LicenseRecovery;
import app.server.ServerResponse;

import app.util.LogUtil;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.drm.DrmSession;

import com.google.android.exoplayer2.source.dash.DashUtil;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import com.google.android.exoplayer2.Format;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches an offline license and stores the base64 keyset id and, if present,
 * the annotation code.
 */
public class LicenseStep {

    private final Context context;
    private final OfflineStore store;
    private final UpdateSpec config;

    public LicenseStep(Context context, OfflineStore store, UpdateSpec config) {
        this.context = context;
        this.store = store;
        this.config = config;
    }

    /**
     * Fetch a fresh license and persist it. Throws if any step fails.
     */
    public void storeLicense() throws UpdateException {
        // Credential failures throw here, before any manifest or license traffic.
        ServerResponse server = readCredentials();
        Pair<byte[], String> result = acquireLicense(server);
        byte[] keySetId = result.first;
        String ac = result.second;

        try {
            // The keyset id bytes are stored as Base64 text because the store takes strings; the
            // DEFAULT flag wraps lines, so readers must decode rather than compare raw text.
            String keys = Base64.encodeToString(keySetId, Base64.DEFAULT);
            store.setLicense(keys, config.key);
            if (ac != null) {
                store.setAnnotationCode(ac, config.key);
            }
            LogUtil.info("OffLicDlStep", "lic done");
        } catch (JSONException | SQLiteException e) {
            throw new UpdateException(1040, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Whether the system DB still needs us to store a fresh license
     */
    public boolean isStored() throws UpdateException {
        // Returns true when the store has no license for config.key, that is, when storeLicense
        // still has work.
        try {
            return !store.hasLicense(config.key);
        } catch (SQLiteException e) {
            throw new UpdateException(1040, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    private Pair<byte[], String> acquireLicense(ServerResponse server) throws UpdateException {
        try {
            // The offline DRM classes used below need API 18; on older devices this
            // IllegalStateException is mapped to type 1060 by the catch below.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                throw new IllegalStateException("Minimum Api level 18 required");
            }
            return fetchLicense(server);
        } catch (DrmSession.DrmSessionException e) {
            // Default mapping for a DRM session failure: type 1050, code -1, with the exception
            // class and message as cause; the branches below refine it.
            String cause = DrmSession.DrmSessionException.class.getSimpleName() + ": " + e.getMessage();
            int errorType = 1050;
            int errorCode = -1;
            HttpLicenseFetcher.DrmRequestException lastException = findLicenseError(e);
            if (lastException != null) {
                int requestError = lastException.errorCode;
                // key server errors get their own error type
                if (requestError >= 2029 && requestError <= 2038) {
                    // Error 2036 also clears what LicenseRecovery holds for this context.
                    if (requestError == 2036) {
                        LicenseRecovery.getInstance().clear(context);
                    }
                    errorType = 1051;
                }
                // For a fetcher error the reported code is the HTTP status and the cause is the
                // server's message when one exists; e.g. request error 2031 with status 403
                // becomes type 1051, code 403.
                errorCode = lastException.statusCode;
                if (lastException.errorMessage != null) {
                    cause = lastException.errorMessage;
                } else {
                    cause = HttpLicenseFetcher.DrmRequestException.class.getSimpleName();
                }
            } else if (e.getCause() instanceof HttpDataSource.HttpDataSourceException) {
                // A plain HTTP rejection reports its response code, e.g. a 401 gives code 401,
                // cause "License denied: 401" and type 1050.
                if (e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                    HttpDataSource.InvalidResponseCodeException de = (HttpDataSource.InvalidResponseCodeException) e.getCause();
                    errorCode = de.responseCode;
                    cause = "License denied: " + de.responseCode;
                } else {
                    errorType = 1050;
                }
            } else {
                // A failure that is neither a fetcher error nor an HTTP failure is reported as
                // type 1060.
                errorType = 1060;
            }
            // The fetcher exception, when found, becomes the wrapped cause instead of the outer
            // DRM exception.
            throw new UpdateException(errorType, errorCode, cause, lastException == null ? e : lastException);
        } catch (UnsupportedDrmException | IllegalStateException e) {
            String cause = e.getClass().getSimpleName() + ": " + e.getMessage();
            throw new UpdateException(1060, -1, cause, e);
        } catch (IOException | InterruptedException | JSONException e) {
            throw new UpdateException(1050, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    private Pair<byte[], String> fetchLicense(ServerResponse server)
        throws IOException, InterruptedException, UnsupportedDrmException, JSONException {
        LogUtil.info("OffLicDlStep", "get lic");
        String userAgent = LogUtil.userAgent(context, "OffLicDlStep");
        HttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
        // Manifest and init data are downloaded with separate data sources from the same factory;
        // only the first period's DRM init data is used to request the license.
        DashManifest manifest = DashUtil.loadManifest(dataSourceFactory.createDataSource(), Uri.parse(config.url));
        Format initData = DashUtil.loadFormatWithDrmInitData(dataSourceFactory.createDataSource(),
            manifest.getPeriod(0));
        // config.checksum is passed as the license url and config.etag as the optional key-server
        // JSON; server is null when no credentials were fetched.
        LicenseSession ls = new LicenseSession(context, dataSourceFactory, config.checksum, config.etag, server);
        try {
            byte[] keySetId = ls.getKeySetId(initData);
            // A null keyset id counts as failure and reaches acquireLicense as
            // IllegalStateException, type 1060.
            if (keySetId == null) {
                throw new IllegalStateException("null ks");
            }
            LogUtil.info("OffLicDlStep", "ksid " + keySetId.length + " bytes");
            String ac = ls.getAnnotationCode();
            LogUtil.info("OffLicDlStep", "ac " + ac);
            // Queried only for logging, yet a failure here still fails the whole fetch.
            Pair<Long, Long> durations = ls.getDurations(keySetId);
            LogUtil.info("OffLicDlStep", "duration license " + durations.first + ", playback " + durations.second);
            return Pair.create(keySetId, ac);
        } finally {
            // Released on failure too, so a failed attempt leaves no DRM session behind.
            ls.release();
        }
    }

    private static HttpLicenseFetcher.DrmRequestException findLicenseError(DrmSession.DrmSessionException ex) {
        // we get the licensing exception via an exception chain: DrmSessionException -> ... -> DrmRequestException
        Throwable current = ex.getCause();
        // Returns the first DrmRequestException in the cause chain, or null if there is none.
        while (current != null) {
            if (current instanceof HttpLicenseFetcher.DrmRequestException) {
                return (HttpLicenseFetcher.DrmRequestException) current;
            }
            current = current.getCause();
        }
        return null;
    }

    private ServerResponse readCredentials() throws UpdateException {
        String otp = null;
        String snvak = null;
        // When the etag JSON holds snv_ak it must also hold otp; without snv_ak no request is made
        // and null is returned.
        if (config.etag != null) {
            try {
                JSONObject json = new JSONObject(config.etag);
                if (json.has("snv_ak")) {
                    otp = json.getString("otp");
                    snvak = json.getString("snv_ak");
                }
            } catch (JSONException e) {
                throw new UpdateException(1050, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
        }
        if (snvak != null) {
            LicenseFetcher lif = new LicenseFetcher(context, snvak, otp);
            try {
                return lif.await();
            } catch (LicenseFetcher.LicenseException e) {
                // A credential failure is always type 1051, with the server's error message as
                // cause.
                throw new UpdateException(1051, -1, e.cause.message, e);
            }
        }
        return null;
    }
}
