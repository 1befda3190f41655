/*
 * Holds a video's type, id, title, description and duration as immutable values; OfflineStore
 * copies them into the meta JSON of an offline entry.
 */
package app.model;

import java.util.Objects;

/**
 * Describes a video: how it is played (type), its id, title, description and duration.
 */
public final class DownloadStore {
    public final int type;
    public final String id;
    public final String title;
    public final String description;
    public final int durationMs;

    public DownloadStore(int type, String id, String title, String description, int durationMs) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.description = description;
        this.durationMs = durationMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DownloadStore that = (DownloadStore) o;
        // Equal when all five fields match, with the strings compared null-safely; hashCode hashes
        // the same five fields, so equal objects hash alike.
        return type == that.type && durationMs == that.durationMs && Objects.equals(id, that.id)
                && Objects.equals(title, that.title) && Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, title, description, durationMs);
    }
}
