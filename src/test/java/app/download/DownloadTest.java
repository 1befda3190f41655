/*
 * Exercises the offline download steps against the local platform server. spec() builds an
 * UpdateSpec for v1's DASH files and creates its OfflineStore entry; SizeEstimateStep reserves the
 * summed size, DownloadStep enqueues each file with DownloadManager, and LicenseStep stores the
 * Widevine key set. DownloadService.runPending performs the queued downloads, and UpdateProgress
 * then polls their state, writing the filtered manifest on completion. The steps share state only
 * through the OfflineStore singleton keyed by spec.key, so each one fails with 1040 when no entry
 * exists for that key. The last tests play the stored copy with the server stopped and check that
 * failed DRM helpers leave no live thread behind.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import app.HostTest;
import app.model.DownloadStore;
import app.player.MediaItem;
import app.player.VdoPlayerView;
import events.UpdateEvent;
import stubs.DownloadService;
import stubs.ShadowMediaDrm;

/** Jobs 12-15 through the app.download steps as an app runs them, job 4 on their result, and their rules. */
public class DownloadTest extends HostTest {
    /**
     * Track id arrays packed as period << 16 | adaptation set << 8 | representation: BOTH keeps 0
     * and 257 (period 0, set 1, representation 1); VIDEO keeps 0 only.
     */
    private static final int[] BOTH = {0, (1 << 8) | 1}, VIDEO = {0};
    /**
     * Thread name used to count the DRM helper threads left alive after a license attempt.
     */
    private static final String LICENSE_HELPER = "ExoPlayer:OfflineLicenseHelper";
    /**
     * Filled by poll's callback as "key EVENT" with the error code appended when it is nonzero,
     * e.g. "fail ERROR 1006".
     */
    private final List<String> events = new ArrayList<>();
    private final List<UpdateEvent> data = new ArrayList<>();

    private OfflineStore store() {
        return OfflineStore.getInstance(context);
    }

    private String etag(String otp) throws Exception {
        // The etag is JSON holding the otp together with a freshly issued playbackInfo for v1.
        return new JSONObject().put("otp", otp).put("playbackInfo", server.issueOtp("v1").playbackInfo).toString();
    }

    /** v1's DASH download as an app builds it: the manifest, init segments (headers), media segments (mirrors). */
    private UpdateSpec spec(String key, String etag, int[] keep, String... extra) throws Exception {
        // For representations 0 and 1 this lists init-r.m4s as headers and chunk-r-00001 to 00003
        // as mirrors after any extra URLs, so with the manifest there are nine files.
        String base = server.baseUrl() + "/media/v1/dash/";
        ArrayList<String> inits = new ArrayList<>(), segments = new ArrayList<>(Arrays.asList(extra));
        for (int r = 0; r < 2; r++) {
            inits.add(base + "init-" + r + ".m4s");
            for (int n = 1; n <= 3; n++) segments.add(base + "chunk-" + r + "-0000" + n + ".m4s");
        }
        UpdateSpec spec = new UpdateSpec(key, context.getPackageName(), "1", base + "manifest.mpd",
                server.baseUrl() + "/api/license/wv", etag, inits, segments, null,
                new File(context.getFilesDir(), key).getPath(), "manifest.mpd", "manifest.mpd", "manifest.tmp",
                new DownloadStore(2, "v1", "Video 1", "", 3000), keep);
        // Without this entry each step fails with 1040, as stepsWithoutAnEntryReport1040 checks.
        store().createEntry(spec);
        return spec;
    }

    private UpdateSpec spec(String key, int[] keep, String... extra) throws Exception {
        return spec(key, etag(server.issueOtp("v1").otp), keep, extra);
    }

    /** Estimate, reserve and enqueue; the download service has not run yet. */
    private UpdateSpec enqueued(String key, int[] keep, String... extra) throws Exception {
        UpdateSpec spec = spec(key, keep, extra);
        // The size estimate runs only when no extra URLs were added; the failing-download test
        // passes one.
        if (extra.length == 0) new SizeEstimateStep(store(), new SizeEstimator(), key, spec).estimateAndReserve();
        new DownloadStep(context, store(), key, spec).run();
        return spec;
    }

    /** One polling pass; the events it posted, in order. */
    private List<String> poll(UpdateSpec spec) throws Exception {
        events.clear();
        data.clear();
        // UpdateProgress reports through this callback; d.errorCode is appended only when nonzero.
        new UpdateProgress(context, store(), spec, (id, event, d) -> {
            events.add(id + " " + event + (d.errorCode != 0 ? " " + d.errorCode : ""));
            data.add(d);
        }).checkProgress();
        // A short idle lets events posted during checkProgress reach the list before it is
        // returned.
        idleUntil(() -> false, 0.05);
        return events;
    }

