/*
 * Reserves storage for an offline download: estimateAndReserve collects the optional mirrorUrl,
 * the main url and all header and mirror urls, asks SizeEstimator for their combined size and
 * records a positive total in OfflineStore under identifier. isDownloadMissing reads that
 * reservation back and reports true while none above zero exists, which tells a caller whether
 * estimateAndReserve still has to run. Estimation failures use error type 1015, store failures
 * 1040.
 */
package app.download;

import android.database.sqlite.SQLiteException;

import app.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Estimates the total size of all download urls and stores it as the reserved size.
 */
public class SizeEstimateStep {

    private final OfflineStore store;
    private final SizeEstimator estimator;
    private final String identifier;
    private final UpdateSpec config;
    public SizeEstimateStep(OfflineStore store, SizeEstimator estimator, String identifier, UpdateSpec config) {
        this.store = store;
        this.estimator = estimator;
        this.identifier = identifier;
        this.config = config;
    }

    public void estimateAndReserve() throws UpdateException {
        ArrayList<String> urls = new ArrayList<>();
        String mirrorUrl = config.mirrorUrl;
        if (mirrorUrl != null) {
            urls.add(mirrorUrl);
        }
        urls.add(config.url);
        urls.addAll(config.headers);
        urls.addAll(config.mirrors);

        long totalSize;
        try {
            totalSize = estimator.estimate(urls);
        } catch (IOException e) {
            throw new UpdateException(1015, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        // A zero or negative estimate is treated as failure, so nothing is reserved and
        // isDownloadMissing keeps returning true.
        if (totalSize <= 0) {
            throw new UpdateException(1015, -1, "size estimate failed", null);
        }
        LogUtil.info("SizeEst", "total " + totalSize);
        try {
            store.reserveSize(totalSize, identifier);
        } catch (SQLiteException | IllegalStateException e) {
            throw new UpdateException(1040, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    public boolean isDownloadMissing() throws UpdateException {
        try {
            long reserved = store.getReservedSize(identifier);
            return reserved <= 0;
        } catch (SQLiteException | IllegalStateException e) {
            throw new UpdateException(1040, -1,
                e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }
}
