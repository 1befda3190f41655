/*
 * Static helpers used across the player: log wrappers around android.util.Log, string and index
 * parsing for track ids and packed indices, device and Widevine facts as JSON, watermark parsing,
 * and the Base64 license token and playback-info decoding.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.model.TrackInfo;
import app.player.MediaItem;
import app.watermark.Watermark;

/**
 * Logging and small helpers shared by the player and the download steps.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void log(String tag, String msg) {
        // String.valueOf makes a null msg print as the text null; the other wrappers below do the
        // same.
        Log.i(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return s cut to at most max characters
     */
    public static String truncate(String s, int max) {
        // A null s comes back as null; truncate("abcdef", 3) gives "abc", and a string already
        // within max is returned unchanged.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * The HTTP user agent, naming the calling component (tag) and the app's package.
     */
    public static String userAgent(Context context, String tag) {
        // Combines the Android release, ExoPlayer's library version, the package name and the tag.
        return "VdoPlayer/1.10.0 (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/"
                + ExoPlayerLibraryInfo.VERSION + " (" + context.getPackageName() + "; " + tag + ")";
    }

    /**
     * A track with id "renderer:group:track"; rendererIndex, groupIndex and trackIndex read it back.
     */
    public static TrackInfo makeTrack(int r, int g, int t, int type, Format format) {
        // For renderer 1, group 0 and track 2 the id is "1:0:2", which groupIndex reads back as 0.
        return new TrackInfo(r + ":" + g + ":" + t, type, format.language, format.bitrate);
    }

    public static int rendererIndex(String id) {
        return idPart(id, 0);
    }

    public static int groupIndex(String id) {
        return idPart(id, 1);
    }

    public static int trackIndex(String id) {
        return idPart(id, 2);
    }

    private static int idPart(String id, int index) {
        String[] parts = id == null ? new String[0] : id.split(":");
        // Anything but exactly three colon-separated parts, including null and the "none" and
        // "auto" ids, gives -1, as does a part that is not an integer.
        if (parts.length != 3) return -1;
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int periodOf(int packed) {
        // Three byte fields packed into one int: for 0x010203, periodOf gives 1, adaptationSetOf 2
        // and representationOf 3, each kept within 0..255 by the mask.
        return (packed >> 16) & 0xFF;
    }

    public static int adaptationSetOf(int packed) {
        return (packed >> 8) & 0xFF;
    }

    public static int representationOf(int packed) {
        return packed & 0xFF;
    }

    public static String stateName(int exoState) {
        switch (exoState) {
            case Player.STATE_IDLE: return "idle";
            case Player.STATE_BUFFERING: return "buffering";
            case Player.STATE_READY: return "ready";
            case Player.STATE_ENDED: return "ended";
            // Any value outside the four player states maps to unknown instead of throwing.
            default: return "unknown";
        }
    }

    /**
     * JSON text with the device's manufacturer, model, SDK level and active network type.
     */
    public static String deviceInfo(Context context) {
        String network = "none";
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no context, no connectivity service or no active network, network stays "none".
        NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
        if (active != null) network = active.getTypeName();
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("model", Build.MODEL);
        info.put("sdk", Build.VERSION.SDK_INT);
        info.put("network", network);
        return new JSONObject(info).toString();
    }

    /**
     * Reads an annotation JSON array of {"text","color":"#RRGGBB","alpha","size","x","y"}.
     */
    public static Watermark[] parseSubtitles(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        Watermark[] result = new Watermark[array.length()];
        for (int i = 0; i < result.length; i++) {
            JSONObject o = array.getJSONObject(i);
            int color;
            try {
                // A missing color defaults to white; an unparsable one is rethrown as
                // JSONException, so callers handle one exception type.
                color = Color.parseColor(o.optString("color", "#FFFFFF"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("bad color: " + o.optString("color"));
            }
            // text is required, since getString throws JSONException when it is absent; alpha
            // defaults to 1, size to 14, and x and y to 0.
            result[i] = new Watermark(o.getString("text"), color, (float) o.optDouble("alpha", 1),
                    (float) o.optDouble("size", 14), (float) o.optDouble("x", 0), (float) o.optDouble("y", 0));
        }
        return result;
    }

    /**
     * The license token: Base64 (NO_WRAP) of JSON with sdk, otp, playbackInfo, auth (when set) and
     * the Base64 key request.
     */
    public static String createToken(String sdk, MediaItem item, String auth, byte[] keyRequestData)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sdk", sdk);
        // The item's uri fills the otp field and its keyId fills the playbackInfo field.
        json.put("otp", item.uri);
        json.put("playbackInfo", item.keyId);
        if (auth != null) json.put("auth", auth);
        json.put("licenseRequest", Base64.encodeToString(keyRequestData, Base64.NO_WRAP));
        // NO_WRAP keeps both encodings free of line breaks, so the token stays on one line.
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * @param playbackInfo Base64 of {"videoId": "..."}
     * @return the video id
     */
    public static String decode(String playbackInfo) throws JSONException, UnsupportedEncodingException {
        // A missing videoId throws JSONException; input that is not valid Base64 makes
        // Base64.decode throw IllegalArgumentException.
        return new JSONObject(new String(Base64.decode(playbackInfo, Base64.DEFAULT), "UTF-8")).getString("videoId");
    }

    public static String encodePlaybackInfo(String playbackInfo) throws JSONException, UnsupportedEncodingException {
        // URL-encodes the decoded video id, so a space becomes + and reserved characters are
        // percent-escaped.
        return URLEncoder.encode(decode(playbackInfo), "UTF-8");
    }

    /**
     * Formats in meta order, except that those named by "format=&lt;name&gt;" headers come first,
     * in header order. Header formats missing from the meta are left out.
     */
    public static String[] orderFormats(String[] formats, String[] headers) {
        List<String> ordered = new ArrayList<>();
        List<String> available = Arrays.asList(formats);
        for (String header : headers) {
            if (header != null && header.startsWith("format=")) {
                String format = header.substring("format=".length());
                // Only formats the meta lists are taken, each once: for formats [dash, hls] and
                // headers [format=hls, format=x, format=hls] the result is [hls, dash].
                if (available.contains(format) && !ordered.contains(format)) ordered.add(format);
            }
        }
        for (String format : formats) {
            // The remaining formats follow in meta order; a format listed twice in the meta also
            // appears only once.
            if (!ordered.contains(format)) ordered.add(format);
        }
        return ordered.toArray(new String[0]);
    }

    public static boolean isDrmSupported() {
        return MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID);
    }

    /**
     * Widevine support, security level and version; a property that cannot be read is left out.
     */
    public static JSONObject getDrmInfo() {
        JSONObject info = new JSONObject();
        try {
            // Recorded before MediaDrm is built, so widevine is present even when construction
            // throws.
            info.put("widevine", isDrmSupported());
            MediaDrm drm = new MediaDrm(C.WIDEVINE_UUID);
            for (String property : new String[]{"securityLevel", MediaDrm.PROPERTY_VERSION}) {
                try {
                    info.put(property, drm.getPropertyString(property));
                } catch (RuntimeException ignored) {
                    // left out
                }
            }
            // Reached only when nothing escaped the loop, since failures reading single properties
            // are caught inside it.
            drm.release();
        } catch (Exception ignored) {
            // no Widevine: only what was read so far
        }
        return info;
    }

    /**
     * The debugging check is skipped only without a context to watch the settings through.
     */
    public static boolean skipMonitoring(Context context) {
        return context == null;
    }

    public static void checkExoPlayer() {
        try {
            // Probes at run time whether the ExoPlayer class is on the classpath; its absence
            // surfaces as a RuntimeException without the original cause.
            Class.forName("com.google.android.exoplayer2.SimpleExoPlayer");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("ExoPlayer not found");
        }
    }

    public static final class IdGenerator {
        private IdGenerator() {
        }

        public static int next() {
            // View.generateViewId returns ids that don't collide with build-time resource ids, so
            // they are suitable for setId on views made in code.
            return View.generateViewId();
        }
    }
}
