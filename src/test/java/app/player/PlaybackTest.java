/*
 * Runs each playback job through VdoPlayerView as an app would. start() creates the view,
 * registers the start callback and creates the surface, then takes the player once the callback
 * hands it out; one Events listener records every callback. item() issues a fresh otp for v1 and
 * picks the stream format with a "format=" header. Views and engine expose no accessors for their
 * private state, so field() reads it reflectively, and layer() reaches the aspect frame's
 * children. Timing rests on idleUntil, which idles loopers until a condition holds or the given
 * seconds run out.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.provider.Settings;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import app.HostTest;
import app.model.TrackInfo;
import app.player2.PlayerEngine;
import app.player2.SurfaceContainerView;
import app.player2.VdoHlsPlayer;
import app.watermark.Watermark;
import stubs.PlatformServer;

/** One test per playback job of GUIDE section 2, through the view as an app uses it. */
public class PlaybackTest extends HostTest {
    private final Events events = new Events();
    private VdoPlayerView view;
    private Player player;

    /** What an app does: the view, start(listener), the surface; the listener hands out the player. */
    private Player start() {
        view = new VdoPlayerView(context);
        // A one-element array lets the callback lambda hand out the player.
        Player[] got = new Player[1];
        view.start((caller, p, complete) -> got[0] = p);
        createSurface(view);
        // The callback fires only after createSurface, so the wait is bounded at one second.
        assertTrue(idleUntil(() -> got[0] != null, 1));
        player = got[0];
        player.addListener(events);
        return player;
    }

    private MediaItem.Builder item(String format) {
        PlatformServer.Otp otp = server.issueOtp("v1");
        return new MediaItem.Builder().setAutoPlay(true).setUri(otp.otp).setKeyId(otp.playbackInfo)
                .setHeaders(new String[]{"format=" + format});
    }

    private void play(MediaItem item) {
        start().setMediaItem(item);
    }

    private boolean until(String event, double seconds) {
        return idleUntil(() -> events.log.contains(event), seconds);
    }

    /** The aspect frame's layer i: 0 surface, 1 watermarks, 2 subtitles. */
    private View layer(int i) {
        // The view's first child is the aspect frame holding the three layers.
        return ((ViewGroup) view.getChildAt(0)).getChildAt(i);
    }

