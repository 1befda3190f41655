/*
 * Hosts video playback in a view that stacks a surface, a watermark layer and a subtitle layer
 * inside an aspect-ratio frame. start registers a listener and marks a start as pending. The
 * player delegate is built only once both that pending flag and a created surface exist, whichever
 * comes last, and listeners are then told through a post to the main looper. Video size reports
 * set the frame's ratio according to the stretch mode. release packs the player and blocks
 * callbacks, and restore lifts that block and re-prepares the same player from a saved state.
 */
package app.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

import app.player2.AspectRatioFrameLayout;
import app.player2.AutoSizeFrameLayout;
import app.player2.PlayerDelegate;
import app.player2.PlayerEngine;
import com.google.android.exoplayer2.ui.SubtitleView;
import app.player2.SurfaceContainerView;
import app.util.LogUtil;
import app.watermark.Watermark;
import app.watermark.WatermarkView;
import app.offline.OfflineHandle;

public class VdoPlayerView extends AutoSizeFrameLayout implements VideoPlayer {

    /**
     * A set, so adding the same listener twice keeps one entry; copy-on-write lets the loop in
     * notifyListeners go on if a callback adds a listener.
     */
    private final CopyOnWriteArraySet<VideoPlayer.Listener> listeners = new CopyOnWriteArraySet<>();
    private final Handler handler;
    private final SurfaceContainerView surfaceView;
    private final SubtitleView subtitleView;
    private final WatermarkView watermarkView;
    private final AspectRatioFrameLayout aspectFrame;
    private final PlayerEngine.VideoSizeListener sizeListener;
    private final PlayerEngine.TracksListener watermarkListener;
    /**
     * 1 fits the frame to the video's ratio and 2 passes -1 to the frame; setVideoStretchMode
     * accepts no other value.
     */
    private int stretchMode = 1;
    /**
     * Zero until the first size report with positive width and height, and applyAspectRatio
     * changes nothing while it is zero.
     */
    private float videoAspectRatio = 0;
    private PlayerDelegate player;
    /**
     * released is set by release and cleared by restore, and while set it stops the surface,
     * watermark and notify callbacks; surfaceReady follows the SurfaceHolder lifecycle;
     * pendingStart holds a start call until a surface exists.
     */
    private boolean released = false, surfaceReady = false, pendingStart = false;
    private OfflineHandle csHandler;

    public VdoPlayerView(Context context) {
        this(context, null);
    }

