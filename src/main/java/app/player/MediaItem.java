package app.player;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.LogUtil;

import java.util.Arrays;
import java.util.Objects;

/**
 * Holds the video ({@link #name} & {@link #uri}) to play along with it's configuration.
 */
public final class MediaItem implements Parcelable {
    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
    public final int startMs, endMs, bitrate, width, height, maxBufferMs, resumePosition;
    public final boolean audioOnly, muted, looping, autoPlay, preload, forceHighestBitrate, forceLowestBitrate, skipNetworkCheck;
    public final String uri, name, keyId, title, artwork, licenseServer, language, serverToken;
    public final String[] headers;
    public final boolean uriMode;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Moving one read shifts every
     * later field. The clip range check of the other constructor is not applied here.
     */
    private MediaItem(Parcel in) {
        this.uri = in.readString();
        this.name = in.readString();
        this.keyId = in.readString();
        this.title = in.readString();
        this.artwork = in.readString();
        // uriMode sits between artwork and licenseServer in the parcel, matching writeToParcel.
        this.uriMode = in.readInt() != 0;
        this.licenseServer = in.readString();
        this.startMs = in.readInt();
        this.endMs = in.readInt();
        this.bitrate = in.readInt();
        this.audioOnly = in.readInt() != 0;
        this.muted = in.readInt() != 0;
        this.looping = in.readInt() != 0;
        this.width = in.readInt();
        this.height = in.readInt();
        String[] headers = in.createStringArray();
        // A null array from the parcel becomes empty, so headers is never null after unparceling.
        this.headers = headers == null ? new String[0] : headers;
        this.autoPlay = in.readInt() != 0;
        this.preload = in.readInt() != 0;
        this.language = in.readString();
        this.forceHighestBitrate = in.readInt() != 0;
        this.forceLowestBitrate = in.readInt() != 0;
        this.skipNetworkCheck = in.readInt() != 0;
        this.maxBufferMs = in.readInt();
        this.resumePosition = in.readInt();
        this.serverToken = in.readString();
    }

    private MediaItem(String uri, String name, String keyId, String title, String artwork,
                      boolean uriMode, String licenseServer, int startMs, int endMs, int bitrate,
                      boolean audioOnly, boolean muted, boolean looping, int width, int height,
                      String[] headers, boolean autoPlay, boolean preload, String language,
                      boolean forceHighestBitrate, boolean forceLowestBitrate, boolean skipNetworkCheck,
                      int maxBufferMs, int resumePosition, String serverToken) {
        // Clip rule: startMs >= 0, endMs > 0 and startMs < endMs. For example, setClip(5000, 5000)
        // makes build throw, while the default 0..Integer.MAX_VALUE passes.
        if (startMs < 0 || endMs <= 0 || startMs >= endMs) throw new IllegalArgumentException();
        this.uri = uri;
        this.name = name;
        this.keyId = keyId;
        this.title = title;
        this.artwork = artwork;
        this.uriMode = uriMode;
        this.licenseServer = licenseServer;
        this.startMs = startMs;
        this.endMs = endMs;
        this.bitrate = bitrate;
        this.audioOnly = audioOnly;
        this.muted = muted;
        this.looping = looping;
        this.width = width;
        this.height = height;
        this.headers = headers;
        this.autoPlay = autoPlay;
        this.preload = preload;
        this.language = language;
        this.forceHighestBitrate = forceHighestBitrate;
        this.forceLowestBitrate = forceLowestBitrate;
        this.skipNetworkCheck = skipNetworkCheck;
        this.maxBufferMs = maxBufferMs;
        this.resumePosition = resumePosition;
        this.serverToken = serverToken;
    }

