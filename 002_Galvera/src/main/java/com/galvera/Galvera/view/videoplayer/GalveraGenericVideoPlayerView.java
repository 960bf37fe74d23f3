/*
 * Wraps an Android VideoView in a RelativeLayout and turns its callbacks into a PlayerState
 * machine that is broadcast to registered PlayerListener objects. loadVideo sets the source and
 * the INIT state; the prepared callback then captures the MediaPlayer, optionally seeks and
 * starts, and play, pause, stop, seek and completion move the state on. While the state is
 * STARTED, a Timer reports position and duration to listeners every progressInterval milliseconds.
 * Components are listeners with an optional overlay view, keyed by tag. Taps toggle a
 * controls-visible flag, and listeners hear of each change, with a three-second auto-hide unless
 * the controls are kept on.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.galvera.Galvera.util.Features;
import com.galvera.Galvera.device.GalveraLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GalveraGenericVideoPlayerView extends RelativeLayout implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, PlayerMarker {
    /**
     * Holds the path passed to loadVideo; getCurrentVideoPath returns it.
     */
    protected String videoPath=null;
    /**
     * Keyed by each component's getTag(), so a tag holds at most one component and adding a second
     * replaces the first.
     */
    protected HashMap<String, PlayerComponent> components = new HashMap<String, PlayerComponent>();
    /**
     * Iterated from the main thread and from Timer threads, so every add, remove and loop
     * synchronizes on the list itself.
     */
    protected ArrayList<PlayerListener> listeners = new ArrayList<PlayerListener>();

    protected PlayerState state;
    /**
     * Null until onPrepared runs, so setVolume does nothing before the first video is prepared.
     */
    protected MediaPlayer mediaPlayer;
    protected VideoView videoView;
    protected boolean controlsVisible;
    /**
     * Start offset in milliseconds, applied in onPrepared.
     */
    protected int startPosition=0;
    protected boolean autoplay;
    protected TimerTask hideTask;
    /**
     * Set by setControlsVisible(true); while keepControls is false it blocks hideControls.
     */
    protected boolean keepVisible=false;

    /**
     * Milliseconds between progress callbacks while STARTED, and also the delay before the first
     * timer tick.
     */
    protected int progressInterval=100;
    protected Timer progressTimer;
    public boolean keepControls=false;

    /**
     * Passed straight to the VideoView's surface, which decides whether it is layered as a media
     * overlay.
     */
    public void setZOrderMediaOverlay(boolean onTop) {
        videoView.setZOrderMediaOverlay(onTop);
    }

    public enum PlayerState {
        IDLE, INIT, PREPARED, BUFFERING, READY, STARTED, PAUSED, ERROR, STOPPED, COMPLETED, RECORDING
    }

    public GalveraGenericVideoPlayerView(Context context) {
        super(context);
        initViews();
    }

    public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Every constructor calls this, so the VideoView fills and centres in this layout and the
     * state begins at IDLE.
     */
    private void initViews() {
        videoView = new VideoView(getContext());
        videoView.setClickable(true);

        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(videoViewParams);
        videoView.setOnCompletionListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);

        addView(videoView);

        setBackgroundColor(Color.BLACK);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Returning true consumes the gesture, so the click listener does not also fire.
                // When the controls are hidden, false lets the click listener run showControls.
                if (controlsVisible) {
                    hideControls();
                    return true;
                }
                return false;
            }
        });
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!controlsVisible) {
                    showControls();
                } else if (controlsVisible) {
                    hideControls();
                }
            }
        });
        // state starts as null, so this IDLE transition passes the duplicate check and notifies
        // any listeners.
        setState(PlayerState.IDLE);
    }

    public PlayerState getState() {
        return this.state;
    }

    /**
     * Notifies listeners before touching the timer. An existing listener can therefore read the
     * new state, but its onProgress for STARTED comes after onStateChanged.
     */
    protected void setState(PlayerState newState) {

        // A repeated state is ignored, so listeners never get two identical transitions in a row,
        // and the progress timer is not restarted.
        if (state == newState)
            return;

        state = newState;

        synchronized (listeners) {
            for (PlayerListener pl: listeners) {
                pl.onStateChanged(this, newState);
            }
        }

        StringBuilder message = new StringBuilder();
        message.append("Videoplayer state changed: ");
        message.append(newState.name());

        // Any earlier timer is cancelled first, so only one progress timer runs. For example, with
        // progressInterval 100 the run method reports at 100 ms, 200 ms and so on, and the call
        // below covers time zero.
        if (newState==PlayerState.STARTED) {
            if (progressTimer!=null)
                progressTimer.cancel();

            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    notifyCurrentProgress();
                }
            }, progressInterval, progressInterval);

            notifyCurrentProgress();
        } else {
            // Every state other than STARTED stops the progress reports, including PAUSED and
            // COMPLETED.
            stopProgressTimer();
        }
    }
    
    /**
     * Runs on the Timer thread when called from the progress task, so listeners receive onProgress
     * off the main thread.
     */
    private void notifyCurrentProgress() {

        dispatchProgress(getCurrentPosition(), getDuration());
    }
    
    private void dispatchProgress(int position, int duration) {
        
        synchronized (listeners) {
            for (PlayerListener pl: listeners) {
                pl.onProgress(this, position, duration);
            }
        }
    }

    private void stopProgressTimer() {
        if (progressTimer!=null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }
    
    /**
     * If keepControls is false and playback is COMPLETED or PAUSED, or a keep-on request is
     * active, the controls stay shown. Otherwise any pending auto-hide is cancelled.
     */
    public final void hideControls() {
        // With keepControls set, the controls are hidden regardless of the playback state
        if (!keepControls && (state==PlayerState.COMPLETED ||
                state==PlayerState.PAUSED ||
                keepVisible))
            return;

        keepVisible = false;
        final GalveraGenericVideoPlayerView p=this;
        if (hideTask!=null)
            hideTask.cancel();
        Handler handler = new Handler(Looper.getMainLooper());
        // Listeners are notified on the main looper because this method also runs from the
        // auto-hide Timer thread. controlsVisible is cleared at once, before the posted callbacks
        // run.
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener pl: listeners) {
                        pl.onControlsHidden(p);
                    }
                }

            }
        });
        controlsVisible = false;
    }

    public final void showControls() {

        // With keepControls true the controls stay up; otherwise they auto-hide after three
        // seconds.
        setControlsVisible(keepControls);
    }

    public final void setControlsVisible(boolean keepOn) {

        // Cancelling the previous task restarts the countdown. For example, a show at 0 s and a
        // seek at 2 s hide the controls at 5 s.
        if (hideTask!=null)
            hideTask.cancel();

        if (!keepOn) {
            hideTask = new TimerTask() {

                @Override
                public void run() {
                    hideControls();
                }

            };
            Timer t = new Timer();
            try{
                // The hide runs on this new Timer's thread, which is why hideControls posts to the
                // main looper.
                t.schedule(hideTask, 3000);
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("ERROR");
                sb.append(" STARTING TIMER: ");
                sb.append(e.getMessage());
                sb.append(",  ");
                sb.append(e.getCause());

            }
        } else {
            keepVisible = true;
        }

        // If the controls are already shown, only the hide timer or keep flag changes, and
        // listeners get no second onControlsShown.
        if (controlsVisible)
            return;
        final GalveraGenericVideoPlayerView p=this;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (listeners) {
                    for (PlayerListener pl: listeners) {
                        pl.onControlsShown(p);
                    }
                }
            }
        });
        controlsVisible = true;
    }

    /**
     * autoplay and position are stored before any check, and onPrepared reads them later. Returns
     * false for a null path, or for a path that neither starts with "http" (which includes https)
     * nor passes Features.isValidPath.
     */
    public final boolean loadVideo(String videoPath, boolean autoplay, int position) {

        this.autoplay = autoplay;
        this.startPosition = position;
        if (videoPath == null)
            return false;

        try {
            this.videoPath = videoPath;
            if (!this.videoPath.startsWith("http")
                    && !Features.isValidPath(this.videoPath))
                return false;
            videoView.setVideoPath(this.videoPath);
            videoView.requestFocus();
            setState(PlayerState.INIT);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            GalveraLog.info("For some reason the device could not play the video");
            return false;
        }
    }
    
    public final boolean isPlaying() {
        // Before a source is prepared, this answers from the state alone, without asking the
        // VideoView.
        if (state == PlayerState.IDLE || state == PlayerState.INIT)
            return false;
        
        synchronized (videoView) {
            return videoView.isPlaying();
        }
    }

    /**
     * showControls here leaves the controls up, since hideControls returns early while PAUSED
     * unless keepControls is set.
     */
    public void pause() {
        videoView.pause();
        setState(PlayerState.PAUSED);
        showControls();
    }

    public void play() {
        videoView.start();
        setState(PlayerState.STARTED);
        showControls();
    }
    
    /**
     * Volumes go straight to MediaPlayer.setVolume, whose usual range is 0.0 to 1.0 per channel.
     * Any exception is swallowed.
     */
    public final void setVolume(float left, float right) {
        if (mediaPlayer==null)
            return;
        
        try {
            mediaPlayer.setVolume(left, right);
        } catch (Exception e) {
            // Silently ignore
        }
    }

    public final void stop() {
        synchronized (videoView) {
            videoView.stopPlayback();
        }
        setState(PlayerState.STOPPED);
    }

    /**
     * onSeek fires right away, and onSeekCompleted follows later through the MediaPlayer listener
     * registered in onPrepared.
     */
    public final void seekTo(int msec) {
        videoView.seekTo(msec);
        synchronized (listeners) {
            for (PlayerListener pl: listeners) {
                pl.onSeek(msec);
            }
        }
        showControls();
    }

    
    public int getDuration() {
        return videoView.getDuration();
    }
    
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public String getCurrentVideoPath() {
        return this.videoPath;
    }

    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }
    
    public final void addListener(PlayerListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }
    
    /**
     * Order matters: the component gets the player reference, is attached, and is registered as a
     * listener. Next it is synced with the current state, then its view is added above the
     * VideoView, and only then is onAdded called.
     */
    public final PlayerComponent addComponent(PlayerComponent component) {

        if (components.containsKey(component.getTag())) {
            StringBuilder message = new StringBuilder();
            message.append("Player already contains component with tag ");
            message.append(component.getTag());
            message.append(" removing old one");
            removeComponent(components.get(component.getTag()));
        }

        component.player = this;
        component.attach((PlayerMarker)this);
        components.put(component.getTag(), component);
        addListener(component);
        component.onStateChanged(this, state);
        View c = component.getView();
        if (c!=null)
            addView(c);
        component.onAdded(this);
        return component;
    }
    
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Undoes addComponent. It unregisters the listener, detaches, calls onRemoved and then removes
     * its view.
     */
    public final void removeComponent(PlayerComponent c) {
        components.remove(c.getTag());
        synchronized (listeners) {
            listeners.remove(c);
        }
        c.detach((PlayerMarker)this);
        c.onRemoved(this);
        View cv = c.getView();
        if (cv!=null)
            removeView(cv);
    }

    public final PlayerComponent getComponent(String type) {
        return components.get(type);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        synchronized (listeners) {
            for (PlayerListener pl: listeners) {
                pl.onBufferUpdated(this, percent);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int percent, int what) {
        setState(PlayerState.ERROR);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The MediaPlayer exists only from this point, so the seek and buffering listeners are
        // attached here and not in initViews.
        mediaPlayer = mp;
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        setState(PlayerState.PREPARED);
        if (autoplay) {
            // Through seekTo, a positive offset also notifies onSeek and shows the controls. A
            // zero offset skips the seek and goes straight to STARTED.
            if (startPosition > 0) {
                seekTo(startPosition);
            }
            play();
        } else {
            // Without autoplay, the seek goes directly to the VideoView, so listeners get no
            // onSeek and the state stays PREPARED.
            videoView.seekTo(startPosition);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Reports position equal to duration, so listeners see the end reached even if the last
        // timer tick came earlier. COMPLETED then stops the timer.
        dispatchProgress(getDuration(), getDuration());
        setState(PlayerState.COMPLETED);
        showControls();
    }

    @Override
    public void onSeekComplete(MediaPlayer mp2) {
        synchronized (listeners) {
            for (PlayerListener l : listeners) {
                l.onSeekCompleted(this);
            }
        }
        notifyCurrentProgress();
    }
    
    /**
     * Called on detach, so a removed view stops playback, frees the MediaPlayer and ends the
     * progress timer.
     */
    public final void release() {
        if (videoView!=null)
            stop();
        if (mediaPlayer!=null)
            mediaPlayer.release();
        stopProgressTimer();
    }

    @Override
    protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Forwards the new configuration to every listener, such as components that lay out their
        // overlay views again.
        synchronized (listeners) {
            for (PlayerListener pl: listeners) {
                pl.onConfigurationChanged(this, newConfig);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        synchronized (listeners) {
            for (PlayerListener pl: listeners) {
            }
        }
    }

}
