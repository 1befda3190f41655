/*
 * Runs HttpLicenseFetcher against a local JDK HttpServer that records each posted body and answers
 * every request with the status and body the test last set. refusal drives a failing key request
 * and returns the DrmRequestException beneath it. retryDelay then asks a policy about that
 * exception. The tests check that a 403 body's code stops retries, that a grant is decoded and its
 * token built from the MediaItem, and that wrapping mode fails first.
 */
package app.player2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import app.player.MediaItem;

/** The token license request: refusals, retry policy, success and the wrapping mode. */
@RunWith(RobolectricTestRunner.class)
public class HttpLicenseFetcherTest {
    private final List<String> posted = new ArrayList<>();
    /**
     * Filled through the fetcher's last constructor argument; the grant test shows it receives the
     * raw answer text.
     */
    private final List<String> responses = new ArrayList<>();
    private final ExoMediaDrm.KeyRequest request = new ExoMediaDrm.KeyRequest("req".getBytes(), "");
    /**
     * Its URI and key ID come back in the posted token as otp and playbackInfo.
     */
    private final MediaItem item = new MediaItem.Builder().setUri("otp1").setKeyId("pi1").build();
    private HttpServer server;
    /**
     * These are written by the test thread and read on the server's handler thread, hence
     * volatile. Each test sets both before any request.
     */
    private volatile int status;
    private volatile String answer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which fetcher() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/license", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The reply length is the body's byte count; in this API 0 would mean a chunked reply,
            // but every answer here has content.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpLicenseFetcher fetcher(boolean useWrapping) {
        return new HttpLicenseFetcher(useWrapping, true, item, null,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/license", null, responses::add);
    }

    /** The key request's failure for the given answer, and the retry delay the policy gives it. */
    private HttpLicenseFetcher.DrmRequestException refusal(int status, String answer) {
        this.status = status;
        this.answer = answer;
        try {
            // Only MediaDrmCallbackException is caught, so a request that succeeds ends in the
            // AssertionError below and any other failure escapes the test.
            fetcher(false).executeKeyRequest(C.WIDEVINE_UUID, request);
            throw new AssertionError("no failure for " + status);
        } catch (MediaDrmCallbackException e) {
            // The cast fails the test if the cause is not a DrmRequestException.
            return (HttpLicenseFetcher.DrmRequestException) e.getCause();
        }
    }

    private static long retryDelay(LoadErrorHandlingPolicy policy, Exception e) {
        // LoadErrorInfo takes an IOException, so the cast limits this to such failures. No load
        // event or media data is given, and 3 is the error count.
        return policy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(null, null, (java.io.IOException) e, 3));
    }

    @Test
    public void refusalsCarryTheServerCodeAndDecideTheRetry() {
        HttpLicenseFetcher.LoadErrorPolicy policy = new HttpLicenseFetcher.LoadErrorPolicy();
        HttpLicenseFetcher.DrmRequestException coded = refusal(403, "{\"code\":2030,\"message\":\"otp not issued\"}");
        assertEquals(2030, coded.errorCode);
        assertEquals("otp not issued", coded.errorMessage);
        assertEquals(403, coded.statusCode);
        assertEquals(C.TIME_UNSET, retryDelay(policy, coded));

        HttpLicenseFetcher.DrmRequestException uncoded = refusal(403, "{\"message\":\"no\"}");
        assertEquals(-1, uncoded.errorCode);
        long fallback = retryDelay(new DefaultLoadErrorHandlingPolicy(), uncoded);
        assertNotEquals(C.TIME_UNSET, fallback);
        // Without a code the policy gives whatever the default policy gives, checked first not to
        // be TIME_UNSET so the equality shows a real retry.
        assertEquals(fallback, retryDelay(policy, uncoded));

        // Only a 403 body is read for a code.
        HttpLicenseFetcher.DrmRequestException serverError = refusal(500, "{\"code\":2030}");
        assertEquals(-1, serverError.errorCode);
        assertEquals(500, serverError.statusCode);
    }

    @Test
    public void grantReturnsTheDecodedLicense() throws Exception {
        status = 200;
        answer = "{\"license\":\"" + Base64.getEncoder().encodeToString("key".getBytes()) + "\",\"tags\":\"t\"}";
        assertArrayEquals("key".getBytes(), fetcher(false).executeKeyRequest(C.WIDEVINE_UUID, request));
        assertEquals(List.of(answer), responses);
        // The posted token names the item and carries the key request.
        JSONObject token = new JSONObject(new String(Base64.getDecoder().decode(
                new JSONObject(posted.get(0)).getString("token")), StandardCharsets.UTF_8));
        assertEquals("otp1", token.getString("otp"));
        assertEquals("pi1", token.getString("playbackInfo"));
        assertArrayEquals("req".getBytes(), Base64.getDecoder().decode(token.getString("licenseRequest")));
    }

    @Test
    public void wrappingFailsEveryKeyRequestOffline() {
        status = 200;
        // A valid grant is set so that any failure must come from the fetcher itself.
        answer = "{\"license\":\"a2V5\"}";
        try {
            fetcher(true).executeKeyRequest(C.WIDEVINE_UUID, request);
            fail();
        } catch (MediaDrmCallbackException e) {
            assertTrue(e.getCause() instanceof KeysExpiredException);
        }
        // Nothing was posted and the sink was never called, so wrapping mode fails before the
        // network is used.
        assertTrue(posted.isEmpty());
        assertTrue(responses.isEmpty());
    }
}
