/*
 * Bundles a media item, a position in milliseconds, a label and tracks in final fields, which
 * VdoPlayerView hands out and takes back to resume.
 */
package app.player;

import app.model.TrackInfo;

public final class PlaybackState {
    public final MediaItem media;
    public final long positionMs;
    public final String label;
    public final TrackInfo[] tracks;

    public PlaybackState(MediaItem media, long positionMs, String label, TrackInfo[] tracks) {
        this.media = media;
        this.positionMs = positionMs;
        this.label = label;
        this.tracks = tracks;
    }
}
