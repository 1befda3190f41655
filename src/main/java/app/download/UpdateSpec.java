/*
 * Holds one update's identity, source URL, headers and mirrors, the folder and file names used on
 * disk, the target store and the statuses passed to the manifest filter. All fields are final, but
 * the constructor stores the given lists and array without copying them, so later changes to them
 * show through. equals and hashCode cover every field, comparing lists by element and the status
 * array by content.
 */
package app.download;

import java.util.ArrayList;
import java.util.Arrays;

import app.model.DownloadStore;

public final class UpdateSpec {
    public final String key;
    public final String packageName;
    public final String version;
    public final String url;
    public final String checksum;
    public final String etag;

    /**
     * equals and hashCode dereference headers and mirrors directly, so both must be non-null.
     */
    public final ArrayList<String> headers;
    public final ArrayList<String> mirrors;

    public final String mirrorUrl;
    public final String folder;
    public final String fileName;
    public final String manifestName;
    public final String tempName;

    public final DownloadStore store;
    /**
     * Compared by content in equals and hashed with Arrays.hashCode, not by identity.
     */
    public final int[] expectedStatuses;

    public UpdateSpec(String key, String packageName, String version,
                      String url, String checksum, String etag,
                      ArrayList<String> headers, ArrayList<String> mirrors,
                      String mirrorUrl, String folder, String fileName,
                      String manifestName, String tempName,
                      DownloadStore store, int[] expectedStatuses) {
        this.key = key;
        this.packageName = packageName;
        this.version = version;
        this.url = url;
        this.checksum = checksum;
        this.etag = etag;
        this.headers = headers;
        this.mirrors = mirrors;
        this.mirrorUrl = mirrorUrl;
        this.folder = folder;
        this.fileName = fileName;
        this.manifestName = manifestName;
        this.tempName = tempName;
        this.store = store;
        this.expectedStatuses = expectedStatuses;
    }

    /**
     * key, packageName, headers and mirrors are called without a null check, so a null in one of
     * them throws NullPointerException. All other fields compare two nulls as equal.
     */
    @Override public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        UpdateSpec that = (UpdateSpec) obj;

        if (!key.equals(that.key)) return false;
        if (!packageName.equals(that.packageName)) return false;
        if (version != null ? !version.equals(that.version) : that.version != null) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        if (checksum != null ? !checksum.equals(that.checksum) : that.checksum != null) return false;
        if (etag != null ? !etag.equals(that.etag) : that.etag != null) return false;
        if (!headers.equals(that.headers)) return false;
        if (!mirrors.equals(that.mirrors)) return false;
        if (mirrorUrl != null ? !mirrorUrl.equals(that.mirrorUrl) : that.mirrorUrl != null) return false;
        if (folder != null ? !folder.equals(that.folder) : that.folder != null) return false;
        if (fileName != null ? !fileName.equals(that.fileName) : that.fileName != null) return false;
        if (manifestName != null ? !manifestName.equals(that.manifestName) : that.manifestName != null) return false;
        if (tempName != null ? !tempName.equals(that.tempName) : that.tempName != null) return false;
        if (store != null ? !store.equals(that.store) : that.store != null) return false;
        // Arrays.equals treats two null arrays as equal and compares non-null ones element by
        // element.
        return Arrays.equals(expectedStatuses, that.expectedStatuses);
    }

    /**
     * Mixes the same fields as equals in the same order, with multiplier 31, so equal specs hash
     * alike. A null optional field adds 0, and key, packageName, headers and mirrors must be
     * non-null here too.
     */
    @Override public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + packageName.hashCode();
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (checksum != null ? checksum.hashCode() : 0);
        result = 31 * result + (etag != null ? etag.hashCode() : 0);
        result = 31 * result + headers.hashCode();
        result = 31 * result + mirrors.hashCode();
        result = 31 * result + (mirrorUrl != null ? mirrorUrl.hashCode() : 0);
        result = 31 * result + (folder != null ? folder.hashCode() : 0);
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + (manifestName != null ? manifestName.hashCode() : 0);
        result = 31 * result + (tempName != null ? tempName.hashCode() : 0);
        result = 31 * result + (store != null ? store.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(expectedStatuses);
        return result;
    }
}
