/*
 * Runs each GET on its own new thread and hands status and body back on the main looper, choosing
 * success or failure there. The cancelled flag is checked at delivery time, so a request in flight
 * still runs to the end, and once set it also drops the results of every later fetch on this
 * instance.
 */
package app.meta;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches meta with a GET on a background thread and hands the result to the listener on the main
 * looper. After cancel() no result is delivered.
 */
public final class MetaFetcher {

    public interface Listener {
        void onFetchSuccess(Object requestInfo, int statusCode, String response);

        void onFetchFailure(Object requestInfo, int statusCode, String response, Throwable error);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public void fetch(String url, Object requestInfo, Listener listener) {
        new Thread(() -> {
            int status = 0;
            String body = null;
            Throwable error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    status = connection.getResponseCode();
                    // A non-2xx response reads the error stream, which may be null; read then
                    // returns null as the body.
                    body = read(status / 100 == 2 ? connection.getInputStream() : connection.getErrorStream());
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | RuntimeException e) {
                // The status stays 0 when the exception came before a response code arrived.
                error = e;
            }
            final int fStatus = status;
            final String fBody = body;
            final Throwable fError = error;
            mainHandler.post(() -> {
                if (cancelled) return;
                // Only a 2xx with no exception is success; a 404 with a body reaches
                // onFetchFailure with 404, that body and a null error.
                if (fError == null && fStatus / 100 == 2) {
                    listener.onFetchSuccess(requestInfo, fStatus, fBody);
                } else {
                    listener.onFetchFailure(requestInfo, fStatus, fBody, fError);
                }
            });
        }, "MetaFetcher").start();
    }

    public void cancel() {
        cancelled = true;
    }

    public static String read(InputStream in) throws IOException {
        if (in == null) return null;
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) out.write(buffer, 0, n);
            // The bytes are gathered whole and decoded once, so a UTF-8 character split across two
            // buffer reads stays intact.
            return out.toString("UTF-8");
        }
    }
}
