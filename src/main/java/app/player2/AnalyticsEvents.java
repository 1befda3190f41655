/*
 * Turns player happenings into analytics calls on an OfflineHandle. Each report method returns at
 * once when the handle is null; otherwise it builds a small JSON payload (or none) and hands it to
 * one of the handle's send methods. reportError and reportLoadError share one payload shape and
 * pair it with the summary from errorJson, differing only in the event name. JSONException from
 * building payloads is caught only in reportTags, so callers of the throwing methods must handle
 * it. playerState is a pure mapping that touches no handle.
 */
package app.player2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;

import com.google.android.exoplayer2.Player;

import app.offline.OfflineHandle;

final class AnalyticsEvents {

    /**
     * Builds the summary object that sendError receives alongside the detail payload. hasError is
     * always true and the error code goes under the key vdo. err must be non-null, because its
     * fields are read directly.
     */
    private static JSONObject errorJson(ErrorInfo err) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("hasError", true);
        error.put("message", err.message);
        error.put("vdo", err.code);
        return error;
    }

    /**
     * Takes the same path as any simple event: a sendEvent with a null payload.
     */
    static void reportLoaded(OfflineHandle handle) {
        reportSimple(handle, "loaded");
    }

    static void reportVideoSize(OfflineHandle handle, int width, int height, float aspectRatio) throws JSONException {
        if (null != handle) {
            JSONObject json = new JSONObject();
            json.put("w", width);
            json.put("h", height);
            json.put("pr", aspectRatio);
            handle.sendEvent("vsize", json.toString());
        }
    }

    static void reportLicenseDuration(OfflineHandle handle, long licenseDuration, long playbackStartTime) throws JSONException {
        if (null != handle) {
            JSONObject json = new JSONObject();
            json.put("license", licenseDuration);
            json.put("playback", playbackStartTime);
            handle.sendEvent("licenseDuration", json.toString());
        }
    }

    static void reportAudioCdc(OfflineHandle handle, String cdc) throws JSONException {
        if (null != handle) {
            JSONObject json = new JSONObject();
            json.put("cdc", cdc);
            handle.sendEvent("acdc", json.toString());
        }
    }

    static void reportSessionEvent(OfflineHandle handle, String name, String category, int value, String[] tags) {
        if (null != handle) {
            handle.sendSessionEvent(name, category, value, tags);
        }
    }

    /**
     * The payload fields come from error.errorDetails, so both error and its details must be
     * non-null. The server response passes through LogUtil.truncate with 1000 before it is sent.
     * The method is identical to reportError except for the loadError event name.
     */
    static void reportLoadError(OfflineHandle handle, String str, String network, ErrorInfo error) throws JSONException {
        if (null != handle) {
            JSONObject json = new JSONObject();
            json.put("name", error.errorDetails.name);
            json.put("errorCode", error.code);
            json.put("errorClass", str);
            json.put("network", network);
            json.put("statusCode", error.errorDetails.statusCode);
            json.put("url", error.errorDetails.url);
            json.put("response", LogUtil.truncate(error.errorDetails.response, 1000));
            handle.sendError(errorJson(error), "loadError", json.toString());
        }
    }

    static void reportJson(OfflineHandle handle, JSONObject json) {
        if (null != handle) {
            handle.sendJson(json);
        }
    }

    /**
     * Either state sends a payload-less event through reportSimple, so bufferStart and bufferStop
     * differ only by name.
     */
    static void reportBuffering(OfflineHandle handle, boolean isBuffering) {
        if (null != handle) {
            reportSimple(handle,  isBuffering ? "bufferStart" : "bufferStop");
        }
    }

    /**
     * Both phases carry the same target key, so a seekComplete reports the position the caller
     * passed in, not one read from the player.
     */
    static void reportSeek(OfflineHandle handle, boolean isSeeking, int position) throws JSONException {
        if (null != handle) {
            JSONObject o = new JSONObject();
            o.put("target", position);
            handle.sendEvent(isSeeking ? "seekStart" : "seekComplete", o.toString());
        }
    }

    static void reportSimple(OfflineHandle handle, String str) {
        if (null != handle) {
            handle.sendEvent(str, null);
        }
    }

    static void reportError(OfflineHandle handle, String str, String network, ErrorInfo error) throws JSONException {
        if (null != handle) {
            JSONObject json = new JSONObject();
            json.put("name", error.errorDetails.name);
            json.put("errorCode", error.code);
            json.put("errorClass", str);
            json.put("network", network);
            json.put("statusCode", error.errorDetails.statusCode);
            json.put("url", error.errorDetails.url);
            json.put("response", LogUtil.truncate(error.errorDetails.response, 1000));
            handle.sendError(errorJson(error), "error", json.toString());
        }
    }

    static void reportMeta(OfflineHandle handle, String json) {
        if (null != handle ) {
            handle.sendEvent("gotMeta", json);
        }
    }

    static void reportMessage(OfflineHandle handle, String message) {
        if (null != handle ) {
            handle.sendMessage(message);
        }
    }

    /**
     * Applies the user id and tag list to the handle, then always forwards the raw string as a
     * tags event, whether or not it parsed.
     */
    static void reportTags(OfflineHandle handle, String jsonTags) {
        if (null != handle) {
            String tagText;
            String[] tags = null;
            try {
                JSONObject json = new JSONObject(jsonTags);
                String userID = null;
                // Both keys are optional; a missing userId leaves null for setUserTags.
                if(json.has("userId")) {
                    userID = json.getString("userId");
                }
                JSONArray tagsArray = null;
                if(json.has("tags")) {
                    tagsArray = json.getJSONArray("tags");
                }
                int numTags = 0;
                if(null != tagsArray) {
                    numTags = tagsArray.length();
                }
                // An absent or empty tags array leaves tags null rather than a zero-length array.
                // For example, {"tags":[]} gives setUserTags(userID, null).
                if(numTags > 0) {
                    tags = new String[numTags];
                }
                if(null != tags) {
                    for(int n=0; n<numTags; n++) {
                        tagText = tagsArray.getString(n);
                        tags[n] = tagText;
                    }
                }
                // This call is skipped when parsing throws partway, so a half-read object never
                // updates the handle.
                handle.setUserTags(userID, tags);
            } catch (JSONException e) {
                // malformed tags are not passed on, the raw event is still sent
            }
            handle.sendEvent("tags", jsonTags);
        }
    }

    static void reportVideoCdc(OfflineHandle handle, String cdc) throws JSONException {
        if (null != handle) {
            JSONObject json = new JSONObject();
            json.put("cdc", cdc);
            handle.sendEvent("vcdc", json.toString());
        }
    }

    /**
     * Before the first ready state gives -1. Otherwise the ended state maps to 3, playing to 1,
     * and everything else to 2.
     */
    static int playerState(boolean loaded, int playbackState, boolean playing) {
        if(!loaded) {
            return -1;
        }
        // Ended is tested before playing, so a player that reports both yields 3, not 1.
        if(playbackState == Player.STATE_ENDED) {
            return 3;
        }
        else if(playing) {
            return 1;
        }
        else {
            return 2;
        }
    }
}
