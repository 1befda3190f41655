package app.player;

import app.model.DownloadStore;
import app.model.PlaybackError;
import app.model.TrackInfo;

/**
 * Controls playback of a video.
 */
public interface Player {

    void release();

    /**
     * The MediaItem carries clip, loop, mute and autoplay options along with the source.
     */
    void setMediaItem(MediaItem item);

    void setPlayWhenReady(boolean playWhenReady);

    boolean isPlaying();

    long getDuration();

    /**
     * positionMillis is in milliseconds. A MediaItem clip bounds its own startMs and endMs.
     */
    void seekTo(long positionMillis);

    long getPosition();

    TrackInfo[] getTracks();

    TrackInfo[] getSelectedTracks();

    void setSelectedTracks(TrackInfo[] tracks);

    long getBufferedPosition();

    boolean isReady();

    void addListener(PlayerListener listener);

    void stop();

    DownloadStore getVideoFormat();

    void setPlaybackSpeed(float speed);



    /**
     * Registered via addListener. Most callbacks name the MediaItem they concern.
     */
    interface PlayerListener {
        /**
         * The playback position, reported every 500 ms while it changes, from the first ready state.
         */
        void onProgress(long positionMs);

        void onPlayWhenReadyChanged(boolean playWhenReady, int reason);

        /**
         * An error before the item's first ready state; the item does not play.
         */
        void onFatalError(MediaItem item, PlaybackError error);

        void onPrepared(MediaItem item);

        void onTracksChanged(TrackInfo[] tracks, TrackInfo[] selectedTracks);

        /**
         * The item reached its first ready state.
         */
        void onLoaded(MediaItem item);

        void onError(MediaItem item, PlaybackError error);

        void onBufferedChanged(long bufferedPosition);

        void onEnded(MediaItem item);

        void onPlaybackSpeedChanged(float speed);
    }
}
