/*
 * Drives the player's meta loading into each failure branch and checks the error code and HTTP
 * status its listeners receive. A local HttpServer answers by the video id in the request path,
 * and tests point the app.metaUrl and app.hlsMetaUrl system properties at it before playing.
 * failure() builds a MediaItem whose key id is base64 JSON naming the video, then waits for the
 * shared Events listener to record an error. The app.metaUrl value is captured before each test
 * and written back after it, so the first assertion of a test still reaches the default endpoint.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import app.player.MediaItem;
import app.player.Player;
import app.player.VdoPlayerView;

/** LoadSpecPreparer's meta failures as the player's listeners hear them. */
public class MetaFailureTest extends HostTest {
    /**
     * Shared with failure(), which clears its error before each play so every wait sees only the
     * new failure.
     */
    private final Events events = new Events();
    private Player player;
    private HttpServer meta;
    private String metaUrl;

    @Before
    public void startPlayer() throws Exception {
        metaUrl = System.getProperty("app.metaUrl");
        // A meta service answering by video id: a server error, a non-JSON body, HLS only, no playable format.
        meta = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        meta.createContext("/meta/", ex -> {
            // substring(6) drops the six characters of "/meta/", so "/meta/e500" yields the id
            // "e500".
            String id = ex.getRequestURI().getPath().substring(6);
            // "text" gets an HTML body, "hls" gets JSON whose only format is "hlse", and any other
            // id gets JSON listing only "smooth".
            String body = id.equals("text") ? "<html>not json</html>"
                    : "{\"id\":\"x\",\"title\":\"x\",\"duration\":\"3\",\"formats\":[\"" + (id.equals("hls") ? "hlse" : "smooth")
                    + "\"],\"manifests\":{}}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only "e500" gets status 500, still with the JSON body; the other ids get 200 with a
            // fixed Content-Length.
            ex.sendResponseHeaders(id.equals("e500") ? 500 : 200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        // An HLS meta service answering an error without a body.
        meta.createContext("/hls", ex -> {
            // A length of -1 tells the server to send no response body at all.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        meta.start();
        // The start callback is empty: the player is taken straight from the view once the surface
        // exists.
        VdoPlayerView view = new VdoPlayerView(context);
        view.start((v, p, complete) -> { });
        createSurface(view);
        player = view.getPlayer();
        player.addListener(events);
    }

    @After
    public void restoreMetaUrl() {
        System.setProperty("app.metaUrl", metaUrl);
        meta.stop(0);
    }

    /** Plays the video id (or a raw key id) and returns the code and HTTP status reported. */
    private String failure(String videoId, String keyId) {
        // Without this reset, an error left from the previous call would satisfy the wait at once.
        events.error = null;
        // A null keyId is built from the id, e.g. "e500" becomes base64 (no line wrap) of
        // {"videoId":"e500"}; a given keyId is used as is.
        if (keyId == null) keyId = Base64.encodeToString(("{\"videoId\":\"" + videoId + "\"}").getBytes(), Base64.NO_WRAP);
        player.setMediaItem(new MediaItem.Builder().setUri("otp").setKeyId(keyId).build());
        assertTrue(videoId, idleUntil(() -> events.error != null, 10));
        // Formats the result as code and status, e.g. "5123 500".
        return events.error.code + " " + events.error.httpStatusCode;
    }

    @Test
    public void httpFailuresMapByStatusOrTransport() throws Exception {
        // This runs before app.metaUrl is changed, so the default endpoint answers "nope" with
        // 404.
        assertEquals("5122 404", failure("nope", null));
        System.setProperty("app.metaUrl", "http://127.0.0.1:" + meta.getAddress().getPort() + "/meta/");
        assertEquals("5123 500", failure("e500", null));
        System.setProperty("app.hlsMetaUrl", "http://127.0.0.1:" + meta.getAddress().getPort() + "/hls?o=");
        // The "hls" meta names only "hlse", so the HLS meta URL is queried next, and its bodiless
        // 503 maps to the same code as the meta 500.
        assertEquals("5123 503", failure("hls", null));
        int closed;
        // Binding port 0 and closing the socket leaves a port where nothing listens, so the
        // request fails at the transport level; only the code is compared because no status is
        // asserted.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        System.setProperty("app.metaUrl", "http://127.0.0.1:" + closed + "/meta/");
        assertEquals(5124, Integer.parseInt(failure("v1", null).split(" ")[0]));
    }

    @Test
    public void badInputsMapToTheirCodes() {
        // The key id decodes to "not json", so loading fails before any request and the status
        // stays -1.
        assertEquals("4101 -1", failure("bad playback info",
                Base64.encodeToString("not json".getBytes(), Base64.NO_WRAP)));
        System.setProperty("app.metaUrl", "http://127.0.0.1:" + meta.getAddress().getPort() + "/meta/");
        // "text" gets the HTML body and maps to 3100; "none" gets JSON listing only "smooth" and
        // maps to 1220.
        assertEquals("3100 -1", failure("text", null));
        assertEquals("1220 -1", failure("none", null));
    }
}
