/*
 * Implements Player by delegating to a DashPlayer or VdoHlsPlayer built for each media item once a
 * LoadSpecPreparer has produced its spec. Each item lives in a Session, and that Session object is
 * the token given to the preparer, so onSpecReady and onError act only while it is still current
 * and the delegate is UNPACKED. A small state machine controls loading: UNPACKED has a surface and
 * may load, PACKED drops the surface and session, and RELEASED is final. Listeners are kept in a
 * set and copied onto each new engine, while listener notifications are posted to the main looper
 * and cleared on pack or release.
 */
package app.player2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.concurrent.CopyOnWriteArraySet;

import app.download.OfflineStore;
import app.player.MediaItem;
import app.player.PlaybackState;
import app.player.Player;
import app.util.LogUtil;
import app.offline.OfflineHandle;
import app.model.DownloadStore;
import app.model.PlaybackError;
import app.model.TrackInfo;
import app.meta.ErrorMessages;

public class PlayerDelegate implements Player,

        LoadSpecPreparer.PrepareListener {

    /**
     * Lifecycle states; the delegate sits in CREATED only until the constructor moves it to
     * UNPACKED.
     */
    private enum State {
        CREATED,
        UNPACKED,
        PACKED,
        RELEASED

    }

    private final Context context;

    /**
     * Copy-on-write, so notification loops can run while listeners are added.
     */
    private final CopyOnWriteArraySet<PlayerListener> listeners;

    private final Handler handler;
    private final PlayerEngine.VideoSizeListener sizeListener;
    private final PlayerEngine.TracksListener watermarkListener;
    private final TextOutput textOutput;
    private boolean playWhenReady;
    private State state = State.CREATED;
    /**
     * The active item's session; null before any load and after stop, pack or release.
     */
    private Session current;
    /**
     * Surface holder from the last UNPACKED transition, null while PACKED; createPlayer reads its
     * surfaceView.
     */
    private SurfaceContainerView mediaSource;
    /**
     * Last text language chosen through setSelectedTracks, "none" for text off; it survives engine
     * changes and goes into getResumeState.
     */
    private String selectedTextLanguage = null;

    /**
     * Handle given at construction; the first startLoad closes it and sets it to null, and from
     * then on each session carries its own handle from the preparer.
     */
    private OfflineHandle offlineHandle;

    public PlayerDelegate(Context context, SurfaceContainerView mediaSource,
                          TextOutput textOutput,
                          PlayerEngine.VideoSizeListener sizeListener,
                          PlayerEngine.TracksListener watermarkListener,
                          OfflineHandle offlineHandle) {
        this.context = context;
        this.offlineHandle = offlineHandle;
        this.textOutput = textOutput;
        this.sizeListener = sizeListener;
        this.watermarkListener = watermarkListener;
        listeners = new CopyOnWriteArraySet<>();
        handler = new Handler(Looper.getMainLooper());
        // Moves out of CREATED with a null resume state, so the surface is set but nothing loads
        // yet.
        transition(State.UNPACKED, Pair.create(mediaSource, null));
    }

    /**
     * Runs as a posted task, dropped if the posting session is no longer current by then (after a
     * stop, release or new item).
     */
    private void notifyError(Object token, PlaybackError error) {
        if (current != token) {
            return;
        }
        for (PlayerListener listener : listeners) {
            listener.onError(current.request, error);
        }
    }

    /**
     * Needed because listeners added before the engine existed would otherwise never reach it.
     */
    private void copyListenersTo(Player player) {
        for (PlayerListener listener : listeners) {
            player.addListener(listener);
        }
    }

    /**
     * DASH gets a DashPlayer and every other format a VdoHlsPlayer. The new engine is wired to the
     * size, text and tracks listeners and to all current listeners before it receives the spec.
     */
    private void createPlayer(Session current) {
        current.player =
                StreamFormat.DASH == current.format
                        ? new DashPlayer(context, mediaSource.surfaceView, current.offlineHandle)
                        : new VdoHlsPlayer(context, mediaSource.surfaceView, current.offlineHandle);
        current.player.setVideoSizeListener(sizeListener);
        current.player.setTextOutput(textOutput);
        current.player.setTracksListener(watermarkListener);
        copyListenersTo(current.player);
        current.player.setSourceInfo(current.spec);
        // A play-when-ready set while the spec loaded is handed on to the new engine.
        if (current.playWhenReady != null) {
            current.player.setPlayWhenReady(current.playWhenReady);
        }
    }

    /**
     * Unlike notifyError, this does not check that the session is current; load uses it when the
     * ExoPlayer check fails, before the session was made current.
     */
    private void notifyErrorFor(Session current, PlaybackError error) {
        for (PlayerListener listener : listeners) {
            listener.onError(current.request, error);
        }
    }

    /**
     * Checks the move against the current state before changing it. UNPACKED and PACKED may go
     * anywhere except back to CREATED, RELEASED may only repeat RELEASED, and CREATED allows any
     * target. For example, pack() after release() throws, while a second release() just re-runs
     * the release work. applyState then acts for the new state.
     */
    private void transition(State to, Pair<SurfaceContainerView, PlaybackState> extra) {
        String edge = state + " -> " + to;
        switch (state) {
            case UNPACKED:
            case PACKED:
                if (to == State.CREATED) {
                    throw new IllegalStateException("Transition not allowed: " + edge);
                }
                break;
            case RELEASED:
                if (to != State.RELEASED) {
                    throw new IllegalStateException("Transition not allowed: " + edge);
                }
        }
        state = to;
        LogUtil.debug("PDelegate", "Transition " + edge);
        applyState(extra);
    }

    /**
     * Tells listeners onPrepared for the item; startLoad posts this as soon as loading begins,
     * before the spec or engine exists.
     */
    private void notifyLoaded(Session activeSession) {
        for (PlayerListener listener : listeners) {
            listener.onPrepared(activeSession.request);
        }
    }

    /**
     * Fails early with 1203 when the ExoPlayer check throws, without touching the current session.
     * Otherwise the previous session is released first, which cancels its preparer so its late
     * results are dropped, and the new one becomes current before loading starts.
     */
    private void load(Session session) {
        try {
            LogUtil.checkExoPlayer();
        } catch (RuntimeException e) {
            String message = e.getMessage();
            Log.e("VideoPlayer", message != null ? message : "ExoPlayer not found");
            String errorMessage = message == null ? ErrorMessages.get(1203) : message;
            PlaybackError error = new PlaybackError(1203, errorMessage, -1);
            handler.post(() -> notifyErrorFor(session, error));
            return;
        }
        if (state != State.RELEASED) {
            Session previous = current;
            if (previous != null) {
                previous.release();
            }
            current = session;
            startLoad(session);
        } else {
            LogUtil.warn("PDelegate", "released, cannot load");
        }
    }

    /**
     * Loading only proceeds in UNPACKED; in any other state the session stays current but idle.
     * The session object itself is the token passed to start.
     */
    private void startLoad(Session activeSession) {
        if (state != State.UNPACKED) {
            LogUtil.warn("PDelegate", "abort handle");
            return;
        }

        if (offlineHandle != null) {
            offlineHandle.close();
        }
        offlineHandle = null;

        handler.post(() -> notifyLoaded(activeSession));

        activeSession.loader.start(context, activeSession);
    }

    private void applyState(Pair<SurfaceContainerView, PlaybackState> extra) {
        Session check;
        switch (state) {
            case UNPACKED:

                mediaSource = extra.first;

                // An UNPACKED transition with a resume state reloads that state's media at its
                // saved position, replacing any current session.
                if (extra.second != null) {
                    load(new Session(extra.second.media, extra.second, context, this));
                }
                break;
            case PACKED:

                mediaSource = null;

                // Clearing posted work first keeps queued onPrepared or onError calls from firing
                // for the session being dropped.
                handler.removeCallbacksAndMessages(null);
                check = current;
                if (check != null) {
                    check.release();
                }
                current = null;
                break;
            case RELEASED:
                // As for packing: nothing posted is delivered after release.
                handler.removeCallbacksAndMessages(null);
                check = current;
                if (check != null) {
                    check.release();
                }
                current = null;
                break;
        }
    }

    /**
     * Re-enters UNPACKED with a new surface, and throws from RELEASED. A non-null state resumes
     * that item; with null, the current session, if any, is left as is.
     */
    public void prepare(SurfaceContainerView mediaSource, PlaybackState state) {
        transition(State.UNPACKED, Pair.create(mediaSource, state));
    }

    /**
     * Returns null with no current session. Position is 0 until an engine exists, and the
     * remembered text language is included either way.
     */
    public PlaybackState getResumeState() {

        TrackInfo[] selectedTracks = null;
        long currentPosition = 0;
        if (current != null && current.player != null) {
            currentPosition = current.player.getPosition();
            if (!current.player.isReady()) {
                selectedTracks = current.player.getSelectedTracks();
            }
        }
        return current != null ? new PlaybackState(current.request,
                currentPosition, selectedTextLanguage, selectedTracks) : null;
    }

    public void pack() {
        transition(State.PACKED, null);
    }

    @Override
    public void release() {
        transition(State.RELEASED, null);
    }


    @Override
    public void setMediaItem(MediaItem request) {

        // Loads only in UNPACKED; PACKED throws, and after release the call is just logged.
        if (state == State.UNPACKED) {
            load(new Session(request, null, context, this));
        } else if (state == State.PACKED) {
            throw new IllegalStateException("Cannot load, player not ready");
        } else if (state != State.RELEASED) {
            throw new IllegalStateException("Error loading");
        } else {
            LogUtil.warn("PDelegate", "released, cannot load");
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        // Remembered here for isPlaying, and on the session when no engine exists yet, so
        // createPlayer can apply it later.
        this.playWhenReady = playWhenReady;
        if (current != null && current.player != null) {
            current.player.setPlayWhenReady(playWhenReady);
        } else if (current != null) {
            current.playWhenReady = playWhenReady;
        }
    }

    @Override
    public boolean isPlaying() {
        if (current != null && current.player != null) {
            return current.player.isPlaying();
        }
        // Before an engine exists this reports the last requested play-when-ready, not actual
        // playback.
        return this.playWhenReady;
    }

    @Override
    public long getDuration() {
        return current != null && current.player != null ? current.player.getDuration() : 0;
    }

    @Override
    public void seekTo(long position) {
        if (current != null && current.player != null) {
            current.player.seekTo(position);
        }
    }

    @Override
    public long getPosition() {
        return current != null && current.player != null ? current.player.getPosition() : 0;
    }


    /**
     * Ignores errors when the delegate is not UNPACKED or the token is not the current session.
     * Otherwise it posts delivery, and notifyError checks identity again when the task runs.
     */
    @Override
    public void onError(Object token, PlaybackError error) {
        LogUtil.warn("PDelegate", "not prepared " + error.toString());
        if (state == State.UNPACKED && current != null && current == token) {
            handler.post(() -> notifyError(token, error));
        }
    }

    @Override
    public TrackInfo[] getTracks() {
        return current != null && current.player != null ? current.player.getTracks() : new TrackInfo[0];
    }

    @Override
    public TrackInfo[] getSelectedTracks() {
        return current != null && current.player != null ?
                current.player.getSelectedTracks() : new TrackInfo[0];
    }

    /**
     * Only the first text track in the array sets the remembered language; TEXT_OFF is compared by
     * identity and stored as "none". Tracks reach the engine only when one exists.
     */
    @Override
    public void setSelectedTracks(TrackInfo[] tracks) {

        for (TrackInfo track : tracks) {
            if (track.type == C.TRACK_TYPE_TEXT) {
                selectedTextLanguage = track == TrackInfo.TEXT_OFF ? "none" : track.language;
                break;
            }
        }
        if (current != null && current.player != null) {
            current.player.setSelectedTracks(tracks);
        }
    }

    @Override
    public long getBufferedPosition() {
        return current != null && current.player != null ? current.player.getBufferedPosition() : 0;
    }

    @Override
    public boolean isReady() {
        return current != null && current.player != null && current.player.isReady();
    }

    /**
     * Same guard as onError, so a spec for a replaced or stopped session is dropped; otherwise a
     * new engine is built at once.
     */
    @Override
    public void onSpecReady(Object token, PlayerEngine.SourceInfo spec,
                            StreamFormat format,
                            OfflineHandle offlineHandle) {
        LogUtil.debug("PDelegate", "prepared");
        if (state == State.UNPACKED && current != null && current == token) {
            current.spec = spec;
            current.format = format;
            current.offlineHandle = offlineHandle;

            createPlayer(current);
        }
    }


    /**
     * Null is ignored. The listener is also added to the live engine, because createPlayer only
     * copies listeners when an engine is built.
     */
    @Override
    public void addListener(PlayerListener listener) {
        if (listener != null) {
            listeners.add(listener);
            if (current != null && current.player != null) {
                current.player.addListener(listener);
            }
        }
    }

    /**
     * Releases the current item but keeps the state, so setMediaItem can load again without
     * prepare.
     */
    @Override
    public void stop() {
        if (current != null) {
            current.release();
        }
        current = null;
    }

    @Override
    public DownloadStore getVideoFormat() {
        return current != null && current.player != null ?
                current.player.getVideoFormat() : null;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        if (current != null && current.player != null) {
            current.player.setPlaybackSpeed(speed);
        }
    }

    /**
     * Per-item bundle. The player, format, spec and handle stay null until onSpecReady;
     * playWhenReady holds what was set before then, null if nothing was.
     */
    private static class Session {
        final MediaItem request;
        /**
         * Built with the delegate as listener; start later receives this session as its token.
         */
        final LoadSpecPreparer loader;
        Boolean playWhenReady;
        PlayerEngine player;
        StreamFormat format;
        PlayerEngine.SourceInfo spec;
        OfflineHandle offlineHandle;

        Session(MediaItem request, PlaybackState resumeState,
                Context context, LoadSpecPreparer.PrepareListener loadListener) {
            this.request = request;
            this.loader =
                    new LoadSpecPreparer(context, request, resumeState,
                            OfflineStore.getInstance(context),
                            loadListener);
        }

        /**
         * Cancelling the loader first makes later preparer callbacks return early; any engine is
         * then stopped and released.
         */
        void release() {
            loader.cancel();
            if (player != null) {
                player.stop();
                player.release();
                player.prepare();
            }
        }
    }
}
