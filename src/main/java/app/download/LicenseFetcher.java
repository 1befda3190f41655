/*
 * Turns the callback-based ServerRequest into a blocking call: await posts the send onto a
 * dedicated HandlerThread's looper and parks the caller on a ConditionVariable. Either listener
 * callback stores its outcome, quits the thread and opens the condition. result and error are the
 * only state passed between the two threads.
 */
package app.download;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import app.player2.ErrorInfo;

import app.server.ServerRequest;
import app.server.ServerResponse;

/**
 * Runs a ServerRequest on a HandlerThread and blocks until its result or error arrives.
 */
public class LicenseFetcher implements ServerRequest.Listener {

    private final ServerRequest fetcher;
    private final ConditionVariable condition;
    private final HandlerThread thread;
    private ServerResponse result;
    private ErrorInfo error;

    public LicenseFetcher(Context context, String assetGroup, String maybePreviousOtp) {
        fetcher = new ServerRequest(context, assetGroup, maybePreviousOtp);
        condition = new ConditionVariable();
        // The thread is started in the constructor so its looper exists before await asks for it.
        thread = new HandlerThread("SNHC");
        thread.start();
    }

    private void startLoading() {
        fetcher.send(this);
    }

    public ServerResponse await() throws LicenseException {
        // Closing first makes block wait for this request's callback.
        condition.close();
        new Handler(thread.getLooper()).post(() -> startLoading());
        condition.block();
        if (error != null) {
            throw new LicenseException(error);
        } else {
            return result;
        }
    }

    @Override
    public void onServerResponse(ServerResponse creds) {
        result = creds;
        thread.quit();
        condition.open();
    }

    @Override
    public void onServerError(ErrorInfo error) {
        this.error = error;
        thread.quit();
        condition.open();
    }

    public static final class LicenseException extends Exception {
        public final ErrorInfo cause;

        public LicenseException(ErrorInfo e) {
            cause = e;
        }
    }

}