    private List<String> requestedUris() {
        List<String> uris = new ArrayList<>();
        // A query without filters returns every enqueued request; the URIs are sorted so the
        // comparison ignores enqueue order.
        try (Cursor c = context.getSystemService(DownloadManager.class).query(new DownloadManager.Query())) {
            while (c.moveToNext()) uris.add(c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
        }
        uris.sort(null);
        return uris;
    }

    @Test
    public void estimateReservesTheSummedSize() throws Exception {
        UpdateSpec spec = spec("est", BOTH);
        SizeEstimateStep step = new SizeEstimateStep(store(), new SizeEstimator(), spec.key, spec);
        assertTrue(step.isDownloadMissing());
        step.estimateAndReserve();
        long sum = 0;
        // Sums every served DASH file except the *00004.m4s chunks, which spec never lists because
        // n runs only from 1 to 3.
        for (File f : new File("stubs/media/v1/dash").listFiles()) if (!f.getName().endsWith("00004.m4s")) sum += f.length();
        assertEquals(sum, store().getReservedSize(spec.key));
        assertFalse(step.isDownloadMissing());
    }

    @Test
    public void downloadStepEnqueuesEachFileOnce() throws Exception {
        UpdateSpec spec = spec("enq", BOTH);
        DownloadStep step = new DownloadStep(context, store(), spec.key, spec);
        assertTrue(step.needsWork());
        step.run();
        assertFalse(step.needsWork());
        // Expected requests are the headers, the mirrors and the manifest url, one each; running
        // the step again must enqueue nothing new.
        List<String> expected = new ArrayList<>(spec.headers);
        expected.addAll(spec.mirrors);
        expected.add(spec.url);
        expected.sort(null);
        assertEquals(expected, requestedUris());
        step.run();
        assertEquals(expected, requestedUris());
    }

    @Test
    public void licenseStepStoresKeySetAndAnnotationCode() throws Exception {
        UpdateSpec spec = spec("lic", BOTH);
        LicenseStep step = new LicenseStep(context, store(), spec);
        assertTrue(step.isStored()); // documented: true while the license still has to be stored
        step.storeLicense();
        assertFalse(step.isStored());
        assertTrue(Base64.decode(store().getKeyId(spec.key), Base64.DEFAULT).length > 0);
        String annotations = new String(Base64.decode(store().getKs(spec.key), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(annotations, annotations.contains("\"text\""));
    }

    /**
     * ExoPlayer 2.14.2's DefaultDrmSession reports a key error to OfflineLicenseHelper before it
     * records it, so downloadLicense may wake, see no error and throw NullPointerException
     * (ExoPlayer issue 10329). This opens a ConditionVariable opened on a handler thread after
     * that thread's current message, so the error is recorded first.
     */
    @Implements(ConditionVariable.class)
    public static class ShadowSettledCondition {
        @RealObject private ConditionVariable real;

        @Implementation
        protected void open() {
            // myLooper() is null on a thread without a looper; there, on the main looper, or when
            // the post is refused, the condition opens directly.
            Looper looper = Looper.myLooper();
            if (looper == null || looper == Looper.getMainLooper()
                    || !new Handler(looper).post(() -> reflector(Opener.class, real).open())) {
                // The Direct reflector call reaches the real ConditionVariable.open, bypassing
                // this shadow so it does not recurse.
                reflector(Opener.class, real).open();
            }
        }

        @ForType(ConditionVariable.class)
        interface Opener {
            @Direct void open();
        }
    }

    @Test
    @Config(shadows = ShadowSettledCondition.class)
    public void licenseStepMapsRefusalsAndBadEtags() throws Exception {
        // The etag names an otp that was never issued, so the license server refuses the request.
        UpdateSpec refused = spec("refused", etag("never-issued"), BOTH);
        // Snapshot of existing helper threads; liveSince counts only the ones started afterwards
        // that are still alive.
        Set<Thread> helpers = threads(LICENSE_HELPER);
        UpdateException e = assertThrows(UpdateException.class, () -> new LicenseStep(context, store(), refused).storeLicense());
        assertEquals(1051, e.type); // the platform's 2030
        assertEquals(403, e.code);  // the HTTP status is the detail code
        // A refused license stores no key id for the entry.
        assertNull(store().getKeyId(refused.key));
        assertEquals(0, liveSince(LICENSE_HELPER, helpers)); // the failed attempt's DRM helper is released
        // The etag is truncated JSON, which fails before any license request with type 1050.
        UpdateSpec bad = spec("bad-etag", "{\"otp\":", BOTH);
        assertEquals(1050, assertThrows(UpdateException.class, () -> new LicenseStep(context, store(), bad).storeLicense()).type);
    }

    @Test
    public void progressChangesThenCompletesWithTheFilteredManifest() throws Exception {
        UpdateSpec spec = enqueued("prog", VIDEO);
        // The first poll runs before the service has downloaded anything: CHANGED at 0 percent.
        assertEquals(Arrays.asList("prog CHANGED"), poll(spec));
        assertEquals(0, data.get(0).percent);
        // Nine downloads: the manifest, two init segments and six chunks; all are fetched even
        // though VIDEO keeps one track.
        assertEquals(9, DownloadService.runPending(context));
        assertEquals(Arrays.asList("prog CHANGED", "prog COMPLETED"), poll(spec));
        assertEquals(100, data.get(1).percent);
        String manifest = store().getManifest(spec.key);
        assertNotNull(manifest);
        String mpd = new String(Files.readAllBytes(new File(manifest).toPath()), StandardCharsets.UTF_8);
        // Splitting on "<Representation" gives two parts only when exactly one Representation
        // remains.
        assertEquals(2, mpd.split("<Representation").length);
        assertTrue(mpd.contains("video/mp4") && !mpd.contains("audio/mp4"));
        // The temporary manifest is removed once the filtered one is written.
        assertFalse(new File(spec.folder, spec.tempName).exists());
    }

    @Test
    public void failedDownloadReportsError1006() throws Exception {
        // The extra missing.m4s URL is not served, so its download fails; the poll reports ERROR
        // 1006 and no manifest is stored.
        UpdateSpec spec = enqueued("fail", BOTH, server.baseUrl() + "/media/v1/dash/missing.m4s");
        DownloadService.runPending(context);
        assertEquals(Arrays.asList("fail CHANGED", "fail ERROR 1006"), poll(spec));
        assertNull(store().getManifest(spec.key));
    }

    @Test
    public void progressPercentTruncatesAndClamps() throws Exception {
        UpdateSpec under = enqueued("under", BOTH), over = enqueued("over", BOTH);
        DownloadService.runPending(context);
        long bytes = store().getReservedSize(under.key);
        // A reserve of 2 * bytes + 1 puts progress just under half, e.g. 1000 of 2001 bytes is
        // 49.97 percent, which truncates to 49.
        store().reserveSize(2 * bytes + 1, under.key); // 49.99...%
        // Half the downloaded size is reserved, e.g. 1000 of 500 bytes would be 200 percent, which
        // must clamp to 100.
        store().reserveSize(bytes / 2, over.key);      // more bytes than reserved
        poll(under);
        assertEquals(49, data.get(0).percent);
        poll(over);
        assertEquals(100, data.get(0).percent);
    }

    @Test
    public void stepsWithoutAnEntryReport1040() throws Exception {
        UpdateSpec spec = spec("kept", BOTH);
        // A copy of spec under the key "missing", for which no store entry was ever created.
        UpdateSpec missing = new UpdateSpec("missing", spec.packageName, spec.version, spec.url, spec.checksum,
                spec.etag, spec.headers, spec.mirrors, null, spec.folder, spec.fileName, spec.manifestName,
                spec.tempName, spec.store, spec.expectedStatuses);
        assertEquals(1040, assertThrows(UpdateException.class, () -> poll(missing)).type);
        assertEquals(1040, assertThrows(UpdateException.class, () -> new DownloadStep(context, store(), "missing", missing).run()).type);
        assertEquals(1040, assertThrows(UpdateException.class,
                () -> new SizeEstimateStep(store(), new SizeEstimator(), "missing", missing).isDownloadMissing()).type);
    }

    @Test
    public void offlineCopyPlaysWithoutTheNetwork() throws Exception {
        UpdateSpec spec = enqueued("offline", BOTH);
        new LicenseStep(context, store(), spec).storeLicense();
        DownloadService.runPending(context);
        assertEquals(Arrays.asList("offline CHANGED", "offline COMPLETED"), poll(spec));
        // With the server stopped, playback can only use the stored manifest, media and license.
        server.stop();
        // setLicenseServer with the download key selects the offline copy in uri mode.
        Events listener = play(new MediaItem.Builder().setLicenseServer(spec.key).build());
        assertTrue(listener.log.toString(), idleUntil(() -> listener.state == 3 || listener.error != null, 20));
        assertNull(listener.error);
        // A device that no longer holds the license: the duration query fails, its helper is still released.
        ShadowMediaDrm.reset();
        // Taken after the reset, so only helpers started by the failing playback are counted.
        Set<Thread> helpers = threads(LICENSE_HELPER);
        Events lost = play(new MediaItem.Builder().setLicenseServer(spec.key).build());
        assertTrue(lost.log.toString(), idleUntil(() -> lost.error != null, 20));
        assertEquals(0, liveSince(LICENSE_HELPER, helpers));
    }

    @Test
    public void unknownOfflineIdReports4102() {
        // No download was ever stored under this key, which maps to 4102.
        Events listener = play(new MediaItem.Builder().setLicenseServer("never-downloaded").build());
        assertTrue(idleUntil(() -> listener.error != null, 10));
        assertEquals(4102, listener.error.code);
    }

    /**
     * Plays on a fresh view: the listener is added and the item set inside the start callback,
     * which runs once createSurface has made the surface.
     */
    private Events play(MediaItem item) {
        Events listener = new Events();
        VdoPlayerView view = new VdoPlayerView(context);
        view.start((caller, player, complete) -> {
            player.addListener(listener);
            player.setMediaItem(item);
        });
        createSurface(view);
        return listener;
    }
}
