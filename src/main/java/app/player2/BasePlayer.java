/*
 * Wraps an ExoPlayer behind the PlayerEngine interface: it builds a new player for each source and
 * passes its callbacks to registered PlayerListeners on the main thread. ExoPlayer callbacks post
 * numbered messages to a main-looper Handler, and handleMessage turns them into listener calls and
 * analytics events sent through the OfflineHandle stats sink. setSourceInfo stores the source,
 * calls the subclass's prepareSource, restarts a 15-second stats loop and, unless skipped, a
 * network monitor; handling a message with what 2 then runs startPlayback, which configures track
 * selection, clipping, buffering and the player. After the first ready state, a 500 ms loop
 * reports position and buffer changes and counts watched seconds. stop() resets per-source state
 * so another source can be set, while release() and prepare() tear the player and callbacks down.
 */
package app.player2;

import com.google.android.exoplayer2.analytics.AnalyticsListener;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceView;

import app.server.LicenseRecovery;
import app.meta.ErrorMessages;
import app.meta.MetaParser;
import app.model.DownloadStore;
import app.model.PlaybackError;
import app.model.TrackInfo;
import app.network.NetworkMonitor;
import app.player.MediaItem;
import app.player.Player.PlayerListener;
import app.offline.OfflineHandle;
import app.watermark.Watermark;
import app.util.LogUtil;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

import com.google.android.exoplayer2.trackselection.ExoTrackSelection;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.video.VideoSize;

public abstract class BasePlayer implements PlayerEngine, Handler.Callback, NetworkMonitor.Listener {

    /**
     * Bound to the main looper with this object as its callback, so every message and every posted
     * task, including the progress and stats loops, runs on the main thread.
     */
    final Handler handler;
    private ExoPlayer exoPlayer;
    private SurfaceView surfaceView;
    private VideoSizeListener sizeListener;
    private TextOutput cueListener;
    private Context context;
    /**
     * May be null; most uses copy it into a local and check it before calling.
     */
    final OfflineHandle statsSink;
    private TextOutput textOutput;
    /**
     * Forwards decoder names to analytics; each callback catches its own exceptions so a reporting
     * failure does not escape into the player's callback.
     */
    private AnalyticsListener analyticsListener = new AnalyticsListener() {
        @Override
        public void onVideoDecoderInitialized(EventTime eventTime, String videoCodecName, long initializedTimestampMs, long initializationDurationMs) {
            try {
                AnalyticsEvents.reportVideoCdc(statsSink, videoCodecName);
                LogUtil.debug("vcdc", videoCodecName);
            } catch (Exception e) {
                LogUtil.error("VdoExo", Log.getStackTraceString(e));
            }
        }

        @Override
        public void onAudioDecoderInitialized(EventTime eventTime, String decoderName, long initializedTimestampMs, long initializationDurationMs) {
            try {
                AnalyticsEvents.reportAudioCdc(statsSink, decoderName);
                LogUtil.debug("acdc", decoderName);
            } catch (Exception e) {
                LogUtil.error("VdoExo", Log.getStackTraceString(e));
            }
        }
    };
    /**
     * Last state seen by onPlaybackStateChanged, starting at 1 (idle); it is compared with the new
     * state to detect entering and leaving buffering.
     */
    private volatile int playbackState = 1;
    private volatile boolean loaded = false;
    /**
     * Set when the ready message 101 is handled or when the first fatal error is reported; while
     * false, a player error (108) is routed as fatal (1) rather than as error 103, and only one
     * fatal report is made per source.
     */
    private volatile boolean prepared = false;
    /**
     * Set by stop() and cleared by setSourceInfo; while true, queued start, ready, ended, error
     * and fatal messages are dropped.
     */
    volatile boolean stopped = false;

    String sourceId;
    String sourceTitle;
    String sourceDesc;
    int sourceDuration;
    private DefaultTrackSelector trackSelector;
    SourceInfo source;

    /**
     * Set only by release() and never cleared.
     */
    private boolean released = false;
    /**
     * Null means no request was made before the player existed; stop() clears it so the next
     * source falls back to its autoPlay flag.
     */
    private Boolean pendingPlayWhenReady;

    /**
     * Selections to reapply on the first tracks-changed callback of a non-uriMode source;
     * startPlayback fills it and onTracksChanged clears it after one use.
     */
    TrackInfo[] pendingTracks;

    /**
     * Number of progress ticks in which the position moved forward by exactly one whole second.
     */
    private long bufferedSeconds = 0;
    /**
     * Number of distinct seconds watched at least once, counted when a slot of secondCounts first
     * goes from 0 to 1.
     */
    private long playedSeconds = 0;
    private long lastSecond = 0;
    /**
     * One watch counter per second of the media, allocated on the first ready state; it stays
     * empty until then, and after stop(), so no slot is counted.
     */
    private int[] secondCounts = {};

    final List<MetaParser.Track> trackListeners;
    private NetworkMonitor networkMonitor;

