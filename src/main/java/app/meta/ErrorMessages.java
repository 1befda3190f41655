/*
 * Maps player error codes to fixed English messages through one switch, with no state.
 */
package app.meta;

/**
 * Short messages for the error codes the player reports.
 */
public final class ErrorMessages {
    private ErrorMessages() {
    }

    /**
     * @return the message for code, or "Error &lt;code&gt;" for a code without one
     */
    public static String get(int code) {
        // Cases run in code order; within the 51xx and 61xx ranges codes sharing their first three
        // digits cover one source, for example 5120 to 5124 for meta and 5130 to 5133 for the
        // manifest.
        switch (code) {
            case 1202: return "Playback stopped: debugging is enabled";
            case 1203: return "ExoPlayer not found";
            case 1220: return "No stream format supported on this device";
            case 1250: return "DRM error";
            case 1251: return "DRM scheme not supported";
            case 1253: return "Device not provisioned for DRM";
            case 2005: return "License request refused";
            case 3100: return "Invalid video metadata";
            case 4101: return "Invalid playback info";
            case 4102: return "Offline video not found";
            // 5110 to 5113 cover media requests, the last digit telling load failure, refusal or
            // server error, as in the meta and manifest blocks below.
            case 5110: return "Media load failed";
            case 5112: return "Media request refused";
            case 5113: return "Media server error";
            case 5120: return "Metadata fetch failed";
            case 5122: return "Metadata request refused";
            case 5123: return "Metadata server error";
            case 5124: return "Network error while fetching metadata";
            case 5130: return "Manifest load failed";
            case 5132: return "Manifest request refused";
            case 5133: return "Manifest server error";
            // 5150 to 5152 cover the license request, and 5160 and 5161 reading downloaded media
            // back.
            case 5150: return "License request failed";
            case 5151: return "Network error in the license request";
            case 5152: return "License server error";
            case 5160: return "Offline media could not be read";
            case 5161: return "Offline media file missing";
            case 6101: return "Unexpected player error";
            case 6102: return "Offline video entry is invalid";
            case 6120: return "Renderer error";
            case 6121: return "Video surface error";
            case 6122: return "Decoder initialization failed";
            case 6130: return "Media could not be parsed";
            // 6151 to 6196 are DRM and decryption failures, with 6176 to 6181 covering
            // provisioning.
            case 6151: return "DRM could not be set up";
            case 6155: return "DRM session in an illegal state";
            case 6156: return "MediaDrm state error";
            case 6157: return "MediaDrm was reset";
            case 6161: return "DRM resource busy";
            case 6163: return "Media crypto error";
            case 6164: return "License denied by the server";
            case 6166: return "Failed to get the key request";
            case 6172: return "Failed to handle the key response";
            case 6176: return "Failed to get the provision request";
            case 6177: return "Provisioning request failed";
            case 6178: return "Provisioning request refused";
            case 6179: return "Provisioning server error";
            case 6181: return "Failed to handle the provision response";
            case 6186: return "Failed to restore the offline keys";
            case 6187: return "License expired";
            case 6190: return "Decryption key not found";
            case 6191: return "Decryption key expired";
            case 6192: return "Decryption resource busy";
            case 6193: return "Insufficient output protection";
            case 6194: return "Decryption session not opened";
            case 6196: return "Decryption error";
            // An unlisted code gets a generic text: 1234 gives "Error 1234".
            default: return "Error " + code;
        }
    }
}
