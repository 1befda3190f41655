/*
 * ExoPlayer DRM callback that picks, per instance, one of three key-request paths. It either
 * throws a keys-expired error, delegates to a fallback callback, or posts a token built from the
 * key request to licenseUrl and decodes the license from the JSON answer. Provisioning always goes
 * to the fallback. Failures travel as a DrmRequestException (request type, server error code, HTTP
 * status) inside a MediaDrmCallbackException. LoadErrorPolicy reads that code to stop retries once
 * the server has answered with one.
 */
package app.player2;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import app.player.MediaItem;

import app.server.ServerResponse;

import app.util.LogUtil;

import com.google.android.exoplayer2.C;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class HttpLicenseFetcher implements MediaDrmCallback {
    private final boolean useWrapping;
    private final boolean isUnsupported;
    private final MediaItem tokenConfig;
    private final ServerResponse tokenProvider;
    private final String licenseUrl;
    private final MediaDrmCallback fallbackCallback;
    private final ResponseCallback responseCallback;

    public HttpLicenseFetcher(boolean useWrapping, boolean isUnsupported, MediaItem tokenConfig, ServerResponse tokenProvider, String licenseUrl, MediaDrmCallback fallbackCallback, ResponseCallback responseCallback) {
        // The posting path is the only one that reads tokenConfig and licenseUrl, so only that
        // path requires them up front.
        if (isUnsupported && (tokenConfig == null || LogUtil.isEmpty(licenseUrl))) {
            throw new IllegalArgumentException("invalid wrapped params");
        }
        this.useWrapping = useWrapping;
        this.licenseUrl = licenseUrl;
        this.isUnsupported = isUnsupported;
        this.tokenConfig = tokenConfig;
        this.tokenProvider = tokenProvider;
        this.fallbackCallback = fallbackCallback;
        this.responseCallback = responseCallback;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest keyRequest) throws MediaDrmCallbackException {
        // With useWrapping set, no request is made at all; the player receives a
        // KeysExpiredException as the cause.
        if(useWrapping) {
            throw wrapError(new KeysExpiredException());
        }
        try {
            if(!isUnsupported) {
                return fallbackCallback.executeKeyRequest(uuid, keyRequest);
            }
            else {
                JSONObject rdata = new JSONObject();
                String sdk="wv";
                String auth = (tokenProvider == null) ? null : tokenProvider.getAuthToken();
                String token = LogUtil.createToken(sdk, tokenConfig, auth, keyRequest.getData());
                rdata.put("token", token);
                String lresp = postJson(rdata.toString());
                // The raw body reaches responseCallback before parsing, so the callback sees it
                // even when the JSON or Base64 step then fails.
                if(responseCallback!=null)
                    responseCallback.onResponse(lresp);
                JSONObject resp = new JSONObject(lresp);
                // The license is expected as Base64 text under the license key. A missing key
                // throws JSONException, which becomes a KEY DrmRequestException below.
                return Base64.decode(resp.getString("license"), Base64.NO_WRAP);
            }
        }
        catch (DrmRequestException e) {
            // This catch must come before the IOException one because DrmRequestException extends
            // IOException. It keeps the server's code and status instead of re-wrapping them.
            throw wrapError(e);
        } catch (IOException | JSONException e) {
            // Network and parse failures carry no server code, so they get errorCode -1 and
            // noErrorCode true.
            throw wrapError(new DrmRequestException(RequestType.KEY, e));
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest provisionRequest) throws MediaDrmCallbackException {
        try {
            return fallbackCallback.executeProvisionRequest(uuid, provisionRequest);
        }
        catch (MediaDrmCallbackException e) {
            // The fallback failure is rethrown with its own dataSpec, uriAfterRedirects,
            // responseHeaders and bytesLoaded values, only the cause is replaced by a PROVISION
            // exception.
            DrmRequestException err = new DrmRequestException(RequestType.PROVISION, e);
            throw new MediaDrmCallbackException(e.dataSpec, e.uriAfterRedirects, e.responseHeaders, e.bytesLoaded, err);
        }
        catch(Exception e) {
            // Failures other than callback exceptions are reported with the PROVISION type and an
            // empty data spec.
            throw wrapError(new DrmRequestException(RequestType.PROVISION, e));
        }
    }

    /**
     * Returns the body only for status 200. Any other status, including other 2xx codes, throws a
     * KEY DrmRequestException whose statusCode is the HTTP status.
     */
    protected String postJson(String postData) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(licenseUrl).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        out.write(postData);
        out.flush();
        out.close();
        connection.connect();
        int responseCode = connection.getResponseCode();
        String bodyResp = readResponse(connection);
        if(responseCode == HttpURLConnection.HTTP_OK) {
            return bodyResp;
        }
        String msg = null;
        Throwable cause = null;
        int code = -1;
        // Only a 403 body is parsed for code and message. For example, a 403 with {"code":5} gives
        // errorCode 5, which LoadErrorPolicy treats as final, while a 500 keeps -1 and gets the
        // default retry delay.
        if(responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
            try {
                JSONObject obj = new JSONObject(bodyResp);
                if(obj.has("code")) code = obj.getInt("code");
                if(obj.has("message")) msg = obj.getString("message");
            }
            catch (JSONException|NullPointerException e) {
                cause = e;
            }
        }
        throw new DrmRequestException(RequestType.KEY, code, msg, responseCode, cause);
    }

    /**
     * Chooses the stream by the first digit of the status, reads it line by line and joins the
     * lines without separators, so newlines in the body are dropped.
     */
    private static String readResponse(HttpURLConnection connection) throws java.io.IOException {
        StringBuilder sb = new StringBuilder();
        InputStream in;
        String iniCode = String.valueOf(connection.getResponseCode());
        if(iniCode.startsWith("2")) {
            in = new BufferedInputStream(connection.getInputStream());
        }
        else {
            in = new BufferedInputStream(connection.getErrorStream());
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            in.close();
        }
        return sb.toString();
    }

    private static MediaDrmCallbackException wrapError(Throwable cause) {
        // Only the cause carries information; the empty URI, empty headers and zero byte count
        // fill the fields the exception requires.
        return new MediaDrmCallbackException(new DataSpec.Builder().setUri(Uri.EMPTY).build(), Uri.EMPTY, new HashMap<String,List<String>>(), 0, cause);
    }

    /**
     * Represents a failed license or provisioning request. noErrorCode is true whenever errorCode
     * is zero or negative, which covers every instance made by the two-argument constructor.
     */
    public static class DrmRequestException extends IOException {
        public final int errorCode;
        public final String errorMessage;
        public final int statusCode;
        public final RequestType requestType;
        public final boolean noErrorCode;

        DrmRequestException(RequestType type, int errorCode, String message, int statusCode, Throwable cause) {
            super(cause);
            this.requestType = type;
            this.errorCode = errorCode;
            this.errorMessage = message;
            this.statusCode = statusCode;
            this.noErrorCode = (errorCode <= 0);
        }

        DrmRequestException(RequestType type, Throwable cause) {
            this(type, -1, null, -1, cause);
        }
    }

    enum RequestType { PROVISION, KEY }

    public interface ResponseCallback { void onResponse(String resp); }

    public static final class LoadErrorPolicy extends DefaultLoadErrorHandlingPolicy {
        @Override
        public long getRetryDelayMsFor(LoadErrorHandlingPolicy.LoadErrorInfo errorInfo) {
            if(errorInfo.exception instanceof DrmRequestException) {
                DrmRequestException err = (DrmRequestException)errorInfo.exception;
                // the server answered with an error code: time unset, no retry
                if(!err.noErrorCode)
                    return C.TIME_UNSET;
            }
            // A DrmRequestException without a server code, and any other exception, gets the
            // default retry delay.
            return super.getRetryDelayMsFor(errorInfo);
        }
    }
}
