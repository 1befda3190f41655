package app.player2;

import app.player.MediaItem;
import app.player.Player;

import app.server.ServerResponse;

import app.watermark.Watermark;

import com.google.android.exoplayer2.text.TextOutput;

import app.offline.OfflineHandle;

import app.model.TrackInfo;

/**
 * Player extended with source, listener and text output setup; prepare() drops the listeners
 * and callbacks once the engine is stopped and released.
 */
public interface PlayerEngine extends Player {
    void setSourceInfo(PlayerEngine.SourceInfo source);
    void setVideoSizeListener(PlayerEngine.VideoSizeListener listener);
    void setTracksListener(PlayerEngine.TracksListener listener);
    void setTextOutput(TextOutput textOutput);
    void prepare();

    interface TracksListener {
        void onTracksChanged(Watermark[] tracks);
    }

    interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height, float ratio);
    }

    class SourceInfo {
        public final MediaItem mediaSource;
        public final TrackInfo[] selectedTracks;
        public final String meta;
        public final String preferredTrack;
        public final int startPosition;
        public final ServerResponse drmProvider;
        public final String offlineKeys;
        public final String subtitles;

        /**
         * The argument order differs from the field order, and the selectedTracks array is kept
         * by reference.
         */
        public SourceInfo(MediaItem mediaSource, String meta, ServerResponse drmProvider, int startPosition, String preferredTrack, TrackInfo[] selectedTracks, OfflineHandle handle, String subtitles, String offlineKeys) {
            this.mediaSource = mediaSource;
            this.meta = meta;
            this.drmProvider = drmProvider;
            this.startPosition = startPosition;
            this.preferredTrack = preferredTrack;
            this.selectedTracks = selectedTracks;
            this.subtitles = subtitles;
            this.offlineKeys = offlineKeys;
        }
    }
}
