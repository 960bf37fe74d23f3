/*
 * Wraps an Android VideoView and turns its media callbacks into a PlayerState machine that is
 * broadcast to registered listeners. playVideo loads a path and moves to INIT. onPrepared moves to
 * PREPARED and, when autoplay was asked for, start moves to STARTED, which runs a repeating timer
 * that reports position and duration. Pause, stop, completion and error move to their own states,
 * and each of them stops that timer. Components added with addComponent are kept by tag, join the
 * listener list and may lay their own view over the video; release or detaching from the window
 * ends playback and frees the media player.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.galvera.Galvera.core.FileStorage;
import com.galvera.Galvera.device.GalveraLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class GalveraGenericVideoPlayerView extends RelativeLayout implements
    MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, PlayerListener {
  	
  /**
   * Set on every playVideo call, even one that is rejected, and read later by onPrepared to decide
   * whether playback begins without user input.
   */
  protected boolean autoPlay;
  protected boolean controlsLocked = false;
  protected boolean controlsVisible;
  
  protected String videoPath;
  protected PlayerState state;
  /**
   * Serves as both the initial delay and the repeat period of the progress timer, in milliseconds.
   * Subclasses may change it before playback starts; SessionPlayerView uses 20.
   */
  protected int progressIntervalMs = 100;

  protected VideoView videoView;
  /**
   * Null until onPrepared receives the VideoView's underlying player; release frees it only when
   * it was set.
   */
  protected MediaPlayer mediaPlayer;
  protected Timer progressTimer;
	protected TimerTask hideControlsTask;

  /**
   * Keyed by each component's getTag, so at most one component per tag stays attached.
   */
  protected HashMap components = new HashMap();
  /**
   * Every read and change of this list synchronizes on the list object itself. Entries are
   * iterated as PlayerStateListener when state, progress, seek, buffer, configuration and size
   * events are sent.
   */
  protected ArrayList listeners = new ArrayList();
  
  public GalveraGenericVideoPlayerView(Context context) {
    super(context);
    init();
  }

  public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  /**
   * Builds a full-size, centered VideoView and routes its completion, prepared and error callbacks
   * to this view. It then installs touch and click handlers on the container and starts in IDLE.
   */
  private void init() {
    videoView = new VideoView(getContext());
    videoView.setClickable(true);

    RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    vlp.addRule(RelativeLayout.CENTER_IN_PARENT);
    videoView.setLayoutParams(vlp);
    videoView.setOnCompletionListener(this);
    videoView.setOnPreparedListener(this);
    videoView.setOnErrorListener(this);
    addView(videoView);
    
    setBackgroundColor(0xff000000);
		setOnTouchListener(new PlayerTouchListener(this));
		setOnClickListener(new PlayerClickListener(this));
    
    // state is still null here, so this transition always goes through, although no listeners are
    // registered yet.
    setState(PlayerState.IDLE);
  }
  
  public void setZOrderMediaOverlay (boolean onTop) {
  	videoView.setZOrderMediaOverlay(onTop);
  }
  
  public PlayerState getState() {
    return state;
  }
  
  /**
   * A repeated state is ignored, so listeners hear each transition once. Entering STARTED replaces
   * any progress timer with one that fires every progressIntervalMs and sends one report at once;
   * any other state stops the timer. Example: with the default of 100, listeners get one report
   * immediately and then roughly ten per second.
   */
  protected void setState(PlayerState newState) {
    if (state != newState) {
      state = newState;
      
      synchronized (listeners) {
      	for (PlayerStateListener l : (ArrayList<PlayerStateListener>) listeners) {
      		l.onStateChanged(this, newState);
      	}
      }
      
      if (newState == PlayerState.STARTED) {        
        // Cancelling first ensures only one progress timer is alive, even if STARTED is entered
        // again.
        if (progressTimer != null) {
          progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTimer.schedule(new ProgressTimerTask(this), progressIntervalMs, progressIntervalMs);
        // Gives listeners a position right away instead of waiting for the first timer tick.
        notifyProgressNow();
      } else {
      	stopProgressTimer();
      }
    }
  }
  
  private void notifyProgressNow() {
    notifyProgress(getCurrentPosition(), getDuration());
  }
  
  private void notifyProgress(int p, int d) {
    synchronized (listeners) {
      for (PlayerStateListener l : (ArrayList<PlayerStateListener>) listeners) {
        l.onProgress(this, p, d);
      }
    }
  }
  
  private void stopProgressTimer() {
    if (progressTimer != null) {
      progressTimer.cancel();
      progressTimer = null;
    }
  }

	/**
	 * Acts only when the state is neither COMPLETED nor PAUSED and the controls are not locked. It
	 * cancels any pending hide task and posts the shown notification to the main thread.
	 */
	public final void showControls() {
		if (state != PlayerState.COMPLETED &&
				state != PlayerState.PAUSED &&
				!controlsLocked) {
			controlsLocked = false;
			
			if (hideControlsTask != null) {
				hideControlsTask.cancel();
			}
			
			new Handler(Looper.getMainLooper()).post(new ControlsShownNotifier(this, this));
			
			controlsVisible = false;
		}
	}
	
	/**
	 * Replaces any pending hide task with a new one due 3000 ms later, each on a new Timer. The
	 * notifier post and the flag update below run only while controlsVisible is false.
	 */
	public final void scheduleControlsHide() {
		if (hideControlsTask != null) {
			hideControlsTask.cancel();
		}
		hideControlsTask = new HideControlsTask(this);
		Timer t = new Timer();
		try {
			t.schedule(hideControlsTask, 3000);
		} catch (Exception e) {
			// Failure to schedule the timer is ignored
		}
		if (controlsVisible) {
			return;
		}
		
		new Handler(Looper.getMainLooper()).post(new ControlsHiddenNotifier(this, this));

		controlsVisible = true;
	}
  
  public final boolean playVideo(String videoPath) {
    return playVideo(videoPath, true,0);
  }
  
  /**
   * Returns true only when the path starts with "http" or names a file that FileStorage reports as
   * existing. In that case the VideoView is loaded, seeked when seek is positive, and the state
   * becomes INIT. A null path, any other path, or an exception returns false.
   */
  public final boolean playVideo(String videoPath, boolean autoplay, int seek) {
    autoPlay = autoplay;
    if (videoPath == null) {
      return false;
    }  
    try { 
      // Remember the video path
      this.videoPath = videoPath;
      
      // Only http urls and existing local files are played
			if (this.videoPath.startsWith("http")  ||  FileStorage.fileExists(this.videoPath)) {
				// Load the video
				videoView.setVideoPath(this.videoPath);
				// Zero or a negative seek leaves playback at the start.
				if (seek > 0)
					videoView.seekTo(seek);
				videoView.requestFocus();
				
				setState(PlayerState.INIT);
				
				return true;
			} else {
				return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
      GalveraLog.error("For some reason the device could not play the video");
    }
    
    return false;
  }

  /**
   * IDLE and INIT return false without asking the VideoView, because no media has been prepared in
   * those states.
   */
  public final boolean isPlaying() {
    if (state == PlayerState.IDLE || state == PlayerState.INIT) {
      return false;
    }
    
    boolean retVal;
    synchronized (videoView) {
      retVal = videoView.isPlaying();
    }
    
    return retVal;
  }

  public void pause() {
  	videoView.pause();
    setState(PlayerState.PAUSED);
    scheduleControlsHide();
  }
  
  public void start() {
  	videoView.start();
  	setState(PlayerState.STARTED);
  	scheduleControlsHide();
  }
  
  /**
   * Locks on videoView, as isPlaying does, so a stop and a playing check do not overlap.
   */
  public final void stop() {
  	synchronized (videoView) {
      videoView.stopPlayback();
    }
    setState(PlayerState.STOPPED);
  }
  
  /**
   * Listeners get onSeek with the requested position at once; onSeekComplete follows later from
   * the media player. The hide timer is restarted so the controls stay up after the user
   * interacts.
   */
  public final void seekTo(int ms) {
    videoView.seekTo(ms);
    
    synchronized (listeners) {
      for (PlayerStateListener l : (ArrayList<PlayerStateListener>) listeners) {
        l.onSeek(ms);
      }
    }
    scheduleControlsHide();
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
   * A component whose tag is already attached replaces the old one. The old component is taken out
   * of the map and the listener list, and its view leaves the layout, before the new one is wired
   * in. The new component learns the current state before its view is added, and onAttached runs
   * last. It returns its argument so calls can be chained.
   */
  public final PlayerComponent addComponent(PlayerComponent component) {
    if (components.containsKey(component.getTag())) {
      PlayerComponent oldComponent = (PlayerComponent) components.get(component.getTag());
      components.remove(oldComponent.getTag());
      synchronized (listeners) {
        listeners.remove(oldComponent);
      }
      oldComponent.removeListener(this);
      
      View oldView = oldComponent.getView();
      if (oldView != null) {
        removeView(oldView);
      }
    }
    
    component.setPlayer(this);
    component.addListener(this);
    
    components.put(component.getTag(), component);
    synchronized (listeners) {
      listeners.add(component);
    }
    
    component.onStateChanged(this, state);  
    
    View view = component.getView();
    if (view != null) {
      addView(view);
    }
    
    component.onAttached(this);
    
    return component;
  }
  
  public final PlayerComponent getComponent(String tag) {
    return (PlayerComponent) components.get(tag);
  }
  
	@Override
  public void onBufferingUpdate(MediaPlayer arg0, int percent) {
    // Forwards getBufferPercentage rather than the percent argument.
    synchronized (listeners) {
      for (PlayerStateListener l : (ArrayList<PlayerStateListener>) listeners) {
        l.onBufferUpdate(this, getBufferPercentage());
      }
    }
  }
  
  @Override
  public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
    // Returning true marks the error as handled, so the media player does not go on to call
    // onCompletion.
    setState(PlayerState.ERROR);
    return true;
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // The underlying player is only reachable here. It is stored so the seek-complete and
    // buffering listeners can be attached and so release can free it.
    this.mediaPlayer = mediaPlayer;
    this.mediaPlayer.setOnSeekCompleteListener(this);
    this.mediaPlayer.setOnBufferingUpdateListener(this);
    setState(PlayerState.PREPARED);
    
    // Start playing video automatically
    if (autoPlay) {
    	start();
    }
  }
  
  @Override
  public void onCompletion(MediaPlayer arg0) {
    // A final duration/duration report lets progress displays reach the end even if the last timer
    // tick fell short. It is sent before COMPLETED because that state change stops the timer.
    notifyProgress(getDuration(), getDuration());
    setState(PlayerState.COMPLETED);
    scheduleControlsHide();
  }

  @Override
  public void onSeekComplete(MediaPlayer mediaPlayer) {
  	synchronized (listeners) {
  		for (PlayerStateListener l : (ArrayList<PlayerStateListener>) listeners) {
        l.onSeekComplete(this);
      }
  	}
  	
  	notifyProgressNow();
  }
  
  /**
   * Stops playback and frees the player, then cancels the progress timer whatever the current
   * state.
   */
  public final void release() {
    if (videoView != null) {
      stop();
    }
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
    stopProgressTimer();
  }
  
  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
  	synchronized (listeners) {
  		for (PlayerStateListener l : (ArrayList<PlayerStateListener>) listeners) {
  			l.onConfigurationChanged();
  		}
  	}
  	super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onSizeChanged(int w, int h, int wo, int ho) {
    super.onSizeChanged(w, h, wo, ho);
    synchronized (listeners) {
      for (PlayerStateListener l : (ArrayList<PlayerStateListener>) listeners) {
        l.onSizeChanged();
      }
    }
  }
  
  @Override
  protected void onDetachedFromWindow() {
    // Removing the view from its window always ends playback and frees the player.
    release();
    super.onDetachedFromWindow();
  }

  
}
