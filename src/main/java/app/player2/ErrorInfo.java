/*
 * Holds one player error in final fields: its numeric code, display message and LoadErrorInfo
 * details, as mapError builds them.
 */
package app.player2;

public final class ErrorInfo {
    public final int code;
    public final String message;
    public final LoadErrorInfo errorDetails;

    public ErrorInfo(int code, String message, LoadErrorInfo errorDetails) {
        this.code = code;
        this.message = message;
        this.errorDetails = errorDetails;
    }
}
