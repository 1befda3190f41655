/*
 * Turns OfflineStore's ids JSON into a DownloadIds; a missing manifest, headers or mirrors key
 * throws JSONException.
 */
package app.download;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the ids JSON that OfflineStore keeps: {"manifest":-1,"poster":-1,"headers":[],"mirrors":[]}.
 * The poster is a number or, once enqueued, a one-element array.
 */
public final class ManifestParser {

    private final String json;

    public ManifestParser(String json) {
        this.json = json;
    }

    public DownloadIds parse() throws JSONException {
        JSONObject obj = new JSONObject(json);
        JSONArray poster = obj.optJSONArray("poster");
        // OfflineStore first writes poster as -1 and setPosterIds later writes an array: [42]
        // gives 42, [] gives -1, and -1 stays -1.
        long posterId = poster == null ? obj.getLong("poster")
                : poster.length() > 0 ? poster.getLong(0) : -1;
        return new DownloadIds(obj.getLong("manifest"), posterId,
                toLongs(obj.getJSONArray("headers")), toLongs(obj.getJSONArray("mirrors")));
    }

    private static long[] toLongs(JSONArray array) throws JSONException {
        long[] ids = new long[array.length()];
        for (int i = 0; i < ids.length; i++) ids[i] = array.getLong(i);
        return ids;
    }
}
