/*
 * Keeps one SQLite row per download key in a single shared instance. createEntry must come first:
 * the setters update by key and throw IllegalStateException when no row matches, while the string
 * getters return null instead. The download ids live as one JSON text that the id setters rewrite
 * field by field and ManifestParser reads back. markCompleted gates getManifest, which returns a
 * path only for completed rows.
 */
package app.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The offline entries, one row per UpdateSpec key: download ids (as JSON), sizes, progress,
 * completion, error, license (keyset id), annotation code and the meta offline playback reads.
 */
public final class OfflineStore extends SQLiteOpenHelper {

    private static final String TABLE = "entries";
    private static OfflineStore instance;

    /**
     * Built once on first use and shared; it keeps the application context, not the caller's.
     */
    public static synchronized OfflineStore getInstance(Context context) {
        if (instance == null) {
            instance = new OfflineStore(context.getApplicationContext());
        }
        return instance;
    }

    private OfflineStore(Context context) {
        // Database offline.db at version 1; opening it with a higher version runs onUpgrade.
        super(context, "offline.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, folder TEXT, manifest_name TEXT,"
                + " ids TEXT NOT NULL, reserved_size INTEGER NOT NULL DEFAULT 0,"
                + " downloaded INTEGER NOT NULL DEFAULT 0, percent INTEGER NOT NULL DEFAULT 0,"
                + " completed INTEGER NOT NULL DEFAULT 0, error_code INTEGER NOT NULL DEFAULT 0,"
                + " error TEXT, license TEXT, annotation_code TEXT, meta TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops every entry, with its progress and its license, then recreates the
        // empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Creates the entry for spec.key with no download ids and the meta (MetaParser's form) from
     * spec.store and spec.checksum (the license url). An existing entry is kept as it is, so a
     * rerun continues where the steps stopped.
     */
    public void createEntry(UpdateSpec spec) throws JSONException {
        // -1 and empty arrays are the not-enqueued values DownloadIds describes.
        JSONObject ids = new JSONObject().put("manifest", -1).put("poster", -1)
                .put("headers", new JSONArray()).put("mirrors", new JSONArray());
        // Copies spec.store into the JSON form MetaParser reads, with formats fixed to dash; the
        // duration is stored as whole seconds, truncating, so 90500 ms becomes "90" and reads back
        // as 90000.
        JSONObject meta = new JSONObject()
                .put("id", spec.store.id)
                .put("title", spec.store.title)
                .put("description", spec.store.description)
                .put("duration", String.valueOf(spec.store.durationMs / 1000))
                .put("licenseUrl", spec.checksum)
                .put("formats", new JSONArray().put("dash"));
        ContentValues values = new ContentValues();
        values.put("key", spec.key);
        values.put("folder", spec.folder);
        values.put("ids", ids.toString());
        values.put("meta", meta.toString());
        // CONFLICT_IGNORE leaves an existing row, with its ids and progress, untouched.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void setManifestName(String name, String key) {
        ContentValues values = new ContentValues();
        values.put("manifest_name", name);
        update(key, values);
    }

    public void setManifestId(long id, String key) throws JSONException {
        setIds(key, "manifest", id);
    }

    public void setPosterIds(long[] ids, String key) throws JSONException {
        // The poster becomes an array here, which is why ManifestParser accepts both a number and
        // an array.
        setIds(key, "poster", toArray(ids));
    }

    public void setHeaderIds(long[] ids, String key) throws JSONException {
        setIds(key, "headers", toArray(ids));
    }

    public void setMirrorIds(long[] ids, String key) throws JSONException {
        setIds(key, "mirrors", toArray(ids));
    }

    /** The ids JSON that ManifestParser reads, null without an entry. */
    public String getIdentifiers(String key) {
        return readString(key, "ids");
    }

    public void reserveSize(long size, String key) {
        ContentValues values = new ContentValues();
        values.put("reserved_size", size);
        update(key, values);
    }

    public long getReservedSize(String key) {
        try (Cursor c = query(key, "reserved_size")) {
            // Unlike the string getters, a missing row throws here, since a long has no null.
            if (!c.moveToFirst()) {
                throw new IllegalStateException("no entry " + key);
            }
            return c.getLong(0);
        }
    }

    public void saveProgress(long downloadedBytes, int percent, String key) {
        ContentValues values = new ContentValues();
        values.put("downloaded", downloadedBytes);
        values.put("percent", percent);
        update(key, values);
    }

    public void markCompleted(String key) {
        ContentValues values = new ContentValues();
        values.put("completed", 1);
        update(key, values);
    }

    /**
     * The code and the error JSON are written together; a later call replaces both.
     */
    public void saveError(int code, String errorJson, String key) {
        ContentValues values = new ContentValues();
        values.put("error_code", code);
        values.put("error", errorJson);
        update(key, values);
    }

    /** Stores the base64 keyset id. JSONException is declared for LicenseStep's catch. */
    public void setLicense(String keySetId, String key) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("license", keySetId);
        update(key, values);
    }

    public boolean hasLicense(String key) {
        // False both when no license is stored and when the key has no row.
        return readString(key, "license") != null;
    }

    public void setAnnotationCode(String code, String key) {
        ContentValues values = new ContentValues();
        values.put("annotation_code", code);
        update(key, values);
    }

    public String getMeta(String key) {
        return readString(key, "meta");
    }

    /** The stored annotation code. */
    public String getKs(String key) {
        return readString(key, "annotation_code");
    }

    /** The stored license (base64 keyset id). */
    public String getKeyId(String key) {
        return readString(key, "license");
    }

    /** Path of the filtered manifest once the entry is completed, else null. */
    public String getManifest(String key) {
        // Only completed rows match, so an unfinished download gives null; the path joins folder
        // and manifest name, for example folder/manifest.mpd.
        try (Cursor c = getReadableDatabase().query(TABLE, new String[]{"folder", "manifest_name"},
                "key = ? AND completed = 1", new String[]{key}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) + File.separator + c.getString(1) : null;
        }
    }

    /**
     * Reads, changes one field and writes back; synchronized so two setters on this instance
     * cannot both start from the same old JSON and lose each other's field.
     */
    private synchronized void setIds(String key, String field, Object value) throws JSONException {
        String ids = getIdentifiers(key);
        if (ids == null) {
            throw new IllegalStateException("no entry " + key);
        }
        ContentValues values = new ContentValues();
        values.put("ids", new JSONObject(ids).put(field, value).toString());
        update(key, values);
    }

    private static JSONArray toArray(long[] ids) {
        // An empty array gives [], which ManifestParser reads as -1 for the poster.
        JSONArray array = new JSONArray();
        for (long id : ids) array.put(id);
        return array;
    }

    private void update(String key, ContentValues values) {
        // update reports the rows changed; 0 means the key has no row.
        if (getWritableDatabase().update(TABLE, values, "key = ?", new String[]{key}) == 0) {
            throw new IllegalStateException("no entry " + key);
        }
    }

    private Cursor query(String key, String column) {
        return getReadableDatabase().query(TABLE, new String[]{column}, "key = ?",
                new String[]{key}, null, null, null);
    }

    private String readString(String key, String column) {
        try (Cursor c = query(key, column)) {
            // null for a missing row as well as for a NULL column.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
