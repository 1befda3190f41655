// Example app: an Activity that embeds VdoPlayerView, starts it and plays what its intent names (an
// otp and playback info online, or an offline id), printing what the view's and player's listeners
// report. ExampleRun runs it under Robolectric against the stand-ins in stubs/.
package example;

import android.app.Activity;
import android.os.Bundle;

import java.util.Arrays;

import app.model.PlaybackError;
import app.model.TrackInfo;
import app.player.MediaItem;
import app.player.Player;
import app.player.VdoPlayerView;
import app.player.VideoPlayer;

public class PlayerActivity extends Activity implements VideoPlayer.Listener, Player.PlayerListener {
    public static final String EXTRA_OTP = "otp", EXTRA_PLAYBACK_INFO = "playbackInfo",
            EXTRA_OFFLINE_ID = "offlineId", EXTRA_FORMAT = "format";

    /**
     * Set in onStateChanged, null before it runs.
     */
    VdoPlayerView playerView;
    Player player;
    /**
     * state, ended and error are written by the listener callbacks and polled by ExampleRun's
     * waits; volatile makes each write visible to a reader on another thread.
     */
    volatile int state;
    volatile boolean ended;
    volatile PlaybackError error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerView = new VdoPlayerView(this);
        setContentView(playerView);
        // start is given this activity, which implements VideoPlayer.Listener; the Player arrives
        // later in onStateChanged.
        playerView.start(this);
    }

    @Override
    public void onStateChanged(VideoPlayer caller, Player player, boolean complete) {
        print("player available");
        this.player = player;
        // Listens before setting the media item so events from loading it are not missed.
        player.addListener(this);
        MediaItem.Builder builder = new MediaItem.Builder().setAutoPlay(true);
        String offlineId = getIntent().getStringExtra(EXTRA_OFFLINE_ID);
        // An offline id is passed through setLicenseServer; otherwise the otp goes in as the uri,
        // the playback info as the key id and the format as a "format=hlse" or "format=dash"
        // header.
        if (offlineId != null) {
            builder.setLicenseServer(offlineId);
        } else {
            builder.setUri(getIntent().getStringExtra(EXTRA_OTP))
                    .setKeyId(getIntent().getStringExtra(EXTRA_PLAYBACK_INFO))
                    .setHeaders(new String[]{"format=" + getIntent().getStringExtra(EXTRA_FORMAT)});
        }
        player.setMediaItem(builder.build());
    }

    @Override
    public void onPrepared(MediaItem item) {
        print("prepared");
    }

    @Override
    public void onLoaded(MediaItem item) {
        print("loaded (first ready state), duration " + player.getDuration() + " ms");
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int playbackState) {
        // Keeps the latest playback state; ExampleRun waits for 3.
        state = playbackState;
        print("playWhenReady " + playWhenReady + ", state " + playbackState);
    }

    @Override
    public void onProgress(long positionMs) {
        print("position " + positionMs + " ms");
    }

    @Override
    public void onBufferedChanged(long bufferedPosition) {
        print("buffered " + bufferedPosition + " ms");
    }

    @Override
    public void onTracksChanged(TrackInfo[] tracks, TrackInfo[] selectedTracks) {
        print("tracks " + describe(tracks) + ", selected " + describe(selectedTracks));
    }

    @Override
    public void onPlaybackSpeedChanged(float speed) {
        print("speed " + speed);
    }

    @Override
    public void onEnded(MediaItem item) {
        // Lets ExampleRun's final wait finish.
        ended = true;
        print("ended");
    }

    @Override
    public void onError(MediaItem item, PlaybackError error) {
        // Both error kinds are stored, so either one stops ExampleRun's waits.
        this.error = error;
        print("error " + error.code + ": " + error.message);
    }

    @Override
    public void onFatalError(MediaItem item, PlaybackError error) {
        this.error = error;
        print("fatal error " + error.code + ": " + error.message);
    }

    static String describe(TrackInfo[] tracks) {
        // Each track prints as "id (type n, language)", the language left out when null; an empty
        // array gives "[]".
        String[] names = new String[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            names[i] = tracks[i].id + " (type " + tracks[i].type
                    + (tracks[i].language != null ? ", " + tracks[i].language : "") + ")";
        }
        return Arrays.toString(names);
    }

    static void print(String line) {
        // Every line carries the [example] prefix, setting it apart from other test output.
        System.out.println("[example] " + line);
    }
}
