/*
 * Wraps an Android VideoView in a RelativeLayout that tracks a PlayerState, passes media events to
 * registered overlays and listeners, and fades overlay controls in and out. playVideo loads a path
 * and moves to INIT. The VideoView's prepared callback then stores the MediaPlayer, moves to
 * PREPARED and, when autoPlay was requested, calls start, which moves to STARTED and begins a
 * repeating timer task. Every state change goes to each component through onStateChanged, while
 * progress, buffer and seek events go to the listener list, which addComponent fills with the same
 * components. release, also run on detach, stops playback, releases the MediaPlayer and cancels
 * the timer.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.galvera.Galvera.core.FileUtils;
import com.galvera.Galvera.device.GalveraLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class GalveraGenericVideoPlayerView extends RelativeLayout implements
		OnBufferingUpdateListener, OnCompletionListener,
		MediaPlayer.OnErrorListener, OnPreparedListener, OnSeekCompleteListener,
		VideoListener {

	/**
	 * Last url passed to playVideo; it is stored before the http/local check, so a rejected path
	 * is still what getCurrentVideoPath returns.
	 */
	protected String videoPath;
	protected VideoView videoView;
	/**
	 * Read directly by ViewTouchHandler to decide whether a touch hides the controls; showControls
	 * sets it to true and hideControls sets it to false.
	 */
	protected boolean controlsVisible;
	protected boolean controlsLocked = false;

	/**
	 * Receives time, buffer and seek notifications; addComponent appends every component here as
	 * well, so overlays hear both state changes and these events.
	 */
	protected ArrayList<VideoPlayerListener> listeners;
	/**
	 * Overlays keyed by channel name, at most one per name; adding a second component under the
	 * same name replaces the first.
	 */
	protected HashMap<String, PlayerOverlay> components;
	protected Timer progressTimer;
	protected boolean autoPlay;
	/**
	 * Both the initial delay and the period, in milliseconds, of the timer started on entering
	 * STARTED; every constructor sets it to 100.
	 */
	protected int progressInterval;
	protected TimerTask hideControlsTask;
	/**
	 * Stays null until onPrepared runs; release only frees it once it has been set.
	 */
	protected MediaPlayer mediaPlayer;
	/**
	 * Starts null, so the IDLE set in setupView counts as a change, but no component is registered
	 * at that point and nobody is notified.
	 */
	protected PlayerState state;


	public GalveraGenericVideoPlayerView(Context context) {
		super(context);
		this.components = new HashMap<String, PlayerOverlay>();
		this.listeners = new ArrayList<VideoPlayerListener>();
		progressInterval = 100;

		setupView();
	}

	public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.components = new HashMap<String, PlayerOverlay>();
		this.listeners = new ArrayList<VideoPlayerListener>();
		progressInterval = 100;

		setupView();
	}

	public GalveraGenericVideoPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.components = new HashMap<String, PlayerOverlay>();
		this.listeners = new ArrayList<VideoPlayerListener>();
		progressInterval = 100;

		setupView();
	}

	/**
	 * Builds a full-size, centered VideoView and routes its completion, prepared and error
	 * callbacks back to this view; seek and buffering callbacks are attached later in onPrepared,
	 * because they need the MediaPlayer.
	 */
	private void setupView() {
		videoView = new VideoView(getContext());
		videoView.setClickable(true);

		@SuppressWarnings("deprecation")
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setLayoutParams(layoutParams);
		videoView.setOnCompletionListener(this);
		videoView.setOnPreparedListener(this);
		videoView.setOnErrorListener(this);
		addView(videoView);

		//Default to black background
		this.setBackgroundColor(0xFF000000);

		// A touch while controls are visible hides them and consumes the event; otherwise the
		// touch falls through to normal click handling and PlayPauseClickListener.
		this.setOnTouchListener(new ViewTouchHandler(this));
		this.setOnClickListener(new PlayPauseClickListener(this));

		this.setState(PlayerState.IDLE);
	}

	public void setZOrderMediaOverlay(boolean isMediaOverlay) {
		videoView.setZOrderMediaOverlay(isMediaOverlay);
	}

	public PlayerState getState() {
		return this.state;
	}

	/**
	 * Does nothing when the state is unchanged, so repeated calls neither re-notify components nor
	 * restart the timer. Entering STARTED cancels any running timer, schedules a new
	 * ControlsTimeoutTask every progressInterval ms and pushes one progress update at once; any
	 * other state stops the timer.
	 */
	protected void setState(PlayerState state) {
		if (this.state != state) {
			this.state = state;
			Iterator<PlayerOverlay> i = components.values().iterator();
			while(i.hasNext()) {
				// Components are iterated from the map rather than from listeners, so only
				// overlays added through addComponent hear state changes.
				VideoPlayerListener overlay = i.next();
				overlay.onStateChanged(this, state);
			}
			new StringBuilder("Videoplayer state changed: ").append(state.name()).toString();

			if (state == PlayerState.STARTED) {
				if (progressTimer != null) {
					progressTimer.cancel();
				}
				progressTimer = new Timer();
				progressTimer.schedule(new ControlsTimeoutTask(this), progressInterval, progressInterval);
				updateProgress();
			} else {
				stopProgressTimer();
			}
		}
	}

	private void updateProgress() {
		notifyProgress(getCurrentPosition(), getDuration());
	}

	private void notifyProgress(int currentPos, int duration) {
		Iterator<VideoPlayerListener> i = listeners.iterator();
		while(i.hasNext()) {
			VideoPlayerListener listener = i.next();
			listener.onTimeChanged(this, currentPos, duration);
		}
	}

	private void stopProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	/**
	 * Skipped while COMPLETED or PAUSED, or while controlsLocked is set, so finished or paused
	 * video keeps its controls on screen. A pending auto-hide is cancelled, and the fade-out is
	 * posted to the main looper so the view work runs on the UI thread whichever thread calls
	 * this.
	 */
	public final void hideControls() {
		if (state != PlayerState.COMPLETED && state != PlayerState.PAUSED && !controlsLocked) {
			controlsLocked = false;

			if (hideControlsTask != null) {
				hideControlsTask.cancel();
			}

			FadeOutListenersTask fadeTask = new FadeOutListenersTask(this, this);
			Handler hideHandler = new Handler(Looper.getMainLooper());
			hideHandler.post(fadeTask);

			controlsVisible = false;
		}
	}

	/**
	 * Each call cancels the previous HideControlsTask and schedules a new one 3000 ms out on a new
	 * Timer, so the countdown restarts from the latest call. The fade-in is posted only when
	 * controls were hidden, so repeated calls just extend the countdown.
	 */
	public final void showControls() {
		if (hideControlsTask != null) {
			hideControlsTask.cancel();
		}

		hideControlsTask = new HideControlsTask(this);
		Timer timer = new Timer();
		try {
			timer.schedule(hideControlsTask, 3000);
		} catch (Exception e) {
			new StringBuilder("ERROR STARTING TIMER: ").append(e.getMessage()).append(",  ").append(e.getCause()).toString();
		}

		if (!controlsVisible) {
			FadeInListenersTask fadeTask = new FadeInListenersTask(this, this);
			Handler schedulerHandler = new Handler(Looper.getMainLooper());
			schedulerHandler.post(fadeTask);
			controlsVisible = true;
		}
	}



	/**
	 * Plays from the start with autoPlay on.
	 */
	public final boolean playVideo(String url) {
		return playVideo(url, true, 0);
	}

	/**
	 * Returns false for a null url, for a path that neither starts with "http" nor passes
	 * FileUtils.isLocalFile, or when the VideoView setup throws; otherwise it moves to INIT and
	 * returns true. Playback itself begins later in onPrepared, and a position of 0 or less skips
	 * the seek.
	 */
	public final boolean playVideo(String url, boolean autoPlay, int position) {
		// Stored before any check, so onPrepared uses the flag from the latest call even if that
		// call was rejected.
		this.autoPlay = autoPlay;
		new StringBuilder("Trying to play video from url: ").append(url).toString();

		if (url == null) {
			return false;
		}

		try {
			videoPath = url;

			if (!videoPath.startsWith("http") && !FileUtils.isLocalFile(videoPath)) {
				return false;
			}

			videoView.setVideoPath(videoPath);

			if (position > 0) {
				videoView.seekTo(position);
			}

			videoView.requestFocus();
			setState(PlayerState.INIT);

		} catch (Exception e) {
			e.printStackTrace();
			GalveraLog.error("For some reason the device could not play the video");
			return false;
		}

		return true;
	}

	/**
	 * In IDLE and INIT the answer is false without asking the VideoView, so it is only queried
	 * once a video has moved past INIT.
	 */
	public final boolean isPlaying() {
		if (state != PlayerState.IDLE && state != PlayerState.INIT) {
			return videoView.isPlaying();
		}

		return false;
	}

	/**
	 * The state becomes PAUSED before showControls runs, and while PAUSED, hideControls returns
	 * without hiding, so the controls stay visible.
	 */
	public void pause() {
		videoView.pause();
		setState(PlayerState.PAUSED);
		showControls();
	}

	/**
	 * Moving to STARTED starts the progress timer; showControls then shows the controls and arms
	 * the 3 s hide countdown.
	 */
	public void start() {
		videoView.start();
		setState(PlayerState.STARTED);
		showControls();
	}

	public final void stop() {
		videoView.stopPlayback();
		setState(PlayerState.STOPPED);
	}

	/**
	 * After seeking, each listener gets onVolumeChanged with the target position in milliseconds,
	 * and the controls are shown again; onSeekComplete later sends the matching progress update.
	 */
	public final void seekTo(int position) {
		videoView.seekTo(position);

		Iterator<VideoPlayerListener> i = listeners.iterator();
		VideoPlayerListener tempListener;

		while (i.hasNext()) {
			tempListener = i.next();
			tempListener.onVolumeChanged(position);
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

	/**
	 * A component whose channel name is already taken first detaches the old one: the old
	 * component leaves the map and the listener list, stops listening to this view, and its
	 * content view is removed. The new one is then wired both ways and handed the current state at
	 * once, so it can sync without waiting for a change. Its content view is added above the
	 * video, and onAttached runs last, after registration is complete.
	 */
	public final PlayerOverlay addComponent(PlayerOverlay component) {
		if (components.containsKey(component.getChannelName())) {
			new StringBuilder("Player already contains component with tag ").append(component.getChannelName()).append(" removing old one").toString();
			PlayerOverlay oldComponent = components.get(component.getChannelName());
			components.remove(oldComponent.getChannelName());
			listeners.remove(oldComponent);
			oldComponent.removeListener(this);

			View componentView = oldComponent.getContentView();
			if (componentView != null) {
				removeView(componentView);
			}
		}

		component.setPlayerView(this);
		component.addListener(this);
		components.put(component.getChannelName(), component);
		listeners.add(component);
		component.onStateChanged(this, state);

		View componentView = component.getContentView();
		if (componentView != null) {
			addView(componentView);
		}

		component.onAttached(this);

		return component;
	}

	public final PlayerOverlay getComponent(String channelName) {
		return components.get(channelName);
	}


	/**
	 * Each listener receives the VideoView's own buffer percentage rather than the percent
	 * argument.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Iterator<VideoPlayerListener> i = listeners.iterator();
		VideoPlayerListener tempListener;

		while (i.hasNext()) {
			tempListener = i.next();
			tempListener.onBufferChanged(this, getBufferPercentage());
		}
	}

	/**
	 * Returning true tells MediaPlayer the error is handled, so the completion callback is not
	 * invoked for it.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		setState(PlayerState.ERROR);
		return true;
	}

	/**
	 * Seek-complete and buffering callbacks can only be set here, once the VideoView hands over
	 * its MediaPlayer.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayer = mp;
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);

		setState(PlayerState.PREPARED);

		if (autoPlay) {
			this.start();
		}
	}

	/**
	 * Reports position equal to duration so progress ends at 100% even if the last timer tick came
	 * earlier. COMPLETED then stops the timer, and showControls keeps the controls up because
	 * hideControls skips COMPLETED.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		notifyProgress(getDuration(), getDuration());
		setState(PlayerState.COMPLETED);
		showControls();
	}

	/**
	 * Each listener gets onPrepared when a seek finishes, followed by one progress update at the
	 * new position.
	 */
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Iterator<VideoPlayerListener> i = listeners.iterator();
		VideoPlayerListener tempListener;

		while (i.hasNext()) {
			tempListener = i.next();
			tempListener.onPrepared(this);
		}
		updateProgress();
	}

	/**
	 * stop moves the state to STOPPED, which stops the timer through setState. The MediaPlayer
	 * kept from onPrepared is then released, and stopProgressTimer cancels any timer still set.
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

	/**
	 * Each listener gets onVideoEnded before the superclass handles the new configuration.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		Iterator<VideoPlayerListener> i = listeners.iterator();

		while (i.hasNext()) {
			VideoPlayerListener listener = i.next();
			listener.onVideoEnded();
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * After the superclass records the new size, each listener gets onVideoStopped.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Iterator<VideoPlayerListener> i = listeners.iterator();

		while (i.hasNext()) {
			VideoPlayerListener listener = i.next();
			listener.onVideoStopped();
		}
	}

	/**
	 * Detaching releases playback, so a player removed from the window does not keep its
	 * MediaPlayer or progress timer alive.
	 */
	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}

}
