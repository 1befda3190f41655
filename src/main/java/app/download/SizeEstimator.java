/*
 * Adds up the sizes the server reports for each URL, one HEAD request at a time, closing each
 * connection before the next.
 */
package app.download;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sums the Content-Length of the URLs, one HEAD request each. A failed request or a missing
 * length fails the estimate.
 */
public class SizeEstimator {

    public long estimate(List<String> urls) throws IOException {
        long total = 0;
        for (String url : urls) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                conn.setRequestMethod("HEAD");
                int status = conn.getResponseCode();
                long length = conn.getContentLengthLong();
                // Any non-2xx status or unknown length fails the whole estimate; 200 with 1000
                // bytes and 200 with 500 bytes give 1500, and an empty list gives 0.
                if (status / 100 != 2 || length < 0) {
                    throw new IOException("no size for " + url + " (HTTP " + status + ")");
                }
                total += length;
            } finally {
                conn.disconnect();
            }
        }
        return total;
    }
}
