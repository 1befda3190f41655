/*
 * Tests PlayerDelegate's session rules through a VdoPlayerView's player. After view.release the
 * player throws on setMediaItem, while after player.release new items are ignored without any
 * callback. Results that belong to a replaced, stopped or released session never reach listeners.
 * Every test records callbacks in order in one Events listener, and idleUntil(() -> false, n)
 * idles the loopers for n seconds so that any late post would land before the log is checked.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

import app.model.PlaybackError;
import app.player.MediaItem;
import app.player.Player;
import app.player.VdoPlayerView;
import app.player2.PlayerDelegate;

/** PlayerDelegate's state rules: packed, released, replaced and stopped sessions. */
public class PlayerDelegateTest extends HostTest {
    private final Events events = new Events();
    private VdoPlayerView view;
    private Player player;

    @Before
    public void startPlayer() throws Exception {
        view = new VdoPlayerView(context);
        view.start((v, p, complete) -> { });
        createSurface(view);
        player = view.getPlayer();
        player.addListener(events);
    }

    /**
     * Issues a fresh otp for v1 from the platform server, so this item loads and plays.
     */
    private MediaItem v1() {
        stubs.PlatformServer.Otp otp = server.issueOtp("v1");
        return new MediaItem.Builder().setUri(otp.otp).setKeyId(otp.playbackInfo).build();
    }

    /** An item the platform answers with 404 (error 5122). */
    private static MediaItem unknown() {
        // No otp is issued; the key id is base64 JSON naming the id "nope", which the platform
        // answers with 404.
        String pi = Base64.encodeToString("{\"videoId\":\"nope\"}".getBytes(), Base64.NO_WRAP);
        return new MediaItem.Builder().setUri("otp").setKeyId(pi).build();
    }

    @Test
    public void packedRejectsAndReleasedIgnoresNewItems() {
        // view.release packs the player, and setMediaItem must then throw IllegalStateException.
        view.release();
        try {
            player.setMediaItem(unknown());
            fail("setMediaItem after pack");
        } catch (IllegalStateException expected) {
        }
        // restore(null) unpacks without a saved state; after player.release, setMediaItem posts
        // nothing, so the log stays empty after a second of idling.
        view.restore(null);
        player.release();
        player.setMediaItem(unknown());
        idleUntil(() -> false, 1);
        assertTrue(events.log.toString(), events.log.isEmpty());
    }

    @Test
    public void replacedSessionResultIsDropped() {
        // The v1 load is replaced at once by the unknown item, so only the second session's "error
        // 5122" may reach listeners besides "prepared".
        player.setMediaItem(v1());
        player.setMediaItem(unknown());
        assertTrue(idleUntil(() -> events.error != null, 10));
        idleUntil(() -> false, 2);
        assertEquals(5122, events.error.code);
        for (String entry : events.log) {
            assertTrue(events.log.toString(), entry.equals("prepared") || entry.equals("error 5122"));
        }
        // A duration of 0 shows that v1's meta never set the duration after its session was
        // replaced.
        assertEquals(0, player.getDuration());
        // A late error under any other token than the current session's is dropped too.
        int size = events.log.size();
        ((PlayerDelegate) player).onError(new Object(), new PlaybackError(5120, "late", -1));
        idleUntil(() -> false, 1);
        assertEquals(size, events.log.size());
    }

    @Test
    public void errorPostedBeforeStopOrReleaseIsDropped() {
        // The raw key id is not base64 JSON, so the 4101 is posted immediately; the stop() right
        // after must drop it before it is delivered.
        MediaItem badInfo = new MediaItem.Builder().setUri("otp").setKeyId("not json").build(); // 4101, posted at once
        player.setMediaItem(badInfo);
        player.stop();
        idleUntil(() -> false, 1);
        assertFalse(events.log.toString(), events.log.contains("error 4101"));
        events.log.clear();
        player.setMediaItem(badInfo);
        // release() right after setMediaItem drops the posted error and produces no other event
        // either.
        player.release();
        idleUntil(() -> false, 1);
        assertTrue(events.log.toString(), events.log.isEmpty());
    }

    @Test
    public void stopClearsTheSessionButLoadsAgain() {
        player.setMediaItem(v1());
        // Waits until v1 is loaded, so stop() has a loaded session whose duration it must reset to
        // 0.
        assertTrue(idleUntil(() -> player.getDuration() > 0, 20));
        player.stop();
        assertEquals(0, player.getDuration());
        // Snapshot of the log; the new item must add exactly two entries, which shows the stopped
        // session added nothing late.
        List<String> before = List.copyOf(events.log);
        player.setMediaItem(unknown());
        assertTrue(idleUntil(() -> events.error != null, 10));
        assertEquals(5122, events.error.code);
        assertEquals(before.size() + 2, events.log.size());
    }
}
