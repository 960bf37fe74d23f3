/*
 * Wraps a VideoView as a player that tracks a PlayerState and relays playback events to
 * VideoPlayerListeners, among them PlayerComponent overlays kept by tag. loadVideo sets the path
 * and moves to INIT; when the VideoView is prepared, onPrepared keeps its MediaPlayer, moves to
 * PREPARED and, with autoPlay, seeks and starts, which moves to STARTED and runs a repeating
 * timer. Pause, completion, error and stop move the state on, and each change reaches the
 * listeners under the list's lock. Controls show and hide through a 3000 ms timer and notifiers
 * posted to the main looper; detaching from the window releases the player.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.device.GalveraLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class GalveraGenericVideoPlayerView extends RelativeLayout implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener, OnSeekCompleteListener, SessionMarker {
    protected boolean autoPlay;
    /**
     * One component per tag; addComponent replaces an earlier holder of the same tag.
     */
    protected HashMap<String, PlayerComponent> componentsByTag = new HashMap<String, PlayerComponent>();
    /**
     * Set by scheduleHideControls(true); while set and controlsPinned is false, hideControls does
     * nothing in any state, and it is cleared whenever hideControls goes through.
     */
    protected boolean controlsLocked = false;
    /**
     * When true, showControls locks the controls instead of timing them out, and hideControls
     * hides them whatever the state or lock.
     */
    public boolean controlsPinned = false;
    protected boolean controlsVisible;
    protected ArrayList<VideoPlayerListener> listeners = new ArrayList<VideoPlayerListener>();
    protected MediaPlayer mediaPlayer;
    /**
     * Period of the repeating task run while STARTED: first after 100 ms, then every 100 ms.
     */
    protected int positionIntervalMs = 100;
    protected Timer positionTimer;
    protected TimerTask showControlsTask;
    protected PlayerState state;
    /**
     * Used in onPrepared: with autoPlay it is sought to only when above 0, without autoPlay
     * always.
     */
    protected int startPosition = 0;
    protected VideoView videoPlayer;
    protected String videoPath;

    public GalveraGenericVideoPlayerView(Context context) {
        super(context);
        initView();
    }

    public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        this.videoPlayer = new VideoView(getContext());
        // Not clickable, so touches on the video reach this view's touch and click listeners
        // (and a layer's drag listeners set on it) instead of ending in the VideoView.
        this.videoPlayer.setClickable(false);
        LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.videoPlayer.setLayoutParams(layoutParams);
        this.videoPlayer.setOnCompletionListener(this);
        this.videoPlayer.setOnPreparedListener(this);
        this.videoPlayer.setOnErrorListener(this);
        addView(this.videoPlayer);
        setBackgroundColor(-16777216);
        setOnTouchListener(new ViewTouchHandler(this));
        setOnClickListener(new PlayPauseClickListener(this));
        setState(PlayerState.IDLE);
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay) {
        this.videoPlayer.setZOrderMediaOverlay(isMediaOverlay);
    }

    public PlayerState getState() {
        return this.state;
    }

    protected void setState(PlayerState playerState) {
        // Setting the current state again is a no-op: no listener call and no timer change.
        if (this.state != playerState) {
            this.state = playerState;
            synchronized (this.listeners) {
                Iterator it = this.listeners.iterator();
                while (it.hasNext()) {
                    ((VideoPlayerListener) it.next()).onStateChanged(this, playerState);
                }
            }
            new StringBuilder("Videoplayer state changed: ").append(playerState.name()).toString();
            // Entering STARTED replaces any running timer with a new one and reports progress
            // right away; any other new state stops the timer.
            if (playerState == PlayerState.STARTED) {
                if (this.positionTimer != null) {
                    this.positionTimer.cancel();
                }
                this.positionTimer = new Timer();
                this.positionTimer.schedule(new ControlsTimeoutTask(this), (long) this.positionIntervalMs, (long) this.positionIntervalMs);
                refreshProgress();
                return;
            }
            stopPositionTimer();
        }
    }

    final void refreshProgress() {
        notifyProgress(getCurrentPosition(), getDuration());
    }

    /**
     * Delivers position and duration, in that order, to each listener through its onSizeChanged
     * callback.
     */
    private void notifyProgress(int position, int duration) {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((VideoPlayerListener) it.next()).onSizeChanged(this, position, duration);
            }
        }
    }

    private void stopPositionTimer() {
        if (this.positionTimer != null) {
            this.positionTimer.cancel();
            this.positionTimer = null;
        }
    }

    public final void hideControls() {
        // Hides when controlsPinned is set, or when the state is neither COMPLETED nor PAUSED and
        // the controls are not locked. For example, PAUSED and unlocked keeps the controls,
        // STARTED and unlocked hides them, and STARTED but locked keeps them.
        if (this.controlsPinned || !(this.state == PlayerState.COMPLETED || this.state == PlayerState.PAUSED || this.controlsLocked)) {
            this.controlsLocked = false;
            if (this.showControlsTask != null) {
                this.showControlsTask.cancel();
            }
            // The DetachNotifier is posted to the main looper rather than run here, so it executes
            // on the main thread whatever thread calls this.
            new Handler(Looper.getMainLooper()).post(new DetachNotifier(this, this));
            this.controlsVisible = false;
        }
    }

    public final void showControls() {
        // Pinned controls get locked; otherwise they show and start the 3000 ms hide timeout.
        scheduleHideControls(this.controlsPinned);
    }

    /**
     * Any pending timeout is cancelled first. With lock true the controls lock and no timeout starts;
     * otherwise a new Timer fires after 3000 ms.
     */
    public final void scheduleHideControls(boolean lock) {
        if (this.showControlsTask != null) {
            this.showControlsTask.cancel();
        }
        if (lock) {
            this.controlsLocked = true;
        } else {
            this.showControlsTask = new HideControlsTask(this);
            Timer timer = new Timer();
            try {
                timer.schedule(this.showControlsTask, 3000);
            } catch (Exception e) {
                new StringBuilder("ERROR STARTING TIMER: ").append(e.getMessage()).append(",  ").append(e.getCause()).toString();
            }
        }
        // The attach notifier is posted only once while controlsVisible stays true.
        if (!this.controlsVisible) {
            new Handler(Looper.getMainLooper()).post(new AttachNotifier(this, this));
            this.controlsVisible = true;
        }
    }

    public final boolean playVideo(String path) {
        return loadVideo(path, false, 0);
    }

    public final boolean playVideoAutoPlay(String path) {
        return loadVideo(path, true, 0);
    }

    /**
     * autoPlay and startPosition are stored even when this returns false.
     */
    public final boolean loadVideo(String path, boolean autoPlay, int startPosition) {
        this.autoPlay = autoPlay;
        this.startPosition = startPosition;
        new StringBuilder("Trying to play video from url: ").append(path).toString();
        if (path == null) {
            return false;
        }
        try {
            // videoPath takes the new path before the checks, so getCurrentVideoPath reports it
            // even when this returns false.
            this.videoPath = path;
            // Accepts a path starting with http, which includes https, or a file FileStorage
            // reports as existing; anything else returns false with the state unchanged.
            if (!(path.startsWith("http") || FileStorage.exists(this.videoPath))) {
                return false;
            }
            // Setting the path starts preparation inside the VideoView and onPrepared continues
            // from there; the state becomes INIT only after that call succeeded.
            this.videoPlayer.setVideoPath(this.videoPath);
            this.videoPlayer.requestFocus();
            setState(PlayerState.INIT);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            GalveraLog.error("For some reason the device could not play the video");
            return false;
        }
    }

    public final boolean isPlaying() {
        boolean isPlaying;
        // IDLE and INIT answer false without asking the VideoView; otherwise it is asked while
        // holding the same lock stopPlayback uses.
        if (this.state == PlayerState.IDLE || this.state == PlayerState.INIT) {
            return false;
        }
        synchronized (this.videoPlayer) {
            isPlaying = this.videoPlayer.isPlaying();
        }
        return isPlaying;
    }

    /**
     * Pausing and starting each end with showControls, so either one brings the controls up.
     */
    public void pausePlayback() {
        this.videoPlayer.pause();
        setState(PlayerState.PAUSED);
        showControls();
    }

    public void startPlayback() {
        this.videoPlayer.start();
        setState(PlayerState.STARTED);
        showControls();
    }

    public final void setVolume(float fl, float fr) {
        // Volume calls before onPrepared are ignored, and any exception from the MediaPlayer is
        // swallowed.
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.setVolume(fl, fr);
            } catch (Exception e) {
            }
        }
    }

    public final void stopPlayback() {
        synchronized (this.videoPlayer) {
            this.videoPlayer.stopPlayback();
        }
        setState(PlayerState.STOPPED);
    }

    public final void seekTo(int position) {
        // Listeners get the target position through onVolumeChanged right after the seek is
        // requested, before onSeekComplete.
        this.videoPlayer.seekTo(position);
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((VideoPlayerListener) it.next()).onVolumeChanged(position);
            }
        }
        showControls();
    }

    public int getDuration() {
        return this.videoPlayer.getDuration();
    }

    public int getCurrentPosition() {
        return this.videoPlayer.getCurrentPosition();
    }

    public String getCurrentVideoPath() {
        return this.videoPath;
    }

    public int getBufferPercentage() {
        return this.videoPlayer.getBufferPercentage();
    }

    public final void addListener(VideoPlayerListener videoPlayerListener) {
        synchronized (this.listeners) {
            this.listeners.add(videoPlayerListener);
        }
    }

    /**
     * A component whose tag is already present replaces the old one, which is removed and detached
     * first.
     */
    public final PlayerComponent addComponent(PlayerComponent playerComponent) {
        if (this.componentsByTag.containsKey(playerComponent.getComponentTag())) {
            new StringBuilder("Player already contains component with tag ").append(playerComponent.getComponentTag()).append(" removing old one").toString();
            removeComponent(this.componentsByTag.get(playerComponent.getComponentTag()));
        }
        playerComponent.setPlayerView(this);
        playerComponent.addHost((SessionMarker) this);
        this.componentsByTag.put(playerComponent.getComponentTag(), playerComponent);
        addListener(playerComponent);
        // The component gets the current state at once, before its view is added, so it can show
        // or hide to match.
        playerComponent.onStateChanged(this, this.state);
        View view = playerComponent.getView();
        if (view != null) {
            addView(view);
        }
        playerComponent.onAttached(this);
        return playerComponent;
    }

    public final PlayerComponent attachComponent(PlayerComponent playerComponent) {
        return addComponent(playerComponent);
    }

    public MediaPlayer getMediaPlayer() {
        return this.mediaPlayer;
    }

    /**
     * Undoes addComponent: drops the tag entry and the listener, removes this host, calls
     * onDetached, then removes the view.
     */
    public final void removeComponent(PlayerComponent playerComponent) {
        this.componentsByTag.remove(playerComponent.getComponentTag());
        synchronized (this.listeners) {
            this.listeners.remove(playerComponent);
        }
        playerComponent.removeHost((SessionMarker) this);
        playerComponent.onDetached(this);
        View view = playerComponent.getView();
        if (view != null) {
            removeView(view);
        }
    }

    public final PlayerComponent getComponent(String tag) {
        return this.componentsByTag.get(tag);
    }

    /**
     * Buffer percent from the MediaPlayer reaches listeners through onPositionChanged.
     */
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((VideoPlayerListener) it.next()).onPositionChanged(this, percent);
            }
        }
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        setState(PlayerState.ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        // The MediaPlayer is only available once prepared, so the seek-complete and buffering
        // listeners are attached here rather than in initView.
        this.mediaPlayer = mediaPlayer;
        this.mediaPlayer.setOnSeekCompleteListener(this);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        setState(PlayerState.PREPARED);
        // With autoPlay, a startPosition above 0 goes through seekTo, which notifies listeners and
        // shows controls, then playback starts; startPosition 5000 seeks to 5000 ms and starts.
        // Without autoPlay the VideoView seeks directly, even to 0, with no listener call, and the
        // state stays PREPARED.
        if (this.autoPlay) {
            if (this.startPosition > 0) {
                seekTo(this.startPosition);
            }
            startPlayback();
            return;
        }
        this.videoPlayer.seekTo(this.startPosition);
    }

    public void onCompletion(MediaPlayer mediaPlayer) {
        // Reports the duration as the position so listeners see the end: a 60000 ms video reports
        // 60000 of 60000 before COMPLETED.
        notifyProgress(getDuration(), getDuration());
        setState(PlayerState.COMPLETED);
        showControls();
    }

    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Listeners hear of a finished seek through onRendered, then get fresh progress.
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((VideoPlayerListener) it.next()).onRendered(this);
            }
        }
        refreshProgress();
    }

    public final void release() {
        // stopPlayback moves to STOPPED, which stops the timer through setState; the direct
        // stopPositionTimer call also covers a player already in STOPPED, where setState changes
        // nothing.
        if (this.videoPlayer != null) {
            stopPlayback();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        stopPositionTimer();
    }

    protected void onConfigurationChanged(Configuration newConfig) {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((VideoPlayerListener) it.next()).onConfigurationChanged(this, newConfig);
            }
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (this.listeners) {
            for (Object listener : this.listeners) {
            }
        }
    }

    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }
}
