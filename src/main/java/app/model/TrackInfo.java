/*
 * Immutable description of one selectable track, plus two shared sentinel tracks.
 */
package app.model;

/**
 * A playable track. type is an ExoPlayer track type: 1 audio, 2 video, 3 text.
 */
public final class TrackInfo {
    /** Turns text tracks off when selected. */
    public static final TrackInfo TEXT_OFF = new TrackInfo("none", 3, null, -1);
    /** Returns video to adaptive selection when selected. */
    public static final TrackInfo VIDEO_AUTO = new TrackInfo("auto", 2, null, -1);

    /**
     * For tracks from LogUtil.makeTrack this is "renderer:group:track"; the sentinels' ids "none"
     * and "auto" have one part, so the LogUtil index readers return -1 for them.
     */
    public final String id;
    public final int type;
    public final String language;
    public final int bitrate;

    public TrackInfo(String id, int type, String language, int bitrate) {
        this.id = id;
        this.type = type;
        this.language = language;
        this.bitrate = bitrate;
    }
}
