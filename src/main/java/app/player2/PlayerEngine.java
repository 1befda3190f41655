package app.player2;

import app.player.MediaItem;
import app.player.Player;

import app.server.ServerResponse;

import app.watermark.Watermark;

import com.google.android.exoplayer2.text.TextOutput;

import app.offline.OfflineHandle;

import app.model.TrackInfo;

/**
 * Player extended with source, listener and media source factory setup; prepare() follows
 * setSourceInfo.
 */
public interface PlayerEngine extends Player {
    void setSourceInfo(PlayerEngine.SourceInfo source);
    void setVideoSizeListener(PlayerEngine.VideoSizeListener listener);
    void setTracksListener(PlayerEngine.TracksListener listener);
    void setMediaSourceFactory(TextOutput factory);
    void prepare();

    interface TracksListener {
        void onTracksChanged(Watermark[] tracks);
    }

    interface VideoSizeListener {
        void onVideoSizeChanged(int width, int height, float ratio);
    }

    class SourceInfo {
        public final MediaItem mediaSource;
        public final TrackInfo[] formats;
        public final String sourceId;
        public final String sourceUrl;
        public final int sourceType;
        public final ServerResponse drmProvider;
        public final String mimeType;
        public final String language;

        /**
         * The argument order differs from the field order: mediaType is stored as mimeType, and
         * the formats array is kept by reference.
         */
        public SourceInfo(MediaItem mediaSource, String sourceId, ServerResponse drmProvider, int sourceType, String sourceUrl, TrackInfo[] formats, OfflineHandle handle, String language, String mediaType) {
            this.mediaSource = mediaSource;
            this.sourceId = sourceId;
            this.drmProvider = drmProvider;
            this.sourceType = sourceType;
            this.sourceUrl = sourceUrl;
            this.formats = formats;
            this.language = language;
            this.mimeType = mediaType;
        }
    }
}
