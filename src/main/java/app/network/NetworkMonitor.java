/*
 * Watches the global ADB_ENABLED setting and calls the listener's reportAdb on the main thread
 * whenever it reads as 1: once shortly after start, then on each change notification, until stop
 * unregisters the observer and drops the listener. The observer's callback and the initial check
 * share the listener field, so stop also silences checks already queued.
 */
package app.network;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Protection check: tells the listener, on the main thread, when USB debugging (ADB) is on,
 * at start and whenever the setting changes until stop.
 */
public final class NetworkMonitor {

    public interface Listener {
        void reportAdb();
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ContentObserver observer;
    private Listener listener;

    public NetworkMonitor(Context context) {
        this.context = context;
    }

    public void start(Listener listener) {
        this.listener = listener;
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                check();
            }
        };
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, observer);
        // Posted rather than called directly, so the first check also runs on the main thread,
        // after start has returned.
        handler.post(this::check);
    }

    public void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        listener = null;
    }

    private void check() {
        // Read once into a local; after stop sets the field to null, a check that was already
        // posted reports nothing.
        Listener l = listener;
        if (l != null && Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1) {
            l.reportAdb();
        }
    }
}
