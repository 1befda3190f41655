// Stand-in under Robolectric for tests and the example: the Widevine device. A shadow of
// android.media.MediaDrm speaking the stand-in key exchange (JSON key requests and responses, see
// CONTRACT): sessions, keys per session, offline licenses by key set id (kept for the whole run,
// like a device; reset() forgets them), key status and properties. Listed in robolectric.properties.
package stubs;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    public static final UUID WIDEVINE = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
    private static final String[] TYPES = {null, "streaming", "offline", "release"};
    private static final Map<String, JSONObject> offlineLicenses = new HashMap<>();
    private static int nextId;

    private final Map<String, JSONObject> pendingRequests = new HashMap<>(); // by scope
    private final Map<String, JSONObject> sessionKeys = new HashMap<>();
    private final Map<String, String> properties = new HashMap<>(Map.of(
            "vendor", "Google", "version", "16.1.0", "description", "Widevine CDM (stand-in)",
            "algorithms", "AES/CBC/NoPadding,HmacSHA256", "securityLevel", "L3", "systemId", "4464",
            "deviceUniqueId", "stand-in-device"));

    /** Forgets all offline licenses. */
    public static synchronized void reset() {
        offlineLicenses.clear();
    }

    private static boolean isWidevine(byte[] uuid) {
        ByteBuffer b = ByteBuffer.wrap(uuid);
        return WIDEVINE.equals(new UUID(b.getLong(), b.getLong()));
    }

    private static String b64(byte[] data) {
        return data == null ? "" : Base64.getEncoder().encodeToString(data);
    }

    private static synchronized byte[] newId(String prefix) {
        return (prefix + ++nextId).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only the scheme UUID is checked here: mimeType and level are ignored, so every container
     * type and security level counts as supported for Widevine. On a device, the platform checks
     * them against its DRM plugin.
     */
    @Implementation
    protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType, int level) {
        return isWidevine(uuid);
    }

    @Implementation
    protected void native_setup(Object mediaDrmThis, byte[] uuid, String appPackageName)
            throws UnsupportedSchemeException {
        if (!isWidevine(uuid)) throw new UnsupportedSchemeException("only Widevine on this device");
    }

    @Implementation
    protected byte[] openSessionNative(int level) {
        return newId("session-");
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
        sessionKeys.remove(b64(sessionId));
        pendingRequests.remove(b64(sessionId));
    }

    /**
     * The key request data is UTF-8 JSON holding the type and the Base64 pssh (or the key set id
     * for a release), not the binary Widevine license request a device produces. mimeType and
     * optionalParameters are ignored, and the default URL is always empty.
     */
    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType,
            int keyType, HashMap<String, String> optionalParameters) {
        boolean release = keyType == MediaDrm.KEY_TYPE_RELEASE;
        JSONObject request = new JSONObject(Map.of("type", TYPES[keyType],
                release ? "keySetId" : "pssh", b64(release ? scope : init)));
        pendingRequests.put(b64(scope), request);
        MediaDrm.KeyRequest keyRequest = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(keyRequest, "mData", request.toString().getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(keyRequest, "mDefaultUrl", "");
        ReflectionHelpers.setField(keyRequest, "mRequestType",
                release ? MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE : MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return keyRequest;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        JSONObject request = pendingRequests.remove(b64(scope));
        if (request == null) throw new IllegalStateException("no key request pending");
        JSONObject license;
        try {
            license = new JSONObject(new String(response, StandardCharsets.UTF_8));
            String type = request.getString("type");
            String field = request.has("pssh") ? "pssh" : "keySetId";
            if (!type.equals(license.getString("type")) || !request.getString(field).equals(license.getString(field)))
                throw new DeniedByServerException("key response does not answer the key request");
            if (type.equals("release")) {
                synchronized (ShadowMediaDrm.class) {
                    offlineLicenses.remove(b64(scope));
                }
                return new byte[0];
            }
            license.getLong("licenseDurationSec");
            license.getLong("playbackDurationSec");
            license.put("issuedAtMs", SystemClock.elapsedRealtime());
        } catch (JSONException e) {
            throw new DeniedByServerException("bad key response: " + e.getMessage());
        }
        sessionKeys.put(b64(scope), license);
        if (!license.optString("type").equals("offline")) return new byte[0];
        byte[] keySetId = newId("keyset-");
        synchronized (ShadowMediaDrm.class) {
            offlineLicenses.put(b64(keySetId), license);
        }
        return keySetId;
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        JSONObject license;
        synchronized (ShadowMediaDrm.class) {
            license = offlineLicenses.get(b64(keySetId));
        }
        if (license == null) throw new IllegalArgumentException("unknown keySetId");
        sessionKeys.put(b64(sessionId), license);
    }

    /**
     * MediaDrm's removeKeys takes a session id. This one also accepts a key set id and then
     * deletes the stored offline license too, which on a device takes a release exchange or
     * removeOfflineLicense.
     */
    @Implementation
    protected void removeKeys(byte[] sessionIdOrKeySetId) {
        sessionKeys.remove(b64(sessionIdOrKeySetId));
        synchronized (ShadowMediaDrm.class) {
            offlineLicenses.remove(b64(sessionIdOrKeySetId));
        }
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        HashMap<String, String> status = new HashMap<>();
        JSONObject license = sessionKeys.get(b64(sessionId));
        if (license == null) return status;
        long elapsedSec = Math.max(0, SystemClock.elapsedRealtime() - license.optLong("issuedAtMs")) / 1000;
        status.put("LicenseType", license.optString("type").equals("offline") ? "Offline" : "Streaming");
        status.put("PlayAllowed", "True");
        status.put("LicenseDurationRemaining", "" + Math.max(0, license.optLong("licenseDurationSec") - elapsedSec));
        status.put("PlaybackDurationRemaining", "" + Math.max(0, license.optLong("playbackDurationSec") - elapsedSec));
        return status;
    }

    @Implementation
    protected String getPropertyString(String name) {
        String value = properties.get(name);
        if (value == null) throw new IllegalStateException("no property " + name);
        return value;
    }

    @Implementation
    protected void setPropertyString(String name, String value) {
        properties.put(name, value);
    }

    @Implementation
    protected byte[] getPropertyByteArray(String name) {
        return getPropertyString(name).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void setPropertyByteArray(String name, byte[] value) {
        properties.put(name, new String(value, StandardCharsets.UTF_8));
    }
}
