/*
 * Wraps a VideoView in a RelativeLayout that tracks playback through PlayerState and fans every
 * event out to registered observers. playUrlWithOptions hands the path to the VideoView and moves
 * to INIT. The prepared callback moves to PREPARED and, when autoPlay is set, startVideo moves to
 * STARTED. Entering STARTED starts a position Timer, and every other state cancels it. Components
 * added by tag also become observers and may contribute a child view. Control visibility is driven
 * by a 3-second Timer and main-looper posts, and release, which also runs on detach, stops
 * playback and frees the captured MediaPlayer.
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

import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.util.CacheFiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GalveraGenericVideoPlayerView extends RelativeLayout implements OnBufferingUpdateListener, OnCompletionListener, OnErrorListener, OnPreparedListener, OnSeekCompleteListener, ComponentListener {
    /**
     * Keyed by PlayerComponent.getTag(); addComponent evicts the previous holder of a tag, so each
     * tag maps to at most one component.
     */
    protected HashMap<String, PlayerComponent> components;
    /**
     * Null until onPrepared stores the VideoView's MediaPlayer; release frees it only once it has
     * been captured.
     */
    protected MediaPlayer mediaPlayer;
    /**
     * Every access below is wrapped in synchronized(observers); added components are stored here
     * too, so they receive the same callbacks as plain observers.
     */
    protected ArrayList<PlayerObserver> observers;
    /**
     * Non-null only from entering STARTED until the next state change or release.
     */
    protected Timer positionTimer;
    protected boolean autoPlay;
    protected TimerTask hideTask;
    protected boolean controlsVisible;
    /**
     * Set only by scheduleControlsHide(true); while it is true, showControls returns without
     * acting.
     */
    protected boolean keepControlsShown;
    /**
     * Serves as both the initial delay and the period of the position timer; every constructor
     * sets 100 ms.
     */
    protected int positionIntervalMs;
    protected VideoView videoView;
    protected PlayerState state;
    protected String videoPath;

    public GalveraGenericVideoPlayerView(Context context) {
        super(context);
        components = new HashMap<String, PlayerComponent>();
        keepControlsShown = false;
        observers = new ArrayList<PlayerObserver>();
        this.positionIntervalMs = 100;
        // observers must already exist here, because init ends with setState(IDLE), which iterates
        // the list.
        init();
    }

    public GalveraGenericVideoPlayerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        components = new HashMap<String, PlayerComponent>();
        keepControlsShown = false;
        observers = new ArrayList<PlayerObserver>();
        positionIntervalMs = 100;
        init();
    }

    public GalveraGenericVideoPlayerView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
        components = new HashMap<String, PlayerComponent>();
        keepControlsShown = false;
        observers = new ArrayList<PlayerObserver>();
        positionIntervalMs = 100;
        init();
    }

    /**
     * The seek-complete and buffering listeners cannot be attached here, because they need the
     * MediaPlayer that only arrives in onPrepared.
     */
    private void init() {
        videoView = new VideoView(getContext());
        videoView.setClickable(true);
        RelativeLayout.LayoutParams videoViewLP = new RelativeLayout.LayoutParams(-1, -1);
        videoViewLP.addRule(CENTER_IN_PARENT);
        videoView.setLayoutParams(videoViewLP);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        addView(videoView);
        setBackgroundColor(-16777216);
        setOnTouchListener(new TouchToggleListener(this));
        setOnClickListener(new ClickToggleListener(this));
        // state is still null at this point, so IDLE always counts as a change: the (empty)
        // observer list is walked and any position timer is cancelled.
        setState(PlayerState.IDLE);
    }

    public void setZOrderMediaOverlay(boolean enable) {
        videoView.setZOrderMediaOverlay(enable);
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Repeating the current state is a no-op, so observers are not re-notified and a running
     * position timer is not restarted.
     */
    protected void setState(PlayerState state) {
        if (this.state != state) {
            this.state = state;

            synchronized (observers) {
                for (PlayerObserver observer: observers)
                    observer.onStateChanged(this, state);
            }

            new StringBuilder("Videoplayer state changed: ").append(state.name()).toString();

            // Any old timer is cancelled first so that only one position timer runs. Its first
            // tick comes after positionIntervalMs (ticks at 100, 200, 300 ms with the default), so
            // notifyProgress gives observers an update at time zero.
            if(state == PlayerState.STARTED) {
                if(positionTimer != null) {
                    positionTimer.cancel();
                }

                positionTimer = new Timer();
                positionTimer.schedule(new PositionTimerTask(this), positionIntervalMs, positionIntervalMs);
                notifyProgress();
            } else {
                cancelPositionTimer();
            }
        }
    }

    private void notifyProgress() {
        notifyProgressListeners(getCurrentPosition(), getDuration());
    }

    private void notifyProgressListeners(int currentPosition, int duration) {
        synchronized (observers) {
            for (PlayerObserver observer: observers)
                observer.onProgress(this, currentPosition, duration);
        }
    }

    /**
     * A cancelled java.util.Timer cannot schedule again, so the field is nulled and the next
     * STARTED builds a fresh Timer.
     */
    private void cancelPositionTimer() {
        if(positionTimer != null) {
            positionTimer.cancel();
            positionTimer = null;
        }
    }

    /**
     * Acts only when the state is neither COMPLETED nor PAUSED and keepControlsShown is false. It
     * cancels any pending hide, posts ControlsHideTask to the main looper and records
     * controlsVisible as false.
     */
    public final void showControls() {
        if( state != PlayerState.COMPLETED && state != PlayerState.PAUSED && !keepControlsShown ) {
            keepControlsShown = false;

            if( hideTask != null )
                hideTask.cancel();

            (new Handler(Looper.getMainLooper())).post(new ControlsHideTask(this, this));

            controlsVisible = false;
        }
    }

    public final void hideControlsSoon() {
        scheduleControlsHide(false);
    }

    /**
     * With false, a HideControlsTask fires on a new Timer after 3000 ms and replaces any pending
     * one. With true, no timer is set and keepControlsShown latches on, which makes later
     * showControls calls return early.
     */
    public final void scheduleControlsHide(boolean autohide) {
        if( hideTask != null )
            hideTask.cancel();

        if( !autohide ) {
            hideTask = new HideControlsTask(this);
            Timer timer = new Timer();

            try {
                timer.schedule(hideTask, 3000L);
            } catch( Exception ex ) {
                (new StringBuilder("ERROR STARTING TIMER: ")).append(ex.getMessage()).append(",  ").append(ex.getCause()).toString();
            }
        } else {
            keepControlsShown = true;
        }

        // controlsVisible prevents a second ShowControlsTask from being posted while the controls
        // are already marked shown; the post goes to the main looper so the view change happens on
        // the UI thread.
        if( controlsVisible ) {
            return;
        }
        else {
            (new Handler(Looper.getMainLooper())).post(new ShowControlsTask(this, this));

            controlsVisible = true;
        }
    }

    public final boolean playUrl(String url) {
        return playUrlWithOptions(url, true, 0);
    }

    /**
     * autoPlay is stored before preparation because it is only read later, in onPrepared. A null
     * url returns false before videoPath or the state changes.
     */
    public final boolean playUrlWithOptions(String url, boolean autoPlay, int startPosition) {
        this.autoPlay = autoPlay;
        (new StringBuilder("Trying to play video from url: ")).append(url).toString();

        if( url == null )
            return false;

        try {
            videoPath = url;

            // Any path starting with "http" (https included) skips the existence check; other
            // paths must pass CacheFiles.fileExists or the call returns false.
            if (!videoPath.startsWith("http")) {
                boolean fileExists = CacheFiles.fileExists(videoPath);
                if (!fileExists) {
                    return false;
                }
            }

            videoView.setVideoPath(videoPath);

            // A seek issued before preparation sets the start point. A startPosition of 0 or below
            // plays from the beginning.
            if (startPosition > 0) {
                videoView.seekTo(startPosition);
            }

            videoView.requestFocus();
            // true only means the path was accepted; playback failures arrive later through
            // onError as ERROR. An exception logs and returns false, leaving the state unchanged.
            setState(PlayerState.INIT);
            return true;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            GalveraLog.info("For some reason the device could not play the video");
        }

        return false;
    }

    /**
     * IDLE and INIT answer false without querying the VideoView; the query holds the same
     * videoView lock as stopVideo.
     */
    public final boolean isPlaying() {
        boolean isPlaying = false;

        if (state != PlayerState.IDLE && state != PlayerState.INIT) {
            synchronized (videoView) {
                isPlaying = videoView.isPlaying();
            }
        }

        return isPlaying;
    }

    /**
     * PAUSED cancels the position timer through setState, and the 3-second hide timer is restarted
     * so controls stay up briefly after the tap.
     */
    public void pauseVideo() {
        videoView.pause();
        setState(PlayerState.PAUSED);
        scheduleControlsHide(false);
    }

    public void startVideo() {
        videoView.start();
        setState(PlayerState.STARTED);
        scheduleControlsHide(false);
    }

    public final void stopVideo() {
        synchronized (videoView) {
            videoView.stopPlayback();
        }

        setState(PlayerState.STOPPED);
    }

    /**
     * Observers get onSeekTo when the seek is requested and onSeekCompleted when the MediaPlayer
     * finishes it; the second only happens after onPrepared has attached the listener.
     */
    public final void seekToPosition(int msec) {
        videoView.seekTo(msec);

        synchronized (observers) {
            for (PlayerObserver observer: observers)
                observer.onSeekTo(msec);
        }

        scheduleControlsHide(false);
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public String getCurrentVideoPath() {
        return videoPath;
    }

    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    /**
     * A component whose tag is already present replaces the old one, which is removed from the
     * map, the observers, the listener chain and the view tree before the new one is wired in.
     */
    public final PlayerComponent addComponent(PlayerComponent component) {
        if( components.containsKey(component.getTag())) {
            (new StringBuilder("Player already contains component with tag ")).append(component.getTag()).append(" removing old one").toString();
            PlayerComponent oldComponent = (PlayerComponent)components.get(component.getTag());
            components.remove(oldComponent.getTag());

            synchronized (observers) {
                observers.remove(oldComponent);
            }

            oldComponent.removeComponentListener(this);
            View oldComponentView = oldComponent.getView();

            if( oldComponentView != null )
                removeView(oldComponentView);
        }

        component.setPlayer(this);
        component.addComponentListener(this);
        components.put(component.getTag(), component);

        synchronized (observers) {
            observers.add(component);
        }

        // The new component immediately receives the current state so it can sync before its view
        // is added and before onAdded runs.
        component.onStateChanged(this, state);
        View componentView = component.getView();

        if( componentView != null )
            addView(componentView);

        component.onAdded(this);
        return component;
    }

    public final PlayerComponent getComponent(String tag) {
        return components.get(tag);
    }

    /**
     * The percent argument is not forwarded; observers receive getBufferPercentage() from the
     * VideoView instead.
     */
    public void onBufferingUpdate(MediaPlayer mediaplayer, int percent) {
        synchronized (observers) {
            for (PlayerObserver observer: observers)
                observer.onBufferUpdate(this, getBufferPercentage());
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion; the state still ends as ERROR.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        boolean handled = true;
        setState(PlayerState.ERROR);
        return handled;
    }

    /**
     * This is the only place the seek-complete and buffering listeners are attached. Observers see
     * PREPARED before STARTED when autoPlay is set.
     */
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        setState(PlayerState.PREPARED);
        if (autoPlay) {
            startVideo();
        }
    }

    public void onCompletion(MediaPlayer mp) {
        // Position is reported as equal to duration so progress ends at 100% even if the last
        // timer tick lagged; for a 60000 ms clip, onProgress gets (60000, 60000). COMPLETED then
        // stops the timer.
        notifyProgressListeners(getDuration(), getDuration());
        setState(PlayerState.COMPLETED);
        scheduleControlsHide(false);
    }

    public void onSeekComplete(MediaPlayer mp) {
        synchronized (observers) {
            for (PlayerObserver observer: observers)
                observer.onSeekCompleted(this);
        }

        // Sends a progress update straight after a seek, so observers see the new position even
        // while paused, when no position timer is running.
        notifyProgress();
    }

    /**
     * Stops the VideoView, frees the MediaPlayer captured in onPrepared if any, and cancels the
     * position timer.
     */
    public final void release() {
        if( videoView != null )
            stopVideo();

        if( mediaPlayer != null )
            mediaPlayer.release();

        cancelPositionTimer();
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        // Observers are told of a configuration change before the superclass handles it, but of a
        // size change only after.
        synchronized (observers) {
            for (PlayerObserver observer: observers)
                observer.onPlayerConfigurationChanged();
        }

        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        synchronized (observers) {
            for (PlayerObserver observer: observers)
                observer.onPlayerSizeChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching from the window releases playback, so removing the view frees the player
        // without a separate call.
        release();
        super.onDetachedFromWindow();
    }
}
