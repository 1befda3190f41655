/*
 * Shared JUnit base for Robolectric tests. Before each test it resets ShadowMediaDrm, registers
 * FakeDecoders and starts a fresh PlatformServer, which is stopped after the test. The helpers
 * drive the main looper's fake clock, count named threads to see whether players shut their
 * workers down, create the video surface, and record listener callbacks in order.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.model.PlaybackError;
import app.model.TrackInfo;
import app.player.MediaItem;
import app.player.Player;
import app.player.VdoPlayerView;
import app.player2.SurfaceContainerView;
import stubs.FakeDecoders;
import stubs.PlatformServer;
import stubs.ShadowMediaDrm;

/** Base of the tests that run under Robolectric against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected PlatformServer server;

    @Before
    public void startHost() throws Exception {
        // Reset at the start of each test so no DRM state carries over from an earlier test.
        ShadowMediaDrm.reset();
        FakeDecoders.register();
        server = new PlatformServer();
        server.start();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /** Runs the main looper until the condition holds or the given seconds of its clock pass. */
    protected static boolean idleUntil(BooleanSupplier condition, double seconds) {
        // Steps the looper clock 10 ms at a time: 2 seconds allows 200 steps, with the condition
        // checked before each.
        for (long ms = 0; ms < seconds * 1000; ms += 10) {
            if (condition.getAsBoolean()) return true;
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                // The short real sleep gives threads outside the looper, which the fake clock does
                // not drive, time to post their results.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the time runs out, so a condition met by the final step still
        // counts.
        return condition.getAsBoolean();
    }

    /** The live threads of that name (ExoPlayer names the threads of its players and helpers). */
    protected static Set<Thread> threads(String name) {
        Set<Thread> found = new HashSet<>();
        // Thread.getAllStackTraces gives a snapshot of the threads; isAlive drops any that ended
        // since it was taken.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals(name) && t.isAlive()) found.add(t);
        return found;
    }

    /** How many threads of that name, started since the snapshot, are still alive half a second on. */
    protected static int liveSince(String name, Set<Thread> before) throws InterruptedException {
        int live = 0;
        for (Thread t : threads(name)) {
            if (before.contains(t)) continue;
            // join waits at most 500 ms per thread, so three surviving threads cost up to 1.5
            // seconds.
            t.join(500);
            if (t.isAlive()) live++;
        }
        return live;
    }

    /** What the system does once the view is on screen: its video surface is created. */
    protected static void createSurface(VdoPlayerView view) {
        // Depends on the view's layout: its first child's first child is a SurfaceContainerView,
        // whose surfaceView is used.
        SurfaceView surface = ((SurfaceContainerView) ((ViewGroup) view.getChildAt(0)).getChildAt(0)).surfaceView;
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback with the fake holder, as the system
        // would once the view is shown.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    }

    /** Records what a player's listeners report, in order. */
    protected static final class Events implements Player.PlayerListener {
        /**
         * A thread-safe list and volatile fields, since callbacks may arrive on other threads
         * while the test reads them.
         */
        public final List<String> log = new CopyOnWriteArrayList<>();
        public volatile int state;
        public volatile PlaybackError error;
        public volatile TrackInfo[] tracks;

        public Events() {
        }

        @Override public void onProgress(long positionMs) { log.add("progress"); }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int state) { this.state = state; log.add("state " + playWhenReady + " " + state); }
        /**
         * Fatal and non-fatal errors both overwrite error; only the log tells them apart.
         */
        @Override public void onFatalError(MediaItem item, PlaybackError error) { this.error = error; log.add("fatal " + error.code); }
        @Override public void onPrepared(MediaItem item) { log.add("prepared"); }
        @Override public void onTracksChanged(TrackInfo[] tracks, TrackInfo[] selected) { this.tracks = tracks; log.add("tracks"); }
        @Override public void onLoaded(MediaItem item) { log.add("loaded"); }
        @Override public void onError(MediaItem item, PlaybackError error) { this.error = error; log.add("error " + error.code); }
        @Override public void onBufferedChanged(long bufferedPosition) { log.add("buffered"); }
        @Override public void onEnded(MediaItem item) { log.add("ended"); }
        @Override public void onPlaybackSpeedChanged(float speed) { log.add("speed " + speed); }
    }
}