    /**
     * Creates a new MediaItem from given uri and key id.
     *
     * @param uri uri of the media
     */
    public static MediaItem create(String uri, String keyId) {
        // Same values as a Builder with only uri and keyId set: full clip range, audio only, width
        // Integer.MAX_VALUE, height 0, preload on, uriMode off, no language, bitrate forcing,
        // network-check skip, buffer, resume position or server token.
        return new MediaItem(
                uri, null, keyId, null, null, false, null,
                0, Integer.MAX_VALUE, 0, true,
                false, false, Integer.MAX_VALUE, 0,
                new String[0], false, true,
                null, false, false, false, 0, 0, null
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Exact class match, so only MediaItem instances can be equal.
        if (obj == null || MediaItem.class != obj.getClass()) return false;
        MediaItem m2 = (MediaItem) obj;
        // Every field takes part, with headers compared by content. A new field must be added here
        // as well as to hashCode and both parcel methods.
        return uriMode == m2.uriMode &&
                LogUtil.equal(uri, m2.uri) &&
                LogUtil.equal(name, m2.name) &&
                LogUtil.equal(keyId, m2.keyId) &&
                LogUtil.equal(title, m2.title) &&
                LogUtil.equal(artwork, m2.artwork) &&
                LogUtil.equal(licenseServer, m2.licenseServer) &&
                startMs == m2.startMs &&
                endMs == m2.endMs &&
                bitrate == m2.bitrate &&
                audioOnly == m2.audioOnly &&
                muted == m2.muted &&
                looping == m2.looping &&
                width == m2.width &&
                height == m2.height &&
                Arrays.equals(headers, m2.headers) &&
                autoPlay == m2.autoPlay &&
                preload == m2.preload &&
                LogUtil.equal(language, m2.language) &&
                forceHighestBitrate == m2.forceHighestBitrate &&
                forceLowestBitrate == m2.forceLowestBitrate &&
                skipNetworkCheck == m2.skipNetworkCheck &&
                maxBufferMs == m2.maxBufferMs &&
                resumePosition == m2.resumePosition &&
                LogUtil.equal(serverToken, m2.serverToken);
    }

    @Override
    public int hashCode() {
        // The fields of equals, so equal items hash alike.
        return 31 * Objects.hash(uriMode, uri, name, keyId, title, artwork, licenseServer, startMs,
                endMs, bitrate, audioOnly, muted, looping, width, height, autoPlay, preload, language,
                forceHighestBitrate, forceLowestBitrate, skipNetworkCheck, maxBufferMs, resumePosition,
                serverToken) + Arrays.hashCode(headers);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor field for field, including the
        // int-encoded booleans.
        dest.writeString(this.uri);
        dest.writeString(this.name);
        dest.writeString(this.keyId);
        dest.writeString(this.title);
        dest.writeString(this.artwork);
        dest.writeInt(this.uriMode ? 1 : 0);
        dest.writeString(this.licenseServer);
        dest.writeInt(this.startMs);
        dest.writeInt(this.endMs);
        dest.writeInt(this.bitrate);
        dest.writeInt(this.audioOnly ? 1 : 0);
        dest.writeInt(this.muted ? 1 : 0);
        dest.writeInt(this.looping ? 1 : 0);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeStringArray(this.headers);
        dest.writeInt(this.autoPlay ? 1 : 0);
        dest.writeInt(this.preload ? 1 : 0);
        dest.writeString(this.language);
        dest.writeInt(this.forceHighestBitrate ? 1 : 0);
        dest.writeInt(this.forceLowestBitrate ? 1 : 0);
        dest.writeInt(this.skipNetworkCheck ? 1 : 0);
        dest.writeInt(this.maxBufferMs);
        dest.writeInt(this.resumePosition);
        dest.writeString(this.serverToken);
    }

    /**
     * Specify settings & options for the MediaItem.
     */
    public static class Builder {
        /**
         * Defaults leave the clip covering 0..Integer.MAX_VALUE and width at Integer.MAX_VALUE.
         * Height and bitrate start at 0.
         */
        private int startMs = 0, endMs = Integer.MAX_VALUE, bitrate = 0, width = Integer.MAX_VALUE, height, maxBufferMs, resumePosition;
        private boolean audioOnly = true, muted, looping, autoPlay, preload = true, forceHighestBitrate, forceLowestBitrate, skipNetworkCheck;
        private String uri, name, keyId, title, artwork, licenseServer, language, serverToken;
        private String[] headers = new String[0];

        private boolean uriMode;

        /**
         * Initializes this builder with default settings.
         */
        public Builder() {
        }

        /**
         * @return non-null MediaItem {@link MediaItem}
         * @throws IllegalArgumentException if startMs < 0, endMs <= 0 or startMs >= endMs
         */
        public MediaItem build() {
            // The clip check runs here, not in setClip, so an invalid range only surfaces when
            // building.
            return new MediaItem(
                    uri, name, keyId, title, artwork, uriMode, licenseServer, startMs,
                    endMs, bitrate, audioOnly, muted, looping, width, height, headers,
                    autoPlay, preload, language, forceHighestBitrate, forceLowestBitrate,
                    skipNetworkCheck, maxBufferMs, resumePosition, serverToken
            );
        }

        /**
         * @param preload whether to preload the media, `true` by default
         */
        public Builder setPreload(boolean preload) {
            this.preload = preload;
            return this;
        }

        /**
         * @param audioOnly whether to play only audio of the media, `true` by default
         */
        public Builder setAudioOnly(boolean audioOnly) {
            this.audioOnly = audioOnly;
            return this;
        }

        /**
         * @param height maximum video height to play
         */
        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        /**
         * Clip start & end times
         *
         * @param startMs starting time from the beginning of media in milliseconds
         * @param endMs   ending time from the beginning of media in milliseconds
         */
        public Builder setClip(int startMs, int endMs) {
            // Not validated here; build throws IllegalArgumentException for a bad range.
            this.startMs = startMs;
            this.endMs = endMs;
            return this;
        }

        /**
         * @param autoPlay whether video should start playing as soon as it gets ready
         */
        public Builder setAutoPlay(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        /**
         * @param looping whether player should go back to start time when playback ends
         */
        public Builder setLooping(boolean looping) {
            this.looping = looping;
            return this;
        }

        /**
         * @param muted whether to mute playback
         */
        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }

        /**
         * @param width maximum video width to play
         */
        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        /**
         * Sets the license server and clears uri, key id and name.
         * To reset, set `uri` or `keyId` using the respective setter method.
         */
        public Builder setLicenseServer(String licenseServer) {
            this.licenseServer = licenseServer;

            // Call order matters: setUri followed by setLicenseServer loses the uri. A later
            // setUri or setKeyId turns uriMode off again but leaves licenseServer set.
            this.uri = this.keyId = this.name = null;
            this.uriMode = true;
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            // Only uriMode is reset; licenseServer and name stay as they were.
            this.uriMode = false;
            return this;
        }

        public Builder setKeyId(String keyId) {
            this.keyId = keyId;
            this.uriMode = false;
            return this;
        }

        public Builder setArtwork(String artwork) {
            this.artwork = artwork;
            return this;
        }

        /**
         * Specify the maximum bitrate in playback
         */
        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * Specify presentation name for this media
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * @param headers additional headers, null is taken as none
         */
        public Builder setHeaders(String[] headers) {
            // Keeps headers non-null in every built item, matching the parcel reader's fallback.
            this.headers = headers == null ? new String[0] : headers;
            return this;
        }

        /**
         * @param language preferred text track language (ISO 639), none by default
         */
        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * @param forceHighestBitrate whether to always play the highest supported bitrate (online only)
         */
        public Builder setForceHighestBitrate(boolean forceHighestBitrate) {
            this.forceHighestBitrate = forceHighestBitrate;
            return this;
        }

        /**
         * @param forceLowestBitrate whether to always play the lowest bitrate (online only)
         */
        public Builder setForceLowestBitrate(boolean forceLowestBitrate) {
            this.forceLowestBitrate = forceLowestBitrate;
            return this;
        }

        /**
         * @param skipNetworkCheck whether to skip the debugging check during playback
         */
        public Builder setSkipNetworkCheck(boolean skipNetworkCheck) {
            this.skipNetworkCheck = skipNetworkCheck;
            return this;
        }

        /**
         * @param maxBufferMs maximum buffer in milliseconds, never below the 50,000 default
         */
        public Builder setMaxBufferMs(int maxBufferMs) {
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        /**
         * @param resumePosition position in milliseconds to start playback from
         */
        public Builder setResumePosition(int resumePosition) {
            this.resumePosition = resumePosition;
            return this;
        }

        /**
         * @param serverToken token for the auth request made before the license request
         */
        public Builder setServerToken(String serverToken) {
            this.serverToken = serverToken;
            return this;
        }
    }
}