    /**
     * Copy-on-write, so listeners may be added while a notification loop iterates; adding the same
     * listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<PlayerListener> listeners;

    TracksListener subtitleListener;
    DownloadStore currentTrack;

    /**
     * Started only from the first ready state of a source and reposted every 500 ms
     * unconditionally; only prepare() removes it.
     */
    private Runnable progressTask = new Runnable() {

        // Kept inside the task so that listeners hear onProgress and onBufferedChanged only when
        // the value differs from the previous tick.
        private long lastPosition = 0;
        private long lastBuffered = 0;

        @Override
        public void run() {
            long pos = getPosition();
            long buff = getBufferedPosition();

            if (pos != lastPosition) {
                for (PlayerListener listener : listeners) {
                    listener.onProgress(pos);
                }
            }
            if (buff != lastBuffered) {
                for (PlayerListener listener : listeners) {
                    listener.onBufferedChanged(buff);
                }
            }
            lastPosition = pos;
            lastBuffered = buff;
            // Example: a position of 12,400 ms gives second 12, which counts only if the previous
            // tick was in second 11. Two ticks within the same second, or a seek that skips
            // seconds, count nothing.
            int second = (int) TimeUnit.MILLISECONDS.toSeconds(pos);
            long curSecond = second;
            try {
                if (curSecond == lastSecond + 1) {
                    bufferedSeconds++;
                    // Guards against the empty array (duration unknown, or three hours or more)
                    // and against positions past the last slot.
                    if (second < secondCounts.length) {
                        if (secondCounts[second] == 0) {
                            secondCounts[second] = 1;
                            playedSeconds++;
                        } else {
                            secondCounts[second]++;
                        }

                        // Second 0 is counted locally but never sent to markSecond.
                        if (second > 0) {
                            OfflineHandle sink = statsSink;
                            if (sink != null) {
                                sink.markSecond(second);
                            }
                        }
                    }
                }
            }
            catch (RuntimeException e) {
                LogUtil.error("VdoExo", Log.getStackTraceString(e));
            }
            finally {
                // Done in finally so the reference second moves on even when counting throws.
                lastSecond = curSecond;
            }
            handler.postDelayed(progressTask, 500);
        }
    };
    /**
     * Sends a stats snapshot every 15 seconds; the repost sits in finally so an exception does not
     * end the loop. setSourceInfo removes any pending run before posting, so only one chain runs.
     */
    private Runnable statsTask = new Runnable() {
        @Override
        public void run() {
            try {
                OfflineHandle sink = statsSink;
                if (sink != null) {
                    sink.sendStats(buildStatsJson());
                }
            } catch (Exception e) {
                LogUtil.error("VdoExo", Log.getStackTraceString(e));
            }
            finally {
                handler.postDelayed(statsTask, 15000);
            }
        }
    };

    /**
     * These callbacks only gather data and post messages; the listener calls happen later in
     * handleMessage on the handler.
     */
    private Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onTracksChanged(TrackGroupArray groups, TrackSelectionArray selections) {
            LogUtil.debug("VdoExo", "groups " + groups.length + ", selections " + selections.length);
            // Both arrays are built at callback time and carried together as a Pair in message
            // 104.
            TrackInfo[] tracks = buildTrackList();

            TrackInfo[] selected = buildSelectedTracks();
            Pair<TrackInfo[], TrackInfo[]> trackData = Pair.create(tracks, selected);

            handler.obtainMessage(104, trackData).sendToTarget();

            // Needs source to be set; pendingTracks is nulled afterwards so later track changes do
            // not reapply the saved selections.
            if (!source.mediaSource.uriMode && pendingTracks != null && pendingTracks.length > 0) {
                LogUtil.debug("VdoExo", "restore selections");
                for (TrackInfo track : pendingTracks) {
                    try {
                        selectTrack(track);
                    } catch (NullPointerException e) {
                        LogUtil.error("VdoExo", Log.getStackTraceString(e));
                    }
                }
                pendingTracks = null;
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            LogUtil.debug("VdoExo", String.format(Locale.US, "size: %d x %d (pr %f)", videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio));
            try {
                AnalyticsEvents.reportVideoSize(statsSink, videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            } catch (Exception e) {
                LogUtil.error("VdoExo", Log.getStackTraceString(e));
            }
            VideoSizeListener sink = sizeListener;
            // Sizes of zero are reported to analytics but not forwarded to the size listener.
            if (videoSize.width > 0 && videoSize.height > 0 && sink != null) {
                sink.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            LogUtil.debug("VdoExo", "loading " + isLoading);
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            LogUtil.debug("VdoExo", "state changed: " + exoPlayer.getPlayWhenReady() + " " + LogUtil.stateName(state));
            // The old state is read before it is overwritten. Buffering message 102 goes out with
            // arg1 1 only on entering state 2, and with arg1 0 only on going from 2 to ready.
            final int previous = playbackState;
            playbackState = state;
            // 1 idle, 2 buffering, 3 ready, 4 ended
            switch (state) {
                case 2:
                    if (previous != 2) {
                        handler.obtainMessage(102, 1, 0).sendToTarget();
                    }
                    break;
                case 3:
                    // This flag is set on the first ready state of a source, so the loaded
                    // message, the array allocation and the progress loop happen once
                    // per source. It is cleared again only by stop().
                    if (!BasePlayer.this.loaded) {
                        BasePlayer.this.loaded = true;
                        handler.obtainMessage(101).sendToTarget();

                        final long duration = getDuration();
                        // Example: a duration of 125,000 ms gives 125 slots; a non-positive
                        // duration, or 10,800,000 ms or more, gives 0 slots, which turns off the
                        // per-second counting.
                        int secondCount = (duration <= 0 || duration >= 3 * 3600 * 1000) ? 0 : (int) TimeUnit.MILLISECONDS.toSeconds(duration);
                        secondCounts = new int[secondCount];
                        Arrays.fill(secondCounts, 0);

                        // The only place the progress loop is started.
                        BasePlayer.this.handler.post(progressTask);
                    }
                    if (previous == 2) {
                        handler.obtainMessage(102, 0, 0).sendToTarget();
                    }
                    break;
                case 4:
                    handler.obtainMessage(106).sendToTarget();
                    break;
                case 1:
                    LogUtil.debug("VdoExo", "unexpected state : " + LogUtil.stateName(state));
                    break;
                default:
                    break;
            }
            // Every state change also sends 105, with play-when-ready in arg1 and the new state in
            // arg2.
            handler.obtainMessage(105, exoPlayer.getPlayWhenReady() ? 1 : 0, state).sendToTarget();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            LogUtil.debug("VdoExo", "params changed");
            handler.obtainMessage(107, Float.valueOf(playbackParameters.speed)).sendToTarget();
        }

        @Override
        public void onSeekProcessed() {

        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Uses the same message 105, with the player's current state, so play and pause
            // changes reach listeners through the same onPlayWhenReadyChanged path.
            handler.obtainMessage(105, playWhenReady ? 1 : 0, exoPlayer.getPlaybackState()).sendToTarget();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // The subclass maps the exception to a code and details; handleMessage later decides
            // between the fatal and non-fatal paths for message 108.
            ErrorInfo info = mapError(error);
            // After release() has been called, errors mapped to code 6121 are dropped and never
            // reach the listeners.
            if (released && info.code == 6121) {
                return;
            }
            handler.obtainMessage(108, info).sendToTarget();
        }
    };
    /**
     * Only logs load events; it is passed to the subclass's createMediaSource.
     */
    private MediaSourceEventListener loadListener = new MediaSourceEventListener() {
        @Override
        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            LogUtil.debug("VdoExo", "start " + loadEventInfo.uri.toString());
        }

        @Override
        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        }

        @Override
        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            LogUtil.debug("VdoExo", "load cancelled " + loadEventInfo.uri.toString() + "\ntype " + mediaLoadData.dataType + ", trackType " + mediaLoadData.trackType);
        }

