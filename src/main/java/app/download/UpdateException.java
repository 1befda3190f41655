/*
 * Carries a failed download step's error type and detail code beside the message and cause, so
 * callers can branch on numbers rather than on text.
 */
package app.download;

/**
 * A failed download step: the error type (1001, 1006, 1015, 1031, 1040, 1050, 1051, 1060), a
 * detail code (an HTTP status or -1) and a message.
 */
public class UpdateException extends Exception {
    public final int type;
    public final int code;

    public UpdateException(int type, int code, String message, Throwable cause) {
        super(message, cause);
        this.type = type;
        this.code = code;
    }
}
