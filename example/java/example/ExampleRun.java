// Runs the example app under Robolectric (its host here) against the stand-ins in stubs/:
//   mvn -B -q test -Dtest=ExampleRun -Dexample="<hls|dash|download|offline> <video>"
// (see README). It plays the video (online or after downloading it) and prints the events.
package example;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import app.HostTest;
import app.download.UpdateSpec;
import app.model.TrackInfo;
import app.player.PlaybackState;
import stubs.DownloadService;
import stubs.PlatformServer;

public class ExampleRun extends HostTest {

    @Test
    public void run() throws Exception {
        // Reads the words of the example property, defaulting to "hls v1"; with "dash v2 refused"
        // the mode is dash, the video v2 and the third word refused.
        String[] args = System.getProperty("example", "hls v1").trim().split("\\s+");
        String mode = args[0], video = args.length > 1 ? args[1] : "v1";
        Intent intent = new Intent(context, PlayerActivity.class);
        if (mode.equals("hls") || mode.equals("dash")) {
            // Fallbacks for a video the platform does not know: a fixed otp and base64 playback
            // info naming the video, NO_WRAP keeping it on one line, so the player still starts
            // and reports the platform's error.
            String otp = "unknown-otp", playbackInfo = android.util.Base64.encodeToString(
                    ("{\"videoId\":\"" + video + "\"}").getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            try {
                PlatformServer.Otp issued = server.issueOtp(video);
                // A third word "refused" plays with an otp the platform never issued.
                otp = args.length > 2 && args[2].equals("refused") ? "not-issued" : issued.otp;
                playbackInfo = issued.playbackInfo;
            } catch (IllegalArgumentException unknownVideo) {
                // An unknown video is a harmless mistake: the platform answers with its error.
                PlayerActivity.print("unknown video " + video);
            }
            // Online play passes the otp, playback info and format; hls asks for the "hlse" format
            // and dash for "dash", which PlayerActivity turns into a "format=" header.
            intent.putExtra(PlayerActivity.EXTRA_OTP, otp)
                    .putExtra(PlayerActivity.EXTRA_PLAYBACK_INFO, playbackInfo)
                    .putExtra(PlayerActivity.EXTRA_FORMAT, mode.equals("hls") ? "hlse" : "dash");
        } else {
            // Any mode but hls or dash downloads first; "download" stops there, and any other word
            // plays the download by its key, for example "v1-offline".
            UpdateSpec spec = download(video);
            if (mode.equals("download")) return;
            intent.putExtra(PlayerActivity.EXTRA_OFFLINE_ID, spec.key);
        }
        play(intent);
    }

    private UpdateSpec download(String video) throws Exception {
        PlatformServer.Otp otp = server.issueOtp(video);
        JSONObject meta = new JSONObject(get(server.baseUrl() + "/api/meta/" + video));
        UpdateSpec spec = OfflineDownload.specFor(context, video + "-offline", meta, otp.otp, otp.playbackInfo);
        OfflineDownload.start(context, spec);
        PlayerActivity.print("download enqueued, license stored; files fetched: " + DownloadService.runPending(context));
        // A one-element array lets the listener lambda set the flag, since a captured local must
        // stay unchanged.
        final boolean[] done = {false};
        OfflineDownload.poll(context, spec, (id, event, data) -> {
            PlayerActivity.print("download " + event + " " + data.percent + "% of " + data.totalBytes
                    + " bytes" + (data.errorCode != 0 ? ", error " + data.errorCode : ""));
            done[0] = true;
        });
        // The download is polled once; if no event arrives within the wait, the spec is still
        // returned and play goes ahead.
        idleUntil(() -> done[0], 5);
        return spec;
    }

    private void play(Intent intent) throws Exception {
        // setup drives the activity through create and resume, so onCreate has started the view
        // before its surface is created.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        createSurface(activity.playerView);
        // Goes on only once state 3 was reported with no error; a timeout or an error ends the run
        // before the controls are tried.
        if (!idleUntil(() -> activity.state == 3 || activity.error != null, 20) || activity.error != null) return;

        PlayerActivity.print("controls: tracks " + PlayerActivity.describe(activity.player.getTracks()));
        activity.player.setSelectedTracks(new TrackInfo[]{TrackInfo.TEXT_OFF});
        activity.player.setPlaybackSpeed(1.5f);
        activity.player.setPlayWhenReady(false);
        activity.player.seekTo(1000);
        // The condition is never true, so this only idles for the given span to let the seek and
        // pause events arrive.
        idleUntil(() -> false, 0.5);
        PlayerActivity.print("controls: paused at " + activity.player.getPosition() + " ms, playing " + activity.player.isPlaying());
        activity.player.setPlayWhenReady(true);
        idleUntil(() -> activity.player.getPosition() >= 1500, 10);

        // The state is taken before release, and state is reset to 0 below so the next wait passes
        // only on a fresh state 3 after restore, not the one seen before release.
        PlaybackState state = activity.playerView.getLastPlaybackState();
        activity.playerView.release();
        PlayerActivity.print("released at " + state.positionMs + " ms; restoring");
        activity.state = 0;
        activity.playerView.restore(state);
        idleUntil(() -> activity.state == 3 || activity.error != null, 20);
        PlayerActivity.print("restored at " + activity.player.getPosition() + " ms");
        idleUntil(() -> activity.ended || activity.error != null, 20);
        activity.player.stop();
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole body one token; an empty body leaves no token and
            // next() throws.
            return s.useDelimiter("\\A").next();
        }
    }
}