    public VdoPlayerView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public VdoPlayerView(Context context, AttributeSet attributeSet, int defaultStyleAttrs) {
        super(context, attributeSet, defaultStyleAttrs);
        final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                LogUtil.log("VdoPlayerView", "surfChanged: " + format + ", " + width + " x " + height);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LogUtil.log("VdoPlayerView", "surf ready");
                // Recorded before the released check, so a later start still finds the surface
                // ready.
                surfaceReady = true;
                if (released) {
                    LogUtil.log("VdoPlayerView", "surf: exited before complete");
                    return;
                }
                // Covers start having run before the surface existed; without it that start would
                // never build a player.
                if (pendingStart) initPlayerIfReady();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtil.log("VdoPlayerView", "surfDestroyed");
                // A start after this waits for the next surfaceCreated before a player is built.
                surfaceReady = false;
            }
        };

        sizeListener = this::onVideoSizeChanged;

        watermarkListener = new PlayerEngine.TracksListener() {
            @Override
            public void onTracksChanged(Watermark[] watermarks) {
                if (released) {
                    LogUtil.log("VdoPlayerView", "wm: exited before complete");
                    return;
                }
                watermarkView.setWms(watermarks);
            }
        };
        // Bound to the main looper, so listener notifications run on the main thread and only
        // after the current call has returned.
        handler = new Handler(Looper.getMainLooper());
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceContainerView(context, null);
        surfaceView.setSurfCallback(surfaceCallback);
        surfaceView.setId(LogUtil.IdGenerator.next());
        watermarkView = new WatermarkView(context);
        aspectFrame = new AspectRatioFrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        subtitleView = new SubtitleView(context);
        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Added in the order surface, watermark, subtitles, so in this FrameLayout the subtitles
        // draw on top and the watermark draws above the video.
        aspectFrame.addView(surfaceView, params);
        aspectFrame.addView(watermarkView, params);
        aspectFrame.addView(subtitleView, params2);
        addView(aspectFrame, params);
    }

    private void applyAspectRatio(int stretchMode) {
        // Does nothing until the first valid video size has set videoAspectRatio.
        if (aspectFrame != null && videoAspectRatio != 0) {
            // Example: a 16:9 video stores about 1.78, which is passed to the frame here; mode 2
            // sends -1 instead.
            if (stretchMode == 1) {
                aspectFrame.setAspectRatio(videoAspectRatio);
            } else if (stretchMode == 2) {
                aspectFrame.setAspectRatio(-1f);
            }
        }
    }

    private void onVideoSizeChanged(int width, int height, float ratio) {
        if (width <= 0 || height <= 0) return;
        // A non-positive or NaN pixel ratio counts as 1, since the negated comparison is also true
        // for NaN.
        if (!(ratio > 0)) ratio = 1;
        // Width is scaled by the pixel ratio before dividing: 720 x 576 with ratio 16/15 gives 768
        // / 576 = 1.33.
        videoAspectRatio = width * ratio / height;
        applyAspectRatio(stretchMode);
    }

    private OfflineHandle getNewCSHandler() {
        return null;
    }

    private void notifyListeners() {
        // A notification posted before release but run after it is dropped.
        if (released) {
            LogUtil.log("VdoPlayerView", "packed up");
            return;
        }
        boolean complete = false;
        for (VideoPlayer.Listener listener : listeners) {
            listener.onStateChanged(this, player, complete);
        }
    }

    private void initPlayerIfReady() {
        // Called from both start and surfaceCreated; only the later of the two finds both flags
        // set.
        if (pendingStart && surfaceReady) {
            LogUtil.log("VdoPlayerView", "rinit");
            // A player from an earlier start is released before it is replaced.
            if (player != null) player.release();
            player = new PlayerDelegate(
                    getContext(),
                    surfaceView,
                    subtitleView,
                    sizeListener,
                    watermarkListener,
                    csHandler
            );
            // Cleared so that a recreated surface does not build another player unless start runs
            // again.
            pendingStart = false;
            handler.post(this::notifyListeners);
        }
    }

    /**
     * Registers given listener to listen to state changes in playback.
     */
    public void addListener(Listener listener) {
        if (listener != null)
            listeners.add(listener);
    }

    /**
     * @return null if the player is not initialized, otherwise the player's resume state
     */
    public PlaybackState getLastPlaybackState() {
        // Still answers after release, because release keeps the player.
        if (player != null) return player.getResumeState();
        return null;
    }

    /**
     * @return non-null {@link Player} instance
     */
    public Player getPlayer() throws PlayerNotReadyException {
        if (player != null)
            return player;
        throw new PlayerNotReadyException();
    }

    /**
     * @return mode set to stretch the video
     */
    public int getVideoStretchMode() {
        return stretchMode;
    }

    /**
     * Registers the given listener and initializes the underlying player once the surface is ready.
     */
    public void start(Listener listener) {
        Log.i("VdoPlayer", "Init VdoPlayer/1.10.0 [" + Build.DEVICE + ", " + Build.MODEL + ", " +
                Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT + "]");
        addListener(listener);
        csHandler = getNewCSHandler();
        // Calling start again while a player exists replaces that player once the surface is
        // ready.
        pendingStart = true;
        initPlayerIfReady();
    }

    /**
     * Packs up the player and releases the watermark view.
     * {@linkplain PlaybackState} can be restored by calling {@link #restore(PlaybackState)}.
     */
    public void release() {
        // The player is kept, not cleared, so getLastPlaybackState and restore still reach it
        // afterwards.
        if (player != null) player.pack();
        watermarkView.release();
        released = true;
    }

    /**
     * Initiate player from given {@linkplain PlaybackState}
     */
    public void restore(PlaybackState state) {
        released = false;
        // With no player yet this only clears the released flag.
        if (player != null) player.prepare(surfaceView, state);
    }

    /**
     * Ignores non-positive aspect ratios.
     */
    @Override
    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio > 0) super.setAspectRatio(aspectRatio);
    }

    /**
     * Sets the stretch mode of the video, either 1 or 2.
     * <p>
     * Default stretch mode is 1.
     */
    public void setVideoStretchMode(int stretchMode) {
        // A repeated mode returns early; a valid new mode is applied now if a video size is known,
        // otherwise at the next size report.
        if (this.stretchMode == stretchMode) return;
        if (stretchMode == 1 ||
                stretchMode == 2) {
            this.stretchMode = stretchMode;
            applyAspectRatio(stretchMode);
        } else {
            Log.w("VdoPlayerView", "Invalid video stretch mode : " + stretchMode);
        }
    }
}
