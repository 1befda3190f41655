// Example app: the few lines that download a video for offline use through the app.download steps
// (create the entry, estimate and reserve, enqueue, license, poll progress), reporting the events.
package example;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.source.dash.DashSegmentIndex;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;

import app.download.DownloadStep;
import app.download.LicenseStep;
import app.download.OfflineStore;
import app.download.SizeEstimateStep;
import app.download.SizeEstimator;
import app.download.UpdateException;
import app.download.UpdateProgress;
import app.download.UpdateSpec;
import app.model.DownloadStore;

final class OfflineDownload {
    private OfflineDownload() {
    }

    /**
     * What to download: the DASH manifest and every init and media segment of its first period,
     * kept whole (period 0, adaptation set a, representation r packed as (a << 8) | r).
     */
    static UpdateSpec specFor(Context context, String key, JSONObject meta, String otp,
                              String playbackInfo) throws Exception {
        // The meta must name a DASH manifest; DashUtil.loadManifest fetches and parses it on the
        // calling thread.
        String mpdUrl = meta.getJSONObject("manifests").getString("dash");
        DashManifest manifest = DashUtil.loadManifest(
                new DefaultHttpDataSource.Factory().createDataSource(), Uri.parse(mpdUrl));
        ArrayList<String> inits = new ArrayList<>(), segments = new ArrayList<>();
        ArrayList<Integer> keeps = new ArrayList<>();
        // Only period 0 is walked; every representation of every adaptation set is kept.
        for (AdaptationSet set : manifest.getPeriod(0).adaptationSets) {
            for (Representation representation : set.representations) {
                // Packs adaptation set id a with the numeric format id r: a = 1, r = 3 gives 259;
                // a non-numeric format id throws NumberFormatException, and r must stay below 256
                // to keep clear of a's bits.
                keeps.add((set.id << 8) | Integer.parseInt(representation.format.id));
                inits.add(representation.getInitializationUri().resolveUriString(representation.baseUrl));
                DashSegmentIndex index = representation.getIndex();
                // Segment numbers run from the first number for count segments covering the
                // period: first 1 and count 3 give 1, 2 and 3.
                long count = index.getSegmentCount(manifest.getPeriodDurationUs(0));
                for (long n = index.getFirstSegmentNum(); n < index.getFirstSegmentNum() + count; n++) {
                    segments.add(index.getSegmentUrl(n).resolveUriString(representation.baseUrl));
                }
            }
        }
        int[] expected = new int[keeps.size()];
        for (int i = 0; i < expected.length; i++) expected[i] = keeps.get(i);
        // A type 2 entry; the duration is a seconds string turned into milliseconds, "90" giving
        // 90000, and must parse as an int.
        DownloadStore video = new DownloadStore(2, meta.getString("id"), meta.getString("title"),
                meta.optString("description"), Integer.parseInt(meta.getString("duration")) * 1000);
        // The otp and playback info travel inside the spec as one JSON string.
        JSONObject etag = new JSONObject().put("otp", otp).put("playbackInfo", playbackInfo);
        // Files go to a folder named by the key under the app's files dir, for example
        // files/v1-offline.
        String folder = new File(context.getFilesDir(), key).getPath();
        return new UpdateSpec(key, context.getPackageName(), "1", mpdUrl,
                meta.getString("licenseUrl"), etag.toString(), inits, segments, null, folder,
                "manifest.mpd", "manifest.mpd", "manifest.tmp", video, expected);
    }

    /** The steps in order; the system's download service fetches the files after run. */
    static void start(Context context, UpdateSpec spec) throws Exception {
        // createEntry must run first: the later steps are given the store and the key, and
        // OfflineStore's setters throw IllegalStateException for a key with no row; a rerun keeps
        // the existing row.
        OfflineStore store = OfflineStore.getInstance(context);
        store.createEntry(spec);
        new SizeEstimateStep(store, new SizeEstimator(), spec.key, spec).estimateAndReserve();
        new DownloadStep(context, store, spec.key, spec).run();
        new LicenseStep(context, store, spec).storeLicense();
    }

    /** One polling pass; events reach the listener on the main thread. */
    static void poll(Context context, UpdateSpec spec, UpdateProgress.Listener listener)
            throws UpdateException {
        // Runs a single checkProgress; callers poll again for later progress.
        new UpdateProgress(context, OfflineStore.getInstance(context), spec, listener).checkProgress();
    }
}
