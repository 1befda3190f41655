/*
 * Immutable result of a successful auth request; the constructor is package-private, so only code
 * in app.server, such as ServerRequest, creates one.
 */
package app.server;

/**
 * The answer to an auth request: the auth token the license request carries, and the raw body.
 */
public final class ServerResponse {
    private final String authToken;
    private final String body;

    ServerResponse(String authToken, String body) {
        this.authToken = authToken;
        this.body = body;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getBody() {
        return body;
    }
}
