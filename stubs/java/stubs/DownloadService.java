// Stand-in under Robolectric for tests and the example: the system download service. runPending()
// downloads each request enqueued on the app's DownloadManager (kept by Robolectric's
// ShadowDownloadManager) that has not run yet, from its URL (with its headers) to its destination
// file, and sets its status (STATUS_SUCCESSFUL / STATUS_FAILED), size and bytes so far, which
// DownloadManager.query then reports.
package stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

public final class DownloadService {
    private DownloadService() {}

    /** Runs the requests not yet run (status 0 or STATUS_PENDING) and returns how many ran. */
    public static int runPending(Context context) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(dm);
        int ran = 0;
        try (Cursor cursor = dm.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                ShadowRequest request = Shadow.extract(shadow.getRequest(id));
                if (request.getStatus() != 0 && request.getStatus() != DownloadManager.STATUS_PENDING) continue;
                download(request);
                ran++;
            }
        }
        return ran;
    }

    private static void download(ShadowRequest request) {
        request.setStatus(DownloadManager.STATUS_RUNNING);
        long bytes = 0;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.addRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() >= 400) throw new java.io.IOException("HTTP " + connection.getResponseCode());
            request.setTotalSize(connection.getContentLengthLong());
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; bytes += n) {
                    out.write(buffer, 0, n);
                    request.setBytesSoFar(bytes + n);
                }
            }
            request.setTotalSize(bytes);
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            // Any failure, an HTTP status of 400 or above included, sets STATUS_FAILED at once
            // with no reason given, whereas the system service also reports a reason.
            request.setStatus(DownloadManager.STATUS_FAILED);
        }
    }
}
