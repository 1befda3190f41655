/*
 * Numbers and logs the analytics events of one playback under a fixed tag instead of sending them
 * anywhere. The constructor writes the session as event 0, and every send method funnels into the
 * synchronized write, which stamps the next sequence number. markSecond collects watched seconds
 * in a bit set. release writes a closing summary and then sets closed, after which write and
 * markSecond ignore everything.
 */
package app.offline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.BitSet;

import app.util.LogUtil;

/**
 * The analytics session of one playback. There is no analytics server: every event gets the next
 * sequence number and is written to the log. After release or close, events are dropped.
 */
public final class OfflineHandle {

    public static class OfflineException extends Exception {
        public OfflineException(String message) {
            super(message);
        }
    }

    private final String tag;
    private final BitSet watchedSeconds = new BitSet();
    private int sequence;
    private boolean closed;

    OfflineHandle(String tag, JSONObject session) {
        this.tag = tag;
        write("session", session.toString());
    }

    /**
     * Stats as sendStats takes them (as JSON text).
     */
    public static JSONObject buildStats(int sequence, int positionSec, int bufferSec, int playerState,
                                        int countedSeconds, int playedSeconds, double speed,
                                        boolean buffering, boolean muted, int errors, int stalls,
                                        boolean visible, boolean foreground, boolean online)
            throws JSONException {
        // Static and stateless: it neither reads nor advances any handle's sequence, so the caller
        // passes sequenceNumber in itself.
        return new JSONObject().put("sequence", sequence).put("position", positionSec)
                .put("buffer", bufferSec).put("playerState", playerState)
                .put("countedSeconds", countedSeconds).put("playedSeconds", playedSeconds)
                .put("speed", speed).put("buffering", buffering).put("muted", muted)
                .put("errors", errors).put("stalls", stalls).put("visible", visible)
                .put("foreground", foreground).put("online", online);
    }

    /**
     * @return the number the next event gets (the number of events written so far)
     */
    public synchronized int sequenceNumber() {
        return sequence;
    }

    public void sendEvent(String name, String json) {
        write(name, json);
    }

    public void sendSessionEvent(String name, String category, int value, String[] tags) {
        // The JSON text is assembled by hand; quote escapes strings and writes a bare null for a
        // null name or category, and tagsJson does the same for a null array.
        write("sessionEvent", "{\"name\":" + quote(name) + ",\"category\":" + quote(category)
                + ",\"value\":" + value + ",\"tags\":" + tagsJson(tags) + "}");
    }

    public void sendError(JSONObject error, String name, String json) {
        // The error object and the json text are joined by one space, so the payload is not a
        // single JSON value.
        write(name, error + " " + json);
    }

    public void sendJson(JSONObject json) {
        write("json", String.valueOf(json));
    }

    public void sendMessage(String message) {
        write("message", message);
    }

    public void setUserTags(String userId, String[] tags) {
        write("userTags", "{\"userId\":" + quote(userId) + ",\"tags\":" + tagsJson(tags) + "}");
    }

    public void record(String name, String value) {
        write(name, value);
    }

    public void sendStats(String statsJson) {
        write("stats", statsJson);
    }

    /**
     * Notes that playback reached this second; the count of distinct seconds goes into the
     * closing event.
     */
    public synchronized void markSecond(int second) {
        // Each second sets one bit, so repeats count once: marking 3, 3 and 4 leaves a cardinality
        // of 2. Negative seconds are ignored, and the set grows to fit the largest second marked.
        if (!closed && second >= 0) watchedSeconds.set(second);
    }

    /**
     * Ends the session with a closing event holding the event count and the distinct seconds
     * watched. Later calls do nothing.
     */
    public synchronized void release() {
        if (closed) return;
        // Written before closed is set, because write drops everything once closed. The count
        // excludes this event: after the session event and two more, sequence is 3, so the end
        // line reports events 3 and is itself numbered #3.
        write("end", "{\"events\":" + sequence + ",\"secondsWatched\":" + watchedSeconds.cardinality() + "}");
        closed = true;
    }

    public void close() {
        release();
    }

    private static String quote(String value) {
        return value == null ? "null" : JSONObject.quote(value);
    }

    private static String tagsJson(String[] tags) {
        return tags == null ? "null" : new JSONArray(Arrays.asList(tags)).toString();
    }

    private synchronized void write(String name, String payload) {
        if (closed) return;
        // Post-increment gives the first line #0; holding the lock across the increment and the
        // log call keeps numbers and log order in step across threads.
        LogUtil.info(tag, "#" + sequence++ + " " + name + (payload == null ? "" : " " + payload));
    }
}