        @Override
        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            LogUtil.error("VdoExo", "load error " + loadEventInfo.uri.toString() + "\ntype " + mediaLoadData.dataType + ", trackType " + mediaLoadData.trackType + ", canc " + wasCanceled);
        }
    };
    /**
     * Always added to the player, so cues reach whatever cueListener holds at that moment;
     * setTextOutput can change it after the player is built, and a null listener drops the cues.
     */
    private TextOutput captionsListener = new TextOutput() {

        @Override
        public void onCues(List<Cue> cues) {
            TextOutput output = cueListener;
            if (output != null) {
                output.onCues(cues);
            }
        }

    };

    /**
     * No player is built here; that waits for startPlayback. The stats sink may be null.
     */
    BasePlayer(Context context, SurfaceView surfaceView, OfflineHandle osEvents) {
        this.context = context;
        this.surfaceView = surfaceView;
        this.handler = new Handler(Looper.getMainLooper(), this);
        this.textOutput = captionsListener;
        this.listeners = new CopyOnWriteArraySet<>();
        this.trackListeners = new ArrayList<>();
        this.statsSink = osEvents;
    }

    private void notifySpeed(float speed) {
        for (PlayerListener listener : listeners) {
            listener.onPlaybackSpeedChanged(speed);
        }
    }

    /**
     * Has three cases: TEXT_OFF disables the last text renderer, VIDEO_AUTO clears overrides on
     * the last video renderer, and any other track is decoded by LogUtil into renderer, group and
     * track indices for an override. Does nothing without a player and a selector.
     */
    private void selectTrack(TrackInfo track) {
        if (exoPlayer != null && this.trackSelector != null) {
            int rendererIndex = -1;
            int i = 0;
            // Compared by identity with the shared constants, so only those instances take these
            // branches.
            if (track == TrackInfo.TEXT_OFF) {
                // disable the last text renderer
                for (; i < exoPlayer.getRendererCount(); i++) {
                    if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                        rendererIndex = i;
                    }
                }
                if (rendererIndex >= 0) {
                    trackSelector.setParameters(trackSelector.getParameters().buildUpon().setRendererDisabled(rendererIndex, true));
                }
                return;
            }
            if (track == TrackInfo.VIDEO_AUTO) {
                // clear overrides of the last video renderer
                for (; i < exoPlayer.getRendererCount(); i++) {
                    if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        rendererIndex = i;
                    }
                }
                if (rendererIndex >= 0) {
                    trackSelector.setParameters(trackSelector.getParameters().buildUpon().clearSelectionOverrides(rendererIndex));
                }
                return;
            }
            // Example: an id decoding to renderer 2, group 0, track 1 overrides renderer 2 with
            // track 1 of group 0 and enables renderer 2 again, which undoes an earlier TEXT_OFF.
            int renderer = LogUtil.rendererIndex(track.id);
            int group = LogUtil.groupIndex(track.id);
            int trackIndex = LogUtil.trackIndex(track.id);
            if (renderer >= 0 && group >= 0 && trackIndex >= 0) {
                MappingTrackSelector.MappedTrackInfo info = this.trackSelector.getCurrentMappedTrackInfo();
                // Before the first mapping no override can be built, so the request is dropped.
                if (info == null) {
                    return;
                }
                TrackGroupArray trackGroups = info.getTrackGroups(renderer);
                DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(group, trackIndex);
                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setRendererDisabled(renderer, false).setSelectionOverride(renderer, trackGroups, override));
                return;
            }
            LogUtil.error("VdoExo", String.format(Locale.US, "bad index + [%d, %d, %d]", renderer, group, trackIndex));
        }
    }

    /**
     * Sends the error to analytics and then calls onError on each listener; an analytics failure
     * is logged and does not stop listener delivery.
     */
    private void reportError(ErrorInfo errorInfo) {
        try {
            OfflineHandle sink = statsSink;
            if (sink != null) {
                AnalyticsEvents.reportError(sink, "VdoExo", LogUtil.deviceInfo(context), errorInfo);
            }
        } catch (Exception e) {
            LogUtil.error("VdoExo", Log.getStackTraceString(e));
        }
        for (PlayerListener listener : listeners) {
            SourceInfo s = source;
            if (s != null) {
                // Listeners are skipped once stop() has cleared source. errorInfo.errorDetails must
                // not be null here.
                listener.onError(s.mediaSource, new PlaybackError(errorInfo.code, errorInfo.message, errorInfo.errorDetails.statusCode));
            }
        }
    }

    /**
     * Throws to handleMessage, which turns the failure into a fatal error. The selector must exist
     * before the player is built, the old player is released before the new one is assigned, and
     * the start seek is done before setMediaSource.
     */
    private void startPlayback() {
        // The renderer hook runs only for uriMode sources on API 18 or higher.
        if (source.mediaSource.uriMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            prepareRenderer();
        }
        AdaptiveTrackSelection.Factory selectionFactory = new AdaptiveTrackSelection.Factory();
        trackSelector = new DefaultTrackSelector(context, selectionFactory);

        final String langIso = source.mediaSource.language;
        final String preferredTrack = source.preferredTrack;

        // uriMode sources never restore saved selections.
        pendingTracks = source.mediaSource.uriMode ? null : source.selectedTracks;

        // A saved text language other than "none" takes priority over the source language; both are
        // applied through the same builder call.
        if (preferredTrack != null && !preferredTrack.equals("none")) {
            final DefaultTrackSelector.ParametersBuilder builder = trackSelector.getParameters().buildUpon().setPreferredTextLanguage(preferredTrack);
            trackSelector.setParameters(builder.build());
        } else if (!LogUtil.isEmpty(langIso)) {
            final DefaultTrackSelector.ParametersBuilder builder = trackSelector.getParameters().buildUpon().setPreferredTextLanguage(langIso);
            trackSelector.setParameters(builder.build());
        }

        if (!source.mediaSource.uriMode) {
            // Example: a bitrate of 800 becomes a cap of 800,000 bits per second. Otherwise a
            // positive bitrate from the metadata is used, and a JSON failure leaves no cap at all.
            if (source.mediaSource.bitrate > 0 && source.mediaSource.bitrate < Integer.MAX_VALUE) {
                trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate(source.mediaSource.bitrate * 1000));
            } else {
                try {
                    final int dbkbps = new MetaParser(source.meta).bitrateKbps();
                    LogUtil.debug("VdoExo", "dbkbps " + dbkbps);
                    if (dbkbps > 0) {
                        trackSelector.setParameters(trackSelector.getParameters().buildUpon().setMaxVideoBitrate(dbkbps * 1000));
                    }
                } catch (JSONException e) {
                    LogUtil.error("VdoExo", Log.getStackTraceString(e));
                }
            }

            // The force-highest and force-lowest flags are applied to every non-uriMode source,
            // whichever cap was chosen.
            trackSelector.setParameters(trackSelector.getParameters().buildUpon().setForceHighestSupportedBitrate(source.mediaSource.forceHighestBitrate).setForceLowestBitrate(source.mediaSource.forceLowestBitrate));
        }

        final String agent = LogUtil.userAgent(context, "VdoExo");
        // Load events from the media source are delivered on the main thread.
        final Handler lHandler = new Handler(Looper.getMainLooper());
        final DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, agent);
        MediaSource mediaSource = createMediaSource(dataSourceFactory, loadListener, lHandler, agent);

        // Clipping is used only when a start or an end is positive. Both values are scaled by
        // 1000; a startMs of 30 becomes 30,000. An endMs of Integer.MAX_VALUE counts as no end.
        if (source.mediaSource.startMs > 0 || source.mediaSource.endMs > 0) {
            // Long.MIN_VALUE keeps the source playing to its end
            long startPos = 0, endPos = Long.MIN_VALUE;
            if (source.mediaSource.startMs > 0) {
                startPos = source.mediaSource.startMs * 1000;
            }
            if (source.mediaSource.endMs > 0 && source.mediaSource.endMs < Integer.MAX_VALUE) {
                endPos = source.mediaSource.endMs * 1000;
            }
            mediaSource = new ClippingMediaSource(mediaSource, startPos, endPos);
        }

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        // extension renderers off
        renderersFactory = renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);

        final int defBufferMs = 50000;
        // The source value can only raise the second buffer duration: maxBufferMs 120,000 gives
        // 120,000, while 30,000 or 0 gives 50,000. Playback starts after 2,500 ms buffered, or
        // after 5,000 ms following a rebuffer.
        final int minBuffer = source.mediaSource.maxBufferMs > 0 ? Math.max(defBufferMs, source.mediaSource.maxBufferMs) : defBufferMs;

        final DefaultLoadControl loadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(defBufferMs, minBuffer, 2500, 5000).build();

        // The player of a previous source was only stopped; it is released before it is replaced.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        final SimpleExoPlayer player = new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector).setLoadControl(loadControl).build();
        player.addListener(playerListener);
        player.setVideoSurfaceView(surfaceView);
        player.addTextOutput(textOutput);
        player.addAnalyticsListener(analyticsListener);
        exoPlayer = player;

        // A positive startPosition wins over resumePosition; both are passed to seekTo in
        // milliseconds.
        int startPos = source.mediaSource.resumePosition;
        if (source.startPosition > 0) {
            startPos = source.startPosition;
        }

        if (startPos > 0) {
            LogUtil.debug("VdoExo", "restore to " + startPos);
            player.seekTo(startPos);
        }
        // A play-when-ready set before the player existed takes the place of autoPlay.
        player.setPlayWhenReady(pendingPlayWhenReady != null ? pendingPlayWhenReady : source.mediaSource.autoPlay);

        // The position is reset only when no start position was sought, so a seek done above is
        // kept.
        player.setMediaSource(mediaSource, startPos <= 0);
        player.prepare();
    }

    private void notifyState(boolean playWhenReady, int state) {
        for (PlayerListener listener : listeners) {
            listener.onPlayWhenReadyChanged(playWhenReady, state);
        }
    }

    /**
     * Lists only tracks whose support is handled or exceeds capabilities. It returns an empty
     * array before a player, a selector or a mapping exists.
     */
    private TrackInfo[] buildTrackList() {
        if (exoPlayer == null || trackSelector == null) {
            return new TrackInfo[0];
        }
        final MappingTrackSelector.MappedTrackInfo tracks = trackSelector.getCurrentMappedTrackInfo();
        if (tracks == null) {
            return new TrackInfo[0];
        }
        List<TrackInfo> trackList = new ArrayList<>();
        for (int r = 0; r < tracks.getRendererCount(); r++) {
            TrackGroupArray trackGroups = tracks.getTrackGroups(r);
            int type = exoPlayer.getRendererType(r);
            for (int g = 0; g < trackGroups.length; g++) {
                TrackGroup group = trackGroups.get(g);
                for (int t = 0; t < group.length; t++) {
                    int support = tracks.getTrackSupport(r, g, t);
                    // 4: handled, 3: exceeds capabilities
                    if (support == C.FORMAT_HANDLED || support == C.FORMAT_EXCEEDS_CAPABILITIES) {
                        LogUtil.debug("VdoExo", "making track [" + r + ", " + g + ", " + t + "] (" + type + ")");
                        trackList.add(LogUtil.makeTrack(r, g, t, type, group.getFormat(t)));
                    }
                }
            }
        }
        return trackList.toArray(new TrackInfo[0]);
    }

    /**
     * For each renderer it finds the group of the active selection within that renderer's mapped
     * groups and records the selected index and format; a group that is not found is logged and
     * skipped.
     */
    private TrackInfo[] buildSelectedTracks() {
        if (exoPlayer == null || trackSelector == null) {
            return new TrackInfo[0];
        }
        TrackSelectionArray currentSelections = exoPlayer.getCurrentTrackSelections();
        MappingTrackSelector.MappedTrackInfo tracks = trackSelector.getCurrentMappedTrackInfo();
        if (currentSelections != null && currentSelections.length != 0 && tracks != null) {
            List<TrackInfo> selectedList = new ArrayList<>();
            for (int i = 0; i < tracks.getRendererCount(); i++) {
                LogUtil.debug("VdoExo", "r " + i);

                TrackSelection selection = currentSelections.get(i);
                // Only selections of type ExoTrackSelection are reported; other renderers add no
                // entry.
                if (selection != null && selection instanceof ExoTrackSelection) {
                    ExoTrackSelection fts = (ExoTrackSelection) selection;
                    int tg = tracks.getTrackGroups(i).indexOf(selection.getTrackGroup());
                    if (tg == -1) {
                        LogUtil.error("VdoExo", "unexpected tg");
                    } else {
                        int t = fts.getSelectedIndexInTrackGroup();
                        Format currentFormat = fts.getSelectedFormat();
                        TrackInfo ti = LogUtil.makeTrack(i, tg, t, exoPlayer.getRendererType(i), currentFormat);
                        selectedList.add(ti);
                    }
                }
            }
            return selectedList.toArray(new TrackInfo[0]);
        } else {
            return new TrackInfo[0];
        }
    }

    /**
     * Walks the cause chain and returns true for the first IllegalStateException or
     * IllegalArgumentException whose message contains "setSurface".
     */
    boolean isSurfaceError(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof IllegalStateException || t instanceof IllegalArgumentException) {
                String message = t.getMessage();
                if (message != null && message.contains("setSurface")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void notifyTracks(TrackInfo[] tracks, TrackInfo[] selected) {
        for (PlayerListener listener : listeners) {
            listener.onTracksChanged(tracks, selected);
        }
    }

    /**
     * Throws on malformed JSON; an empty parse result sends nothing, otherwise the subtitle
     * listener is called through the handler.
     */
    void loadSubtitles(String subtitleJson) throws UnsupportedEncodingException, JSONException {
        // The decoded bytes are read as UTF-8.
        final String subs = new String(Base64.decode(subtitleJson, Base64.NO_WRAP), "UTF-8");
        final Watermark[] subtitles = LogUtil.parseSubtitles(subs);
        if (subtitles.length == 0) {
            return;
        }
        handler.post(() -> notifySubtitles(subtitles));
    }

    /**
     * Provided by the subclass; the returned source may then be wrapped in clipping by
     * startPlayback.
     */
    protected abstract MediaSource createMediaSource(DataSource.Factory factory, MediaSourceEventListener loadListener, Handler lHandler, String agent);

    /**
     * Provided by the subclass; its code is compared with 6121 after release() and its
     * errorDetails are read when listeners are called.
     */
    protected abstract ErrorInfo mapError(ExoPlaybackException error);

    /**
     * Whether the last video renderer has no selection override (VIDEO_AUTO). It returns false
     * when there is no selector, no video renderer or no mapped track info.
     */
    private boolean isVideoAuto() {
        DefaultTrackSelector localSelector = this.trackSelector;
        if (localSelector == null) {
            return false;
        }
        int tr = -1;
        // last video renderer
        for (int i = 0; i < exoPlayer.getRendererCount(); i++) {
            if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                tr = i;
            }
        }
        if (tr < 0) {
            return false;
        }
        final MappingTrackSelector.MappedTrackInfo info = localSelector.getCurrentMappedTrackInfo();
        if (info == null) {
            return false;
        }
        final TrackGroupArray trackGroups = info.getTrackGroups(tr);
        return trackGroups != null && !localSelector.getParameters().hasSelectionOverride(tr, trackGroups);
    }

    /**
     * Delegates to the LicenseRecovery singleton with this player's context.
     */
    void clearReVerifyString() {
        LicenseRecovery.getInstance().clear(context);
    }

    void storeReVerifyString(String reVerifyString) {
        LicenseRecovery.getInstance().store(context, reVerifyString);
    }

    /**
     * Called by setSourceInfo after source is stored and before the stats loop restarts.
     */
    protected abstract void prepareSource(SourceInfo sourceInfo);

    /**
     * The buffer ahead is the buffered position minus the current position, clamped at zero.
     * Example: 42,300 ms buffered at 30,000 ms gives 12,300 ms, reported as 12 seconds.
     */
    private String buildStatsJson() throws JSONException {
        final OfflineHandle wrapper = statsSink;
        final long bufferUs = exoPlayer == null ? 0 : exoPlayer.getBufferedPosition() - exoPlayer.getCurrentPosition();
        final long bufferMs = bufferUs > 0 ? bufferUs : 0;
        return OfflineHandle.buildStats(
                wrapper == null ? 0 : wrapper.sequenceNumber(),
                exoPlayer == null ? 0 : (int) (exoPlayer.getCurrentPosition() / 1000L),
                (int) (bufferMs / 1000L),
                AnalyticsEvents.playerState(loaded, getPlaybackState(), isPlaying()),
                (int) bufferedSeconds,
                (int) playedSeconds,
                1.0,
                getPlaybackState() == 2,
                false,
                0,
                0,
                true,
                true,
                true
        ).toString();
    }

    /**
     * Reads the listener once, so a concurrent change cannot null it between the check and the
     * call.
     */
    private void notifySubtitles(Watermark[] value) {
        final TracksListener listener = subtitleListener;
        if (listener != null) {
            listener.onTracksChanged(value);
        }
    }

    /**
     * Reports loaded to analytics and then calls onLoaded per listener while a source is set.
     */
    private void notifyLoaded() {
        try {
            OfflineHandle sink = statsSink;
            if (sink != null) {
                AnalyticsEvents.reportLoaded(sink);
            }
        } catch (Exception e) {
            LogUtil.error("VdoExo", Log.getStackTraceString(e));
        }
        for (PlayerListener listener : listeners) {
            SourceInfo s = source;
            if (s != null) {
                listener.onLoaded(s.mediaSource);
            }
        }
    }

    /**
     * Unlike the other reporters, only JSONException and NullPointerException from analytics are
     * caught here.
     */
    private void reportFatal(ErrorInfo errorInfo) {
        try {
            OfflineHandle sink = statsSink;
            if (sink != null) {
                AnalyticsEvents.reportLoadError(sink, "VdoExo", LogUtil.deviceInfo(context), errorInfo);
            }
        } catch (JSONException | NullPointerException e) {
            LogUtil.error("VdoExo", Log.getStackTraceString(e));
        }
        for (PlayerListener listener : listeners) {
            SourceInfo s = source;
            if (s != null) {
                listener.onFatalError(s.mediaSource, new PlaybackError(errorInfo.code, errorInfo.message, errorInfo.errorDetails.statusCode));
            }
        }
    }

    @Override
    public void setTextOutput(TextOutput output) {
        this.cueListener = output;
    }

    private void notifyEnded() {
        try {
            OfflineHandle sink = statsSink;
            if (sink != null) {
                AnalyticsEvents.reportSimple(sink, "videoEnded");
            }
        } catch (Exception e) {
            LogUtil.error("VdoExo", Log.getStackTraceString(e));
        }
        for (PlayerListener listener : listeners) {
            SourceInfo s = source;
            if (s != null) {
                listener.onEnded(s.mediaSource);
            }
        }
    }

    /**
     * Marks the player released so queued start messages are skipped and errors mapped to 6121 are
     * dropped. It does not clear the player field, the listeners or the handler loops.
     */
    @Override
    public void release() {
        released = true;

        final ExoPlayer localExoPlayer = this.exoPlayer;
        if (localExoPlayer != null) {
            localExoPlayer.release();
        }
    }

    /**
     * Passes through 2, 3 and 4; any other value, or a missing player, becomes 1.
     */
    public int getPlaybackState() {
        final ExoPlayer localExoPlayer = this.exoPlayer;
        if (localExoPlayer != null) {
            switch (localExoPlayer.getPlaybackState()) {
                case 2:
                    return 2;
                case 3:
                    return 3;
                case 4:
                    return 4;
                default:
                    return 1;
            }
        } else {
            return 1;
        }
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
        // ignore
    }

    /**
     * The play or pause event reaches analytics even when no player exists yet.
     */
    @Override
    public void setPlayWhenReady(boolean shouldPlay) {
        try {
            OfflineHandle sink = statsSink;
            if (sink != null) {
                AnalyticsEvents.reportSimple(sink, shouldPlay ? "play" : "pause");
            }
        } catch (Exception e) {
            LogUtil.error("VdoExo", Log.getStackTraceString(e));
        }
        final ExoPlayer localExoPlayer = exoPlayer;
        if (localExoPlayer != null) {
            localExoPlayer.setPlayWhenReady(shouldPlay);
        } else {
            // Kept for the player that startPlayback creates.
            pendingPlayWhenReady = shouldPlay;
        }
    }

    @Override
    public boolean isPlaying() {
        final ExoPlayer localExoPlayer = exoPlayer;
        if (localExoPlayer != null) {
            return localExoPlayer.getPlayWhenReady();
        }
        final SourceInfo s = source;
        return s != null && s.mediaSource.autoPlay;
    }

    /**
     * Returns 0 without a player; with one, the value is whatever ExoPlayer reports.
     */
    @Override
    public long getDuration() {
        final ExoPlayer localExoPlayer = exoPlayer;
        return localExoPlayer != null ? localExoPlayer.getDuration() : 0;
    }

    protected abstract void prepareRenderer();

    @Override
    public void seekTo(long position) {
        try {
            OfflineHandle sink = statsSink;
            if (sink != null) {
                AnalyticsEvents.reportSeek(sink, true, (int) position / 1000);
            }
        } catch (Exception e) {
            LogUtil.error("VdoExo", Log.getStackTraceString(e));
        }
        final ExoPlayer localExoPlayer = this.exoPlayer;
        if (localExoPlayer != null) {
            localExoPlayer.seekTo(position);
        }
    }

    @Override
    public long getPosition() {
        final ExoPlayer localExoPlayer = this.exoPlayer;
        return localExoPlayer != null ? localExoPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void prepare() {
        context = null;
        listeners.clear();
        trackListeners.clear();
        subtitleListener = null;
        surfaceView = null;
        analyticsListener = null;
        sizeListener = null;
        cueListener = null;
        textOutput = null;
        captionsListener = null;
        playerListener = null;
        loadListener = null;

        OfflineHandle sink = statsSink;
        if (sink != null) {
            sink.release();
        }
        handler.removeCallbacks(progressTask);
        handler.removeCallbacks(statsTask);
        progressTask = null;
        statsTask = null;
    }

    /**
     * Returns false for unknown codes so the Handler can handle them itself; every known code
     * returns true.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // 1 fatal error, 2 start, 101 ready, 102 buffering, 103 error, 104 tracks,
        // 105 state, 106 ended, 107 speed, 108 player error
        switch (msg.what) {
            case 2:
                // Once release() has set released, a queued start message no longer builds the
                // player.
                if (stopped || released) {
                    LogUtil.debug("VdoExo", "stopped or released, skip start");
                    break;
                }

                try {
                    startPlayback();
                } catch (Exception | NoClassDefFoundError e) {
                    String msgError = Log.getStackTraceString(e);
                    LogUtil.error("VdoExo", msgError);
                    // Carries the full stack trace as its message detail.
                    LoadErrorInfo loadErrorInfo = new LoadErrorInfo("startFail", -1, null, msgError);
                    int errorCode;
                    // Example: an UnsupportedDrmException for an unsupported scheme maps to 1251,
                    // any other DRM reason to 6151, and everything else, including
                    // NoClassDefFoundError, to 6101. The result goes out as fatal message 1.
                    if (e instanceof UnsupportedDrmException) {
                        UnsupportedDrmException de = (UnsupportedDrmException) e;
                        if (de.reason == UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME) {
                            errorCode = 1251;
                        } else {
                            errorCode = 6151;
                        }
                    } else {
                        errorCode = 6101;
                    }
                    handler.obtainMessage(1, new ErrorInfo(errorCode, ErrorMessages.get(errorCode), loadErrorInfo)).sendToTarget();
                }
                break;
            case 101:
                if (stopped) {
                    break;
                }

                // From here on, player errors take the non-fatal 103 path, and no fatal error is
                // reported for this source.
                this.prepared = true;
                notifyLoaded();

                // Subtitles of uriMode sources are decoded only after the first ready state; a
                // decoding failure is logged and playback continues.
                if (source.mediaSource.uriMode && source.subtitles != null) {
                    try {
                        loadSubtitles(source.subtitles);
                    } catch (JSONException | UnsupportedEncodingException e) {
                        LogUtil.error("VdoExo", Log.getStackTraceString(e));
                    }
                }

                break;
            case 106:
                if (stopped) {
                    break;
                }
                notifyEnded();
                break;
            case 102:
                try {
                    OfflineHandle sink = statsSink;
                    if (sink != null) {
                        // arg1 is 1 on entering buffering and 0 on leaving it.
                        AnalyticsEvents.reportBuffering(sink, msg.arg1 == 1);
                    }
                } catch (Exception e) {
                    LogUtil.error("VdoExo", Log.getStackTraceString(e));
                }
                break;
            case 105:
                final boolean playWhenReady = msg.arg1 != 0;
                notifyState(playWhenReady, msg.arg2);
                break;
            case 103:
                if (stopped) {
                    break;
                }
                reportError((ErrorInfo) msg.obj);
                break;
            case 1:
                if (stopped) {
                    break;
                }
                // Only the first fatal error per source reaches listeners; stop() resets prepared
                // for the next source.
                if (!prepared) {
                    prepared = true;
                    reportFatal((ErrorInfo) msg.obj);
                }
                break;
            case 107:
                // The speed carried by message 107 is forwarded to onPlaybackSpeedChanged.
                notifySpeed((Float) msg.obj);
                break;
            case 104:
                try {
                    // An unchecked cast; a wrong payload type is caught and logged.
                    Pair<TrackInfo[], TrackInfo[]> trackData = (Pair<TrackInfo[], TrackInfo[]>) msg.obj;
                    notifyTracks(trackData.first, trackData.second);
                } catch (ClassCastException e) {
                    LogUtil.error("VdoExo", Log.getStackTraceString(e));
                }
                break;
            case 108:
                LogUtil.error("VdoExo", "exo error");
                // before the first ready state a player error is fatal
                (!prepared ? handler.obtainMessage(1, msg.obj) : handler.obtainMessage(103, msg.obj)).sendToTarget();
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void reportAdb() {
        LoadErrorInfo loadErrorInfo = new LoadErrorInfo("adb", -1, null, null);
        ErrorInfo error = new ErrorInfo(1202, ErrorMessages.get(1202), loadErrorInfo);
        handler.obtainMessage(103, error).sendToTarget();
        handler.post(this::stop);
    }

    @Override
    public void setSourceInfo(SourceInfo path) {
        stopped = false;

        this.source = path;
        prepareSource(path);
        handler.removeCallbacks(statsTask);
        handler.post(statsTask);

        if (networkMonitor != null) {
            networkMonitor.stop();
        }
        if (!path.mediaSource.skipNetworkCheck && !LogUtil.skipMonitoring(context)) {
            networkMonitor = new NetworkMonitor(context);
            networkMonitor.start(this);
        }
    }

    @Override
    public TrackInfo[] getTracks() {
        return buildTrackList();
    }

    @Override
    public TrackInfo[] getSelectedTracks() {
        return buildSelectedTracks();
    }

    @Override
    public void setSelectedTracks(TrackInfo[] info) {
        if (info == null || info.length == 0) {
            return;
        }
        for (TrackInfo track : info) {
            try {
                selectTrack(track);
            } catch (NullPointerException e) {
                LogUtil.error("VdoExo", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public long getBufferedPosition() {
        ExoPlayer localExoPlayer = exoPlayer;
        return localExoPlayer != null ? localExoPlayer.getBufferedPosition() : 0;
    }

    @Override
    public void setTracksListener(TracksListener tracksListener) {
        subtitleListener = tracksListener;
    }

    @Override
    public boolean isReady() {
        return isVideoAuto();
    }

    @Override
    public void addListener(PlayerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void setVideoSizeListener(VideoSizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    @Override
    public void stop() {
        stopped = true;
        setPlayWhenReady(false);
        pendingPlayWhenReady = null;

        try {
            OfflineHandle sink = statsSink;
            if (sink != null) {
                AnalyticsEvents.reportSimple(sink, "stop");
                statsSink.sendStats(buildStatsJson());
            }
        } catch (Exception e) {
            LogUtil.error("VdoExo", Log.getStackTraceString(e));
        }

        final ExoPlayer localExoPlayer = exoPlayer;
        if (localExoPlayer != null) {
            localExoPlayer.stop();
        }
        if (networkMonitor != null) {
            networkMonitor.stop();
        }

        source = null;
        sourceId = null;
        sourceTitle = null;
        sourceDesc = null;
        sourceDuration = 0;
        currentTrack = null;
        trackListeners.clear();
        bufferedSeconds = 0;
        playedSeconds = 0;
        lastSecond = 0;
        secondCounts = new int[0];
        // With loaded false again, the next ready state re-sends loaded, allocates a new
        // secondCounts array and posts the progress loop again.
        loaded = false;
        prepared = false;
    }

    @Override
    public DownloadStore getVideoFormat() {
        return currentTrack;
    }

    @Override
    public void setPlaybackSpeed(float value) {
        if (exoPlayer != null) {
            final PlaybackParameters params;
            // Speeds of 0 or below fall back to PlaybackParameters.DEFAULT.
            if (value > 0) {
                params = new PlaybackParameters(value, 1);
            } else {
                params = PlaybackParameters.DEFAULT;
            }
            exoPlayer.setPlaybackParameters(params);
        }
    }
}
