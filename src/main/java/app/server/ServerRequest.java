/*
 * Posts a JSON body holding the token and the otp, on a new thread, to an auth URL derived from
 * the meta URL, and hands back exactly one result: onServerResponse with the authToken from a 200
 * body, or onServerError with an ErrorInfo built by errorFor. The handler is bound in send on the
 * caller's thread. The worker's final locals carry the outcome into the callback posted to that
 * handler.
 */
package app.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import app.meta.ErrorMessages;
import app.meta.MetaFetcher;
import app.player2.ErrorInfo;
import app.player2.LoadErrorInfo;
import app.util.LogUtil;

/**
 * The auth request made before a license request: posts the server token and the otp, and answers
 * with the auth token. Runs on its own thread; the listener is called on the looper of the thread
 * that called send (the main looper when it has none).
 */
public final class ServerRequest {

    public interface Listener {
        void onServerResponse(ServerResponse response);

        void onServerError(ErrorInfo error);
    }

    private final String userAgent;
    private final String token;
    private final String otp;

    public ServerRequest(Context context, String token, String otp) {
        this.userAgent = LogUtil.userAgent(context, "ServerRequest");
        this.token = token;
        this.otp = otp;
    }

    public void send(Listener listener) {
        Looper looper = Looper.myLooper();
        // Taken here on the caller's thread, because inside the new thread myLooper would be null,
        // since that thread has no looper.
        Handler handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        new Thread(() -> {
            String url = null;
            int status = -1;
            String body = null;
            ServerResponse response = null;
            ErrorInfo error;
            try {
                // The app.metaUrl system property overrides the base; resolving ../auth against a
                // path ending /api/meta/ gives /api/auth.
                url = URI.create(System.getProperty("app.metaUrl",
                        "https://dev.media-platform.example/api/meta/")).resolve("../auth").toString();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("User-Agent", userAgent);
                    byte[] data = new JSONObject().put("token", token).put("otp", otp).toString().getBytes("UTF-8");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(data);
                    }
                    status = connection.getResponseCode();
                    // Non-2xx bodies come from the error stream, so the server's error JSON can
                    // still be read by errorFor.
                    body = MetaFetcher.read(status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
                } finally {
                    connection.disconnect();
                }
                // A 200 can still fail on the next line if the body lacks authToken: getString
                // throws JSONException, which the catch maps to 3100.
                error = errorFor(status, body, url, null);
                if (error == null) {
                    response = new ServerResponse(new JSONObject(body).getString("authToken"), body);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                // status and body keep whatever was read before the failure; a failure while
                // connecting leaves status -1 and body null.
                error = errorFor(status, body, url, e);
            }
            final ServerResponse fResponse = response;
            final ErrorInfo fError = error;
            handler.post(() -> {
                if (fError != null) listener.onServerError(fError);
                else listener.onServerResponse(fResponse);
            });
        }, "ServerRequest").start();
    }

    /**
     * null for a 200 without a failure. A 403 carries the server's code and message; other
     * failures map like the meta fetch: 4xx 5122, 5xx 5123, a network failure 5124, a bad 200
     * body 3100, else 5120.
     */
    private static ErrorInfo errorFor(int status, String body, String url, Exception cause) {
        // Only a plain 200 without a cause passes; any other 2xx, such as 201, falls through to
        // 5120 below.
        if (cause == null && status == HttpURLConnection.HTTP_OK) return null;
        // Status ranges win over the cause: a 404 whose body also failed to parse is still 5122,
        // while status -1 with an IOException gives 5124.
        int code = status >= 400 && status < 500 ? 5122
                : status >= 500 && status < 600 ? 5123
                : cause instanceof IOException ? 5124
                : cause instanceof JSONException ? 3100 : 5120;
        String message = null;
        if (status == HttpURLConnection.HTTP_FORBIDDEN) {
            // A 403 body such as {"code":7,"message":"x"} overrides both; a missing field keeps
            // the mapped code or the stock message, and a null or non-JSON body is ignored.
            try {
                JSONObject json = new JSONObject(body);
                code = json.optInt("code", code);
                message = json.optString("message", null);
            } catch (JSONException | NullPointerException e) {
                // not the server's error form: the status code decides
            }
        }
        // The failure is named by the exception's simple class name, or ServerError when only the
        // status failed.
        String name = cause != null ? cause.getClass().getSimpleName() : "ServerError";
        return new ErrorInfo(code, message != null ? message : ErrorMessages.get(code),
                new LoadErrorInfo(name, status, url, body));
    }
}
