/*
 * Checks the inputs of a playback and builds the session JSON that opens its OfflineHandle,
 * wrapping any JSON failure in OfflineException.
 */
package app.offline;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.LogUtil;

/**
 * Creates the analytics session (OfflineHandle) of a playback.
 */
public final class OfflineHelper {
    private OfflineHelper() {
    }

    /**
     * @param playInfo the video's id (URL-encoded) or, offline, its store id
     * @param otp      not written to the log: it is the viewer's credential
     * @param options  written with the session event
     */
    public static OfflineHandle createHandle(Context context, String playInfo, String keyId, String otp,
                                             String name, boolean online, JSONObject options)
            throws OfflineHandle.OfflineException {
        // A null context, or a null or empty playInfo, is rejected before anything is logged.
        if (context == null || LogUtil.isEmpty(playInfo)) {
            throw new OfflineHandle.OfflineException("no context or playback info");
        }
        try {
            // Only whether an otp is present goes in, as hasOtp; a null or empty otp gives false.
            JSONObject session = new JSONObject().put("video", playInfo).put("playbackInfo", keyId)
                    .put("hasOtp", !LogUtil.isEmpty(otp)).put("name", name).put("online", online)
                    .put("options", options);
            // The new handle logs this session object at once, as its event 0.
            return new OfflineHandle("VdoStats", session);
        } catch (JSONException e) {
            throw new OfflineHandle.OfflineException(e.getMessage());
        }
    }

    public static JSONObject defaultOptions(Context context) throws OfflineHandle.OfflineException {
        try {
            // deviceInfo returns text, so device is stored as a JSON string, not as a nested
            // object.
            return new JSONObject().put("device", LogUtil.deviceInfo(context));
        } catch (JSONException e) {
            throw new OfflineHandle.OfflineException(e.getMessage());
        }
    }
}
