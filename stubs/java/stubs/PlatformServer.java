// A stand-in for the video platform, for tests and the example: a small HTTP server on 127.0.0.1
// serving OTPs, meta, HLS meta, auth, the license endpoints (token and raw Widevine stand-in key
// exchange) and the media files under stubs/media/<videoId>/ (found from the working directory).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlatformServer {
    /** An OTP issued for one video and that video's playback info (Base64 of {"videoId"}). */
    public static final class Otp {
        public final String otp, playbackInfo;

        Otp(String otp, String playbackInfo) {
            this.otp = otp;
            this.playbackInfo = playbackInfo;
        }
    }

    private interface Route {
        byte[] handle(HttpExchange ex, String rest) throws Exception;
    }

    private static final Pattern PSSH = Pattern.compile("<cenc:pssh>([^<]+)</cenc:pssh>");
    private static final Pattern SUBS = Pattern.compile("subs_(\\w+)\\.vtt");
    private final File root = new File("stubs/media");
    private final Map<String, String> otps = new ConcurrentHashMap<>();    // otp -> videoId
    private final Map<String, String[]> auths = new ConcurrentHashMap<>(); // authToken -> {otp, userId}
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private ExecutorService pool;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        route("/api/otp/", 404, 0, (ex, id) -> json(otpJson(issueOtp(id))));
        route("/api/meta/", 404, 0, (ex, id) -> json(meta(id)));
        route("/api/hls", 404, 0, this::hlsMeta);
        route("/api/auth", 403, 2040, (ex, rest) -> json(auth(new JSONObject(body(ex)))));
        route("/api/license", 403, 2030, (ex, rest) -> json(license(new JSONObject(body(ex)))));
        route("/api/license/wv", 403, 2030, (ex, rest) -> keyResponse(null, new JSONObject(body(ex))));
        route("/media/", 404, 0, this::file);
        server.start();
        System.setProperty("app.metaUrl", baseUrl() + "/api/meta/");
        System.setProperty("app.hlsMetaUrl", baseUrl() + "/api/hls?o=");
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Issues a new OTP for the video (also GET /api/otp/<videoId>); unknown videos throw. */
    public Otp issueOtp(String videoId) {
        videoDir(videoId);
        String otp = randomHex();
        otps.put(otp, videoId);
        String pi = new JSONObject(Map.of("videoId", videoId)).toString();
        return new Otp(otp, Base64.getEncoder().encodeToString(pi.getBytes(StandardCharsets.UTF_8)));
    }

    // Each route answers its bytes with 200; any exception becomes the route's failure status
    // with {"code","message"} (code left out when 0; the HLS meta failure body is Base64 too).
    private void route(String path, int failStatus, int failCode, Route r) {
        server.createContext(path, ex -> {
            try {
                String rest = ex.getRequestURI().getPath().substring(path.length());
                byte[] out = r.handle(ex, rest);
                if (out != null) send(ex, 200, out);
            } catch (Exception e) {
                Map<String, Object> err = new LinkedHashMap<>();
                if (failCode != 0) err.put("code", failCode);
                err.put("message", String.valueOf(e.getMessage()));
                byte[] b = new JSONObject(err).toString().getBytes(StandardCharsets.UTF_8);
                if (path.equals("/api/hls")) b = Base64.getEncoder().encode(b);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                send(ex, failStatus, b);
            } finally {
                ex.close();
            }
        });
    }

    private JSONObject meta(String id) throws Exception {
        File dir = videoDir(id);
        JSONObject info = new JSONObject(read(new File(dir, "info.json")));
        JSONObject m = describe(id, info).put("bitrate", info.optInt("bitrate", 0));
        JSONArray formats = new JSONArray();
        JSONObject manifests = new JSONObject();
        if (new File(dir, "dash/manifest.mpd").isFile()) {
            formats.put("dash");
            manifests.put("dash", mediaUrl(id, "dash/manifest.mpd"));
            if (psshOf(dir) != null) m.put("drm", new JSONObject().put("dash", "widevine"));
        }
        if (new File(dir, "hls/index.m3u8").isFile()) formats.put("hlse");
        JSONArray subs = new JSONArray();
        String[] names = dir.list();
        Arrays.sort(names);
        for (String name : names) {
            Matcher sm = SUBS.matcher(name);
            if (sm.matches()) subs.put(new JSONObject().put("url", mediaUrl(id, name)).put("language", sm.group(1)));
        }
        return m.put("formats", formats).put("manifests", manifests)
            .put("licenseUrl", baseUrl() + "/api/license/wv").put("subtitles", subs);
    }

    private byte[] hlsMeta(HttpExchange ex, String rest) throws Exception {
        String q = ex.getRequestURI().getRawQuery();
        String otp = q != null && q.startsWith("o=") ? java.net.URLDecoder.decode(q.substring(2), "UTF-8") : "";
        String id = otps.get(otp);
        if (id == null) throw new IllegalArgumentException("unknown otp");
        File dir = videoDir(id);
        JSONObject m = describe(id, new JSONObject(read(new File(dir, "info.json"))))
            .put("url", mediaUrl(id, "hls/index.m3u8")).put("annotations", watermark(id));
        return Base64.getEncoder().encode(m.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject auth(JSONObject req) throws Exception {
        String token = req.optString("token"), otp = req.optString("otp");
        if (token.isEmpty()) throw new IllegalArgumentException("missing token");
        if (!otps.containsKey(otp)) throw new IllegalArgumentException("unknown otp");
        String authToken = randomHex();
        auths.put(authToken, new String[] {otp, "u" + Integer.toHexString(token.hashCode())});
        return new JSONObject().put("authToken", authToken);
    }

    // Token = Base64 of {"sdk","otp","playbackInfo","auth"?,"licenseRequest"} (LogUtil.createToken).
    private JSONObject license(JSONObject req) throws Exception {
        JSONObject t = new JSONObject(utf8(b64(req.getString("token"))));
        String otp = t.getString("otp");
        String id = new JSONObject(utf8(b64(t.getString("playbackInfo")))).getString("videoId");
        if (!id.equals(otps.get(otp))) throw new IllegalArgumentException("otp not issued for video " + id);
        String user = "guest";
        if (t.has("auth")) {
            String[] a = auths.get(t.getString("auth"));
            if (a == null || !a[0].equals(otp)) throw new IllegalArgumentException("unknown auth token");
            user = a[1];
        }
        JSONObject keyRequest = new JSONObject(utf8(b64(t.getString("licenseRequest"))));
        byte[] key = keyResponse(id, keyRequest);
        String tags = new JSONObject().put("userId", user)
            .put("tags", new JSONArray().put(id).put(keyRequest.getString("type"))).toString();
        return new JSONObject().put("license", Base64.getEncoder().encodeToString(key))
            .put("annotationCode", Base64.getEncoder().encodeToString(
                watermark(user + " " + id).getBytes(StandardCharsets.UTF_8)))
            .put("reVerifyString", randomHex()).put("tags", tags);
    }

    // Widevine stand-in key exchange: answers only a pssh found in a video's MPD (that video's
    // when videoId is given); "release" requests echo their keySetId.
    private byte[] keyResponse(String videoId, JSONObject req) throws Exception {
        String type = req.getString("type");
        JSONObject out = new JSONObject().put("type", type);
        if (type.equals("release")) {
            out.put("keySetId", req.getString("keySetId"));
        } else if (type.equals("streaming") || type.equals("offline")) {
            String owner = videoOfPssh(b64(req.getString("pssh")));
            if (owner == null || (videoId != null && !videoId.equals(owner))) {
                throw new IllegalArgumentException("unknown pssh");
            }
            boolean offline = type.equals("offline");
            out.put("pssh", req.getString("pssh")).put("licenseDurationSec", offline ? 2592000 : 86400)
                .put("playbackDurationSec", offline ? 172800 : 86400);
        } else {
            throw new IllegalArgumentException("unknown request type " + type);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] file(HttpExchange ex, String rest) throws Exception {
        File f = new File(root, rest).getCanonicalFile();
        if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
            throw new FileNotFoundException(rest);
        }
        String n = f.getName();
        ex.getResponseHeaders().set("Content-Type", n.endsWith(".mpd") ? "application/dash+xml"
            : n.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : n.endsWith(".vtt") ? "text/vtt"
            : n.endsWith(".ts") ? "video/mp2t" : n.endsWith(".m4s") ? "video/mp4"
            : n.endsWith(".json") ? "application/json" : "application/octet-stream");
        if (!ex.getRequestMethod().equals("HEAD")) return Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
        ex.sendResponseHeaders(200, -1);
        return null;
    }

    private JSONObject describe(String id, JSONObject info) throws Exception {
        return new JSONObject().put("id", id).put("title", info.getString("title"))
            .put("description", info.optString("description"))
            .put("duration", String.valueOf(info.getInt("duration")));
    }

    private String watermark(String text) throws Exception {
        return new JSONArray().put(new JSONObject().put("text", text).put("color", "#FFFFFF")
            .put("alpha", 0.5).put("size", 14).put("x", 0.1).put("y", 0.1)).toString();
    }

    private String videoOfPssh(byte[] pssh) throws IOException {
        File[] dirs = root.listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (Arrays.equals(pssh, psshOf(dir))) return dir.getName();
        }
        return null;
    }

    private byte[] psshOf(File dir) throws IOException {
        File mpd = new File(dir, "dash/manifest.mpd");
        Matcher m = PSSH.matcher(mpd.isFile() ? read(mpd) : "");
        return m.find() ? b64(m.group(1).trim()) : null;
    }

    private File videoDir(String id) {
        File dir = new File(root, id);
        if (!id.matches("[\\w-]+") || !dir.isDirectory()) {
            throw new IllegalArgumentException("unknown video " + id);
        }
        return dir;
    }

    private String mediaUrl(String id, String name) {
        return baseUrl() + "/media/" + id + "/" + name;
    }

    private static JSONObject otpJson(Otp o) throws Exception {
        return new JSONObject().put("otp", o.otp).put("playbackInfo", o.playbackInfo);
    }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        if (!ex.getResponseHeaders().containsKey("Content-Type")) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static byte[] json(JSONObject o) {
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange ex) throws IOException {
        return utf8(ex.getRequestBody().readAllBytes());
    }

    private static String read(File f) throws IOException {
        return utf8(Files.readAllBytes(f.toPath()));
    }

    private static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] b64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }
}
