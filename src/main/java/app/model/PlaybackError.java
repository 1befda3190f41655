/*
 * Immutable value describing one playback failure, handed to player listeners and printed through
 * toString for logs.
 */
package app.model;

/**
 * A playback failure: error code, message and the HTTP status behind it (-1 when none).
 */
public final class PlaybackError {
    public final int code;
    public final String message;
    public final int httpStatusCode;

    public PlaybackError(int code, String message, int httpStatusCode) {
        this.code = code;
        this.message = message;
        this.httpStatusCode = httpStatusCode;
    }

    @Override
    public String toString() {
        // The message is concatenated as it is, so a null message prints as the word null.
        return "PlaybackError{code=" + code + ", message=" + message + ", httpStatusCode=" + httpStatusCode + "}";
    }
}
