/*
 * Wraps one parsed meta JSON object and reads its fields on demand; the getters built on getX
 * throw JSONException for a missing key, while duration, bitrate and subtitles fall back to
 * defaults. OfflineStore writes meta in this same form for downloaded videos.
 */
package app.meta;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Reads the video meta JSON: title, duration, formats, manifests, DRM, license URL,
 * bitrate and side-loaded subtitles.
 */
public final class MetaParser {

    /**
     * A side-loaded WebVTT subtitle.
     */
    public static final class Track {
        public final String url, language;

        Track(String url, String language) {
            this.url = url;
            this.language = language;
        }
    }

    private final JSONObject meta;

    public MetaParser(String metaJson) throws JSONException {
        meta = new JSONObject(metaJson);
    }

    public String getTitle() throws JSONException {
        return meta.getString("title");
    }

    /**
     * @return the "duration" seconds string in milliseconds, 0 when absent
     */
    public long getDurationMs() {
        // "90" gives 90000; a non-numeric duration throws NumberFormatException.
        return meta.has("duration") ? Long.parseLong(meta.optString("duration")) * 1000 : 0;
    }

    public String[] getFormats() throws JSONException {
        JSONArray formats = meta.getJSONArray("formats");
        String[] result = new String[formats.length()];
        for (int i = 0; i < result.length; i++) result[i] = formats.getString(i);
        return result;
    }

    public String getManifest(String format) throws JSONException {
        // The format key, for example "dash", must appear under manifests.
        return meta.getJSONObject("manifests").getString(format);
    }

    /**
     * @throws JSONException when the DASH stream names no DRM
     */
    public String getDashDrm() throws JSONException {
        return meta.getJSONObject("drm").getString("dash");
    }

    public String getLicenseUrl() throws JSONException {
        return meta.getString("licenseUrl");
    }

    /**
     * @return the bitrate cap in kbps, 0 for none
     */
    public int bitrateKbps() {
        // optInt gives 0 for a missing or non-numeric value.
        return meta.optInt("bitrate", 0);
    }

    /**
     * Adds the meta's subtitles, in order, to tracks.
     */
    public void readTracks(List<Track> tracks) throws JSONException {
        JSONArray subtitles = meta.optJSONArray("subtitles");
        // Without a subtitles array, tracks is left unchanged.
        if (subtitles == null) return;
        for (int i = 0; i < subtitles.length(); i++) {
            JSONObject entry = subtitles.getJSONObject(i);
            // url is required; a missing language becomes null.
            tracks.add(new Track(entry.getString("url"), entry.optString("language", null)));
        }
    }
}
