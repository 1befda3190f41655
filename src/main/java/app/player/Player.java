package app.player;

import media.DownloadStore;
import media.PlaybackError;
import media.TrackInfo;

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
        void onDurationChanged(long durationMs);

        void onPlayWhenReadyChanged(boolean playWhenReady, int reason);

        void onMediaItemChanged(MediaItem item, PlaybackError error);

        void onPrepared(MediaItem item);

        void onTracksChanged(TrackInfo[] tracks, TrackInfo[] selectedTracks);

        void onMediaItemStopped(MediaItem item);

        void onError(MediaItem item, PlaybackError error);

        void onBufferedChanged(long bufferedPosition);

        void onEnded(MediaItem item);

        void onPlaybackSpeedChanged(float speed);
    }
}