    /** The stand-in holder has no Surface: once the engine is on it, hand it one, so frames render. */
    private void giveVideoSurface() {
        SurfaceView sv = ((SurfaceContainerView) layer(0)).surfaceView;
        ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(sv)).getFakeSurfaceHolder();
        // A Surface backed by a SurfaceTexture, handed to every registered callback through
        // surfaceCreated, so the engine gets a real surface to render into.
        Surface surface = new Surface(new SurfaceTexture(1));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback c : fake.getCallbacks()) c.surfaceCreated(holder);
    }

    private String reVerifyString() {
        // Read from the "app.license" preferences; null means no license response stored a
        // reVerifyString.
        return context.getSharedPreferences("app.license", Context.MODE_PRIVATE)
                .getString("reVerifyString", null);
    }

    private List<Cue> cues() {
        return field(layer(2), "cues");
    }

    private Watermark[] watermarks() {
        return field(layer(1), "wms");
    }

    /** The first track of the type (for text: the side-loaded "en" one, not HLS's CEA-608). */
    private TrackInfo track(TrackInfo[] tracks, int type) {
        // Type 3 is text; the "en" check skips HLS's CEA-608 text track. Returns null when no
        // track of the type exists.
        for (TrackInfo t : tracks) if (t.type == type && (type != 3 || "en".equals(t.language))) return t;
        return null;
    }

    /** A private field, for what the views and the engine show no accessor for. */
    @SuppressWarnings("unchecked")
    private <T> T field(Object o, String name) {
        // Walks up the class chain because the field may be declared on a superclass; the first
        // declaration found wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    // Job 1: the player exists only once start has run and the surface exists.
    @Test
    public void startHandsOutThePlayerOnceTheSurfaceExists() throws Exception {
        view = new VdoPlayerView(context);
        Object[] call = new Object[3];
        view.start((caller, p, complete) -> {
            call[0] = caller;
            call[1] = p;
            call[2] = complete;
        });
        idleUntil(() -> false, 0.2);
        // Before the surface exists, getPlayer throws and the callback has not run.
        assertThrows(VideoPlayer.PlayerNotReadyException.class, view::getPlayer);
        assertNull(call[0]);
        createSurface(view);
        assertTrue(idleUntil(() -> call[0] != null, 1));
        assertSame(view, call[0]);
        assertSame(view.getPlayer(), call[1]);
        // The callback's third argument, complete, is false on this first hand-out.
        assertEquals(false, call[2]);
    }

    // Job 2: a "format=hlse" header picks HLS, which plays through with every listener event.
    @Test
    public void hlsPlaysThroughWithItsEvents() {
        play(item("hlse").build());
        assertTrue(until("ended", 15));
        // Each event must appear somewhere in the log; only their presence is checked, not their
        // order.
        for (String e : new String[]{"prepared", "loaded", "state true 2", "state true 3", "progress",
                "buffered", "state true 4"}) {
            assertTrue(e + " in " + events.log, events.log.contains(e));
        }
        assertEquals("Test pattern", player.getVideoFormat().title);
        // HLS plays without the Widevine license (DASH would have stored a reVerifyString).
        assertNull(reVerifyString());
    }

    // Job 3: DASH under Widevine plays through the token license endpoint, which hands back the
    // reVerifyString and the watermark annotation.
    @Test
    public void dashPlaysUnderWidevineWithTheLicenseExtras() {
        // Without autoPlay the playback gets its analytics session, which the license's tags reach.
        play(item("dash").setAutoPlay(false).build());
        assertTrue(until("loaded", 10));
        // Without autoPlay nothing plays until playWhenReady is set after "loaded".
        player.setPlayWhenReady(true);
        assertTrue(until("ended", 15));
        assertTrue(events.log.contains("state true 3"));
        assertNull(events.error);
        assertNotNull(reVerifyString());
        Watermark[] wms = watermarks();
        assertEquals(1, wms.length);
        // The watermark text comes from the license's annotation and must end with " v1".
        assertTrue(wms[0].text, wms[0].text.endsWith(" v1"));
        // The " tags {" line shows the license's tags reached the analytics log.
        assertTrue(ShadowLog.getLogsForTag("VdoStats").stream().anyMatch(l -> l.msg.contains(" tags {")));
    }

    // Job 5: the controls act on the playing item.
    @Test
    public void controlsPauseSeekReportAndStop() {
        play(item("hlse").build());
        assertTrue(idleUntil(() -> events.state == 3, 15));
        player.setPlayWhenReady(false);
        // Pausing takes effect at once, so isPlaying is false straight after.
        assertFalse(player.isPlaying());
        player.seekTo(1000);
        // Waits for the seek to land and the player to be ready again.
        assertTrue(idleUntil(() -> player.getPosition() == 1000 && events.state == 3, 5));
        // Half a second idle while paused proves the position stays at 1000.
        idleUntil(() -> false, 0.5);
        assertEquals(1000, player.getPosition());
        // v1 lasts 3000 ms.
        assertEquals(3000, player.getDuration());
        assertTrue(player.getBufferedPosition() > 1000);
        player.setPlaybackSpeed(1.5f);
        assertTrue(until("speed 1.5", 1));
        player.setPlayWhenReady(true);
        assertTrue(player.isPlaying());
        player.stop();
        // After stop, idling five seconds must produce no "ended", and the position resets to 0.
        idleUntil(() -> false, 5);
        assertFalse(events.log.contains("ended"));
        assertEquals(0, player.getPosition());
    }

    // Job 5: play-when-ready set while the item still loads starts playback once it is ready.
    @Test
    public void playWhenReadySetWhileLoadingStartsPlayback() {
        play(item("hlse").setAutoPlay(false).build());
        // playWhenReady is set before loading finishes and must still start playback once ready.
        player.setPlayWhenReady(true);
        assertTrue(events.log.toString(), until("ended", 15));
    }

    // Job 5: an engine stopped and handed a new source releases the old source's player.
    @Test
    public void engineReleasesThePlayerOfTheStoppedSource() throws Exception {
        // Snapshot of playback threads, so only threads started by this engine are counted.
        Set<Thread> before = threads("ExoPlayer:Playback");
        VdoHlsPlayer engine = new VdoHlsPlayer(context, new SurfaceView(context), null);
        engine.addListener(events);
        // The engine is driven directly, without a view, with "{}" as the meta text.
        engine.setSourceInfo(new PlayerEngine.SourceInfo(item("hlse").build(), "{}", null, 0, null, null, null, null, null));
        assertTrue(idleUntil(() -> events.state == 3, 15));
        engine.stop();
        assertTrue(idleUntil(() -> events.state == 1, 5));
        engine.setSourceInfo(new PlayerEngine.SourceInfo(item("hlse").build(), "{}", null, 0, null, null, null, null, null));
        assertTrue(idleUntil(() -> events.state == 3, 15));
        // Only one new playback thread is still alive, so the stopped source's player was
        // released.
        assertEquals(1, liveSince("ExoPlayer:Playback", before));
    }

    // Job 6: track listing and selection, preferred text language and the bitrate settings.
    @Test
    public void tracksAreListedAndSelected() {
        // A bitrate of 40 with forced lowest bitrate; the selector must get 40 * 1000 = 40_000 as
        // maxVideoBitrate.
        play(item("dash").setLanguage("en").setBitrate(40).setForceLowestBitrate(true).build());
        assertTrue(idleUntil(() -> events.state == 3, 15));
        TrackInfo[] tracks = player.getTracks();
        TrackInfo text = track(tracks, 3);
        assertNotNull(track(tracks, 2));
        assertNotNull(track(tracks, 1));
        assertEquals("en", text.language);
        // the preferred language picked the text track
        assertEquals(text.id, track(player.getSelectedTracks(), 3).id);
        // TEXT_OFF deselects text; the wait confirms no text track stays selected.
        player.setSelectedTracks(new TrackInfo[]{TrackInfo.TEXT_OFF});
        assertTrue(idleUntil(() -> track(player.getSelectedTracks(), 3) == null, 1));
        // Selecting text together with VIDEO_AUTO brings text back and keeps a video track
        // selected.
        player.setSelectedTracks(new TrackInfo[]{text, TrackInfo.VIDEO_AUTO});
        assertTrue(idleUntil(() -> track(player.getSelectedTracks(), 3) != null, 1));
        assertNotNull(track(player.getSelectedTracks(), 2));
        // the cap (kbps) and the forced lowest bitrate reach the selector, and the video still plays
        DefaultTrackSelector selector = field(field(field(player, "current"), "player"), "trackSelector");
        DefaultTrackSelector.Parameters p = selector.getParameters();
        assertEquals(40_000, p.maxVideoBitrate);
        assertTrue(p.forceLowestBitrate);
        assertTrue(until("ended", 15));
    }

    // Job 7: the meta's WebVTT is a text track whose cues reach the SubtitleView; the HLS meta's
    // annotations reach the WatermarkView.
    @Test
    public void sideLoadedSubtitlesAndHlsWatermarksReachTheView() {
        play(item("hlse").build());
        assertTrue(idleUntil(() -> events.state == 3, 15));
        TrackInfo text = track(player.getTracks(), 3);
        assertEquals("en", text.language);
        player.setSelectedTracks(new TrackInfo[]{text});
        // once played through, the selected WebVTT is loaded; a seek clears the cues, playing shows one
        assertTrue(until("ended", 15));
        // Seeking after the end clears the cues; playing on must show a cue again within three
        // seconds.
        player.seekTo(0);
        assertTrue(idleUntil(() -> cues().isEmpty(), 1));
        assertTrue(idleUntil(() -> !cues().isEmpty(), 3));
        // The cue must be one of the two WebVTT sentences.
        assertTrue(cues().get(0).text.toString().matches("A (test pattern appears|steady tone plays)\\."));
        Watermark[] wms = watermarks();
        assertEquals(1, wms.length);
        assertEquals("v1", wms[0].text);
    }

    // Job 8: release saves the position and text choice; restore takes them back (paused, so the
    // position stays where it resumed).
    @Test
    public void restoreResumesPositionAndTextTrack() {
        play(item("hlse").setAutoPlay(false).build());
        assertTrue(idleUntil(() -> events.state == 3, 15));
        player.setSelectedTracks(new TrackInfo[]{track(player.getTracks(), 3)});
        player.seekTo(1500);
        assertTrue(idleUntil(() -> player.getPosition() == 1500 && events.state == 3, 5));
        // Taken before release, which saves the position and text choice into this state.
        PlaybackState state = view.getLastPlaybackState();
        view.release();
        // Reset so the wait below sees the restored playback reach state 3, not the old value.
        events.state = 0;
        view.restore(state);
        assertTrue(idleUntil(() -> events.state == 3, 15));
        assertEquals(1500, player.getPosition());
        assertNotNull(track(player.getSelectedTracks(), 3));
    }

    // Job 9: the video's aspect ratio sizes the aspect frame under stretch mode 1 only.
    @Test
    public void videoSizeSetsTheAspectFrame() {
        play(item("hlse").build());
        assertTrue(until("state true 1", 5));
        giveVideoSurface();
        View frame = view.getChildAt(0);
        // Both dimensions measure at exactly 400; the 4:3 video then gives 400 * 3 / 4 = 300 as
        // the frame height.
        int exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        assertTrue(idleUntil(() -> {
            view.measure(exactly, exactly);
            return frame.getMeasuredHeight() == 300;
        }, 15));
        assertEquals(400, frame.getMeasuredWidth());
        view.setVideoStretchMode(2);
        // Mode 3 is refused, so mode stays 2, under which the frame fills the full 400.
        view.setVideoStretchMode(3);
        assertEquals(2, view.getVideoStretchMode());
        view.measure(exactly, exactly);
        assertEquals(400, frame.getMeasuredHeight());
        // Back in mode 1 the video's aspect ratio sizes the frame again.
        view.setVideoStretchMode(1);
        view.measure(exactly, exactly);
        assertEquals(300, frame.getMeasuredHeight());
    }

    // Job 10: meta and license failures reach the listeners with their mapped codes.
    @Test
    public void metaAndLicenseFailuresReachTheListeners() {
        // Key id naming the unknown video "nope", which the platform answers with 404, mapped to
        // 5122.
        String unknown = Base64.encodeToString("{\"videoId\":\"nope\"}".getBytes(), Base64.NO_WRAP);
        start().setMediaItem(new MediaItem.Builder().setUri("x").setKeyId(unknown).build());
        assertTrue(events.log.toString(), until("error 5122", 5));
        // A DASH item with an otp that was never issued reaches the license request, which fails
        // with fatal 2030 before the player is ever ready.
        player.setMediaItem(item("dash").setUri("not-issued").build());
        assertTrue(events.log.toString(), until("fatal 2030", 15));
        assertFalse(events.log.contains("state true 3"));
    }

    // Job 10: with debugging on playback stops with 1202, unless the item skips the check.
    @Test
    public void debuggingStopsPlaybackUnlessSkipped() {
        // Turns on ADB debugging in global settings, which stops playback with 1202.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        play(item("hlse").build());
        assertTrue(events.log.toString(), until("error 1202", 5));
        idleUntil(() -> false, 5);
        assertFalse(events.log.toString(), events.log.contains("ended"));
        events.log.clear();
        // The same player with skipNetworkCheck set must play through without reporting 1202
        // again.
        player.setMediaItem(item("hlse").setSkipNetworkCheck(true).build());
        assertTrue(events.log.toString(), until("ended", 15));
        assertFalse(events.log.contains("error 1202"));
    }
}
