/*
 * Feeds hand-built ExoPlaybackException chains to mapError on a DashPlayer and a VdoHlsPlayer and
 * checks the ErrorInfo each returns: its code, its message and, for source failures, the status
 * and URL kept in errorDetails. Small factories build source, DRM session, license callback and
 * status failures. assertCode requires the message to be the ErrorMessages entry for the code. The
 * tests cover HTTP and parser failures by URL kind, renderer and unexpected failures, codec crypto
 * errors and DRM causes nested several levels deep.
 */
package app.player2;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.MediaCodec;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.KeysExpiredException;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;

import app.meta.ErrorMessages;

/** How DashPlayer and VdoHlsPlayer turn ExoPlayer failures into error codes. */
@RunWith(RobolectricTestRunner.class)
public class ErrorMappingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Both players are used only as receivers of mapError here, and the third constructor argument
     * is passed as null.
     */
    private final DashPlayer dash = new DashPlayer(context, new SurfaceView(context), null);
    private final VdoHlsPlayer hls = new VdoHlsPlayer(context, new SurfaceView(context), null);

    /** A source failure on url: with a status (InvalidResponseCodeException) or without (-1). */
    private static ExoPlaybackException http(String url, int status) {
        DataSpec spec = new DataSpec(Uri.parse(url));
        // A negative status gives a transport failure with no response code, which the tests
        // expect to surface as statusCode -1. Any other value becomes an
        // InvalidResponseCodeException carrying that status and no headers.
        return ExoPlaybackException.createForSource(status < 0
                ? new HttpDataSource.HttpDataSourceException(new IOException("reset"), spec, 2)
                : new HttpDataSource.InvalidResponseCodeException(status, Collections.emptyMap(), spec));
    }

    private static ExoPlaybackException drm(Throwable cause) {
        return ExoPlaybackException.createForSource(new DrmSession.DrmSessionException(cause));
    }

    private static MediaDrmCallbackException callback(Throwable cause) {
        // Wraps cause the way a failed license request reaches the DRM session, with an empty data
        // spec and URI and no bytes counted as loaded.
        return new MediaDrmCallbackException(new DataSpec(Uri.EMPTY), Uri.EMPTY, Collections.emptyMap(), 0, cause);
    }

    private static HttpDataSource.InvalidResponseCodeException status(int code) {
        return new HttpDataSource.InvalidResponseCodeException(code, Collections.emptyMap(), new DataSpec(Uri.EMPTY));
    }

    private static void assertCode(int code, ErrorInfo info) {
        assertEquals(code, info.code);
        // A mapping that keeps some other message fails here; only the server-coded DRM case below
        // checks its message directly.
        assertEquals(ErrorMessages.get(code), info.message);
    }

    @Test
    public void sourceFailuresMapByManifestOrSegmentAndStatus() {
        String base = "http://127.0.0.1:1/media/v1/";
        // Each row is status, manifest code, segment code. A 404 on dash/manifest.mpd must give
        // 5132 and on dash/seg-1.m4s 5112, and the -1 row, with no status, gives 5130 and 5110.
        int[][] cases = {{404, 5132, 5112}, {503, 5133, 5113}, {-1, 5130, 5110}};
        for (int[] c : cases) {
            ErrorInfo manifest = dash.mapError(http(base + "dash/manifest.mpd", c[0]));
            assertCode(c[1], manifest);
            assertEquals(c[0], manifest.errorDetails.statusCode);
            assertEquals(base + "dash/manifest.mpd", manifest.errorDetails.url);
            assertCode(c[2], dash.mapError(http(base + "dash/seg-1.m4s", c[0])));
            // HLS .m3u8 playlists count as manifests like the .mpd, and .ts segments like .m4s, so
            // both players must give the same code for each kind of URL.
            assertCode(c[1], hls.mapError(http(base + "hls/index.m3u8", c[0])));
            ErrorInfo segment = hls.mapError(http(base + "hls/seg-1.ts", c[0]));
            assertCode(c[2], segment);
            assertEquals(c[0], segment.errorDetails.statusCode);
        }
        assertCode(6130, dash.mapError(ExoPlaybackException.createForSource(new ParserException("bad mpd"))));
        assertCode(6130, hls.mapError(ExoPlaybackException.createForSource(new ParserException("bad m3u8"))));
    }

    @Test
    public void rendererAndUnexpectedFailures() {
        Format format = new Format.Builder().setSampleMimeType("video/avc").build();
        // A codec that cannot be created, for a video/avc format with no cause, gives 6122; a
        // renderer failure of any other kind falls back to 6120.
        ExoPlaybackException init = ExoPlaybackException.createForRenderer(
                new MediaCodecRenderer.DecoderInitializationException(format, null, false, -49999));
        // The surface case nests an IllegalStateException whose message names setSurface inside a
        // RuntimeException and must map to 6121. A plain IllegalStateException with another
        // message gives the generic 6101.
        ExoPlaybackException surface = ExoPlaybackException.createForUnexpected(
                new RuntimeException(new IllegalStateException("setSurface failed")));
        ExoPlaybackException other = ExoPlaybackException.createForUnexpected(new IllegalStateException("boom"));
        for (BasePlayer player : new BasePlayer[] {dash, hls}) {
            assertCode(6122, player.mapError(init));
            assertCode(6120, player.mapError(ExoPlaybackException.createForRenderer(new Exception("other"))));
            assertCode(6121, player.mapError(surface));
            assertCode(6101, player.mapError(other));
        }
        // Pairs of MediaCodec crypto error and expected code, checked on the DASH player only; an
        // error code other than the three listed gives 6196.
        int[][] crypto = {{MediaCodec.CryptoException.ERROR_NO_KEY, 6190},
                {MediaCodec.CryptoException.ERROR_KEY_EXPIRED, 6191},
                {MediaCodec.CryptoException.ERROR_SESSION_NOT_OPENED, 6194}, {99, 6196}};
        for (int[] c : crypto) {
            assertCode(c[1], dash.mapError(ExoPlaybackException.createForRenderer(
                    new MediaCodec.CryptoException(c[0], "crypto"))));
        }
    }

    @Test
    public void drmFailuresFollowTheCauseChain() {
        HttpLicenseFetcher.RequestType key = HttpLicenseFetcher.RequestType.KEY;
        // A server code in the license answer wins, with the server's message.
        ErrorInfo refused = dash.mapError(drm(callback(
                new HttpLicenseFetcher.DrmRequestException(key, 2030, "otp not issued", 403, null))));
        assertEquals(2030, refused.code);
        assertEquals("otp not issued", refused.message);
        // The same chain reported by a renderer is mapped alike.
        assertEquals(2030, dash.mapError(ExoPlaybackException.createForRenderer(new DrmSession.DrmSessionException(callback(
                new HttpLicenseFetcher.DrmRequestException(key, 2030, "otp not issued", 403, null))))).code);
        // Transport statuses: key requests vs provisioning.
        assertCode(2005, dash.mapError(drm(callback(new HttpLicenseFetcher.DrmRequestException(key, status(403))))));
        // So with no server code, a 403 on a key request gives 2005 and a 502 gives 5152, while
        // the same 403 on a provisioning request gives 6178.
        assertCode(5152, dash.mapError(drm(callback(new HttpLicenseFetcher.DrmRequestException(key, status(502))))));
        assertCode(6178, dash.mapError(drm(callback(new HttpLicenseFetcher.DrmRequestException(
                HttpLicenseFetcher.RequestType.PROVISION, status(403))))));
        // No server code: the answer's own status decides.
        assertCode(5152, dash.mapError(drm(callback(new HttpLicenseFetcher.DrmRequestException(key, -1, null, 500, null)))));
        assertCode(6187, dash.mapError(drm(callback(new KeysExpiredException()))));
        // Here NotProvisionedException sits directly in the session failure, with no callback
        // between, and still gives 1253.
        assertCode(1253, dash.mapError(drm(new NotProvisionedException("provision"))));
        // A session failure with no cause must still map, to 1250, so walking the chain cannot
        // depend on a cause being present.
        assertCode(1250, dash.mapError(drm(null)));
    }
}
