/*
 * Drives the editor's trim bar: a range slider whose handles mark the clip's start and end as
 * fractions of the player's duration, plus time labels, a trim button and an undo button. Slider
 * callbacks pause playback, seek through seekTo and recheck whether trimming is allowed. Playback
 * progress moves the slider unless the user is dragging. Pressing trim turns the handles into
 * seconds and queues one job per source track, and trimNext runs the jobs one after another.
 * resetToOriginal clears the trimmed tracks and plays the original video again.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.TrimCallback;
import com.galvera.Galvera.session.TrimTask;
import com.coremedia.iso.IsoFile;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.RangeSliderListener;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class TrimmerControl extends ViewLifecycleAdapter implements RangeSliderListener {
	
	/**
	 * Trim is disabled, at 30% opacity, only when both handles sit at 0 and 1 and the minimum
	 * selection is the whole clip, which onStateChanged sets for clips under 4.01 seconds. In
	 * every other case it is enabled at full opacity. Each change is applied only when the current
	 * state differs.
	 */
	private void updateTrimButton() {
		if (trimSlider.getMaxValue() == 1f && trimSlider.getMinValue() == 0f && trimSlider.getMinSelection() == 1f) {
			if (trimButton.isEnabled()) {
				trimButton.setEnabled(false);
				trimButton.setAlpha(0.3f);	
			}
		} else {
			if (!trimButton.isEnabled()) {
				trimButton.setEnabled(true);
				trimButton.setAlpha(1f);
			}
		}
	}
	
	private View barView;
	ImageButton trimButton;
	ImageButton undoTrimButton;
	TextView elapsedTextView;
	TextView leftTextView;
	GalveraRangeSlider trimSlider;
	/**
	 * Results of the last unforced seekTo from onRangeDragEnded (minSeekPending) and from
	 * onRightHandleChanged (maxSeekPending). A false value makes onRangeDragStarted or
	 * onLeftHandleChanged force a seek instead.
	 */
	private boolean minSeekPending;
	private boolean maxSeekPending;
	/**
	 * Earliest time in milliseconds at which onSizeChanged may refresh the time labels, pushed
	 * forward by updateInterval after each refresh.
	 */
	private long nextUpdateTime;
	private int updateInterval = 500;
	/**
	 * Minimum gap in milliseconds between two seeks; seekTo refuses calls inside it even when they
	 * are forced.
	 */
	private int seekInterval = 220;
	private long lastSeekTime = 0;
	/**
	 * Set by a seek and cleared by onRendered or onPlayerDetached; while it is true, only forced
	 * seeks go through.
	 */
	private boolean seeking;
	/**
	 * While true, playback progress does not move the slider, so the position the user set is not
	 * overwritten.
	 */
	private boolean sliderDragging;
	private boolean wasPlayingBeforeDrag = false;

	public TrimmerControl(
			Context context) {
		
		super(context);
		removeVisibleState(PlayerState.ERROR);
		removeVisibleState(PlayerState.IDLE);
		
		barView = inflate(R.layout.galvera_editor_trimmer);
		
		trimSlider = (GalveraRangeSlider)barView.findViewById(R.id.editorRangeSlider);
		trimSlider.setAllowMinMaxExceedValue(true);
		trimSlider.setListener(this);
		
		elapsedTextView = (TextView)barView.findViewById(R.id.editorTimeElapsedTextView);
		
		leftTextView = (TextView)barView.findViewById(R.id.editorTimeLeftTextView);
		
		trimButton = (ImageButton)barView.findViewById(R.id.editorTrimButton);
		trimButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disabled at once so a second press cannot queue another trim. If the session
				// already holds a trimmed track, the press ends here with the button still
				// disabled.
				v.setEnabled(false);
				EventAnalytics.trackEvent(playerView, "trimButtonPressed");
				EditSession session = ((SessionPlayerView)playerView).getSession();
				
				if (session != null) {
					if (session.getItems(TrackType.CAMERA_TRIMMED).size() > 0
							|| session.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0
							|| session.getItems(TrackType.SCREEN_TRIMMED).size() > 0) {
						return;
					}

					// Handles are fractions and the duration is in milliseconds, so these values
					// are seconds: for a 60000 ms clip with handles at 0.25 and 0.75, start is
					// 15.0 and end is 45.0.
					double start = playerView.getDuration() * trimSlider.getMinValue() / 1000.0f;
					double end = playerView.getDuration() * trimSlider.getMaxValue() / 1000.0f;
					ArrayList<Pair<TrackType, TrackType>> jobs = new ArrayList<Pair<TrackType, TrackType>>();

					if (session.getItems(TrackType.CAMERA).size() > 0) {
						FileDataSourceImpl dataSource = null;
						try {
							dataSource = new FileDataSourceImpl(new File(session.getItems(TrackType.CAMERA).get(0).toString()));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						IsoFile m = null;
						try {
							m = dataSource == null ? null : new IsoFile(dataSource);
						} catch (IOException e) {
							e.printStackTrace();
						}

						// Track length in seconds from the MP4 movie header, duration divided by
						// timescale (90000 / 1000 = 90.0). If the file cannot be opened or parsed,
						// the length is 0 and the check below skips the track.
						double cLength = (m == null || m.getMovieBox() == null) ? 0 : ((double)m.getMovieBox().getMovieHeaderBox().getDuration() / (double)m.getMovieBox().getMovieHeaderBox().getTimescale());

						// commentary tracks that end less than 2 seconds after the trim start are not trimmed
						if (cLength - start < 2) {
							new StringBuilder("Facecam commentary length is under 2 seconds. Duration: ").append(cLength - start).toString();

						} else {
							jobs.add(new Pair<TrackType, TrackType>(TrackType.CAMERA, TrackType.CAMERA_TRIMMED));
						}
					}

					if (session.getItems(TrackType.MICROPHONE).size() > 0) {

						FileDataSourceImpl dataSource = null;
						try {
							dataSource = new FileDataSourceImpl(new File(session.getItems(TrackType.MICROPHONE).get(0).toString()));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
						IsoFile m = null;
						try {
							m = dataSource == null ? null : new IsoFile(dataSource);
						} catch (IOException e) {
							e.printStackTrace();
						}

						double cLength = (m == null || m.getMovieBox() == null) ? 0 : ((double)m.getMovieBox().getMovieHeaderBox().getDuration() / (double)m.getMovieBox().getMovieHeaderBox().getTimescale());

						if (cLength - start < 2) {
							new StringBuilder("Microphone commentary length is under 2 seconds. Duration: ").append(cLength - start).toString();

						} else {
							jobs.add(new Pair<TrackType, TrackType>(TrackType.MICROPHONE, TrackType.MICROPHONE_TRIMMED));

						}
					}

					if (session.getItems(TrackType.SCREEN).size() > 0) {
						jobs.add(new Pair<TrackType, TrackType>(TrackType.SCREEN, TrackType.SCREEN_TRIMMED));
					}

					// When no job was queued, nothing more happens and the button stays disabled.
					if (jobs.size() > 0) {
						trimNext(jobs, start, end);
					}
				}

				
			}

		});
		trimButton.setEnabled(false);
		trimButton.setAlpha(0.3f);
		
		undoTrimButton = (ImageButton)barView.findViewById(R.id.editorUndoTrimButton);
		undoTrimButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resetToOriginal();
				EventAnalytics.trackEvent(playerView, "undoTrimButtonPressed");
			}
		});
		
		boolean hasTrimmed = false;
		
		// An active session is required. If it already holds a trimmed screen track, the bar opens
		// in the trimmed state with undo shown, and the player is switched only if it is already
		// attached.
		EditSession session = SessionManager.getActiveSession();
		if (session.getPlayableType() != null) {
			hasTrimmed = session.getItems(TrackType.SCREEN_TRIMMED).size() != 0;
		}
		
		if (hasTrimmed) {
			trimButton.setEnabled(true);
			trimButton.setVisibility(View.GONE);
			undoTrimButton.setVisibility(View.VISIBLE);
			
			if (playerView != null) {
				((SessionPlayerView)playerView).playScreenTrimmed();
				EventAnalytics.trackEvent(playerView, "enterTrimmedState");
			}
		}
	
		seeking = false;
		sliderDragging = false;
	}
	
	public GalveraRangeSlider getTrimSlider() {
		return trimSlider;
	}

	@Override
	public String getComponentTag() {
		return "trimmer";
	}

	@Override
	public View getView() {
		return barView;
	}

	@Override
	public void onPlayerAttached(GalveraGenericVideoPlayerView view) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		barView.setLayoutParams(params);
		trimSlider.requestLayout();
	}
	
	@Override
	public void onPlayerDetached(GalveraGenericVideoPlayerView view) {
		super.onPlayerDetached(view);
		seeking = false;
	}
	
	@Override
	public void onRendered(GalveraGenericVideoPlayerView view) {
		super.onRendered(view);
		// The player finished the seek, so the next one is not refused.
		seeking = false;
	}
	
	private boolean seekTo(float value, boolean force) {
		// Refuses a seek while one is still pending unless forced, and always refuses within
		// seekInterval of the last one: with lastSeekTime 1000, a call at 1150 is refused and one
		// at 1220 goes ahead. The fraction becomes milliseconds, so 0.5 of a 60000 ms clip seeks
		// to 30000.
		if ((seeking && !force) || System.currentTimeMillis() < lastSeekTime + seekInterval) {
			new StringBuilder("Will not seek: ").append(System.currentTimeMillis()).append(" < ").append(lastSeekTime + seekInterval).toString();
			return false;
		}
		
		seeking = true;
		playerView.seekTo((int) (value * (float) playerView.getDuration()));
		lastSeekTime = System.currentTimeMillis();
		return true;
	}
	
	/**
	 * Takes the first job off the shared list and runs it. Each success calls this method again
	 * with the same list until the list is empty, so tracks are trimmed one at a time in queue
	 * order. After the last success the slider returns to the full range with its min/max buttons
	 * hidden, undo replaces trim and the trimmed screen video plays. After an error no further job
	 * is started, and the trim button comes back, disabled, only if the failed job was the last
	 * one.
	 */
	@TargetApi(5)
	private void trimNext(final ArrayList<Pair<TrackType, TrackType>> list, final double start, final double end) {

		EditSession session = ((SessionPlayerView)playerView).getSession();
		
		if (session != null) {

			if (list != null && list.size() > 0) {

				Pair<TrackType, TrackType> jobPair = list.get(0);
				list.remove(0);


				new TrimTask(session, jobPair.first, jobPair.second, start, end, new TrimCallback() {

					@Override
					public void onSuccess(TrackType mediaSource, final String filePath) {

						if (list.size() > 0) {

							trimNext(list, start, end);

						} else {

							new StringBuilder("Trimming finished successfully: ").append(filePath).toString();

							trimSlider.setMinValue(0.0f);
							trimSlider.setMaxValue(1.0f);

							trimSlider.setShowMinMaxButtons(false);
							trimButton.setEnabled(true);
							trimButton.setVisibility(View.GONE);
							undoTrimButton.setVisibility(View.VISIBLE);

							
							((SessionPlayerView) playerView).playScreenTrimmed();
							EventAnalytics.trackEvent(playerView, "enterTrimmedState");
						}
					}

					@Override
					@TargetApi(11)
					public void onError() {
						if (list.size() <= 0) {

							trimButton.setVisibility(View.VISIBLE);
							trimButton.setAlpha(0.3f);
							trimButton.setEnabled(false);
						}

					}
				}).execute();
			}
		}

	}
	
	/**
	 * Trim is shown again but stays disabled until a range drag or selection calls
	 * updateTrimButton. The three trimmed tracks are cleared from the active session and the
	 * original screen video plays. An attached SessionPlayerView is required.
	 */
	public void resetToOriginal() {
		trimButton.setVisibility(View.VISIBLE);
		trimButton.setAlpha(0.3f);
		trimButton.setEnabled(false);
		undoTrimButton.setVisibility(View.GONE);
		
		EditSession session = SessionManager.getActiveSession();
		
		if (session != null) {
			session.clearItems(TrackType.SCREEN_TRIMMED);
			session.clearItems(TrackType.CAMERA_TRIMMED);
			session.clearItems(TrackType.MICROPHONE_TRIMMED);
		}
		
		((SessionPlayerView)playerView).playScreenVideo();
	}
	
	@Override
	public void onSizeChanged(GalveraGenericVideoPlayerView view, final int msec, final int duration) {
		// msec is the playback position. The slider follows it as msec / duration, and once it
		// reaches the right handle, playback is finished on the UI thread through barView.post, so
		// play stops at the selected end.
		if(!sliderDragging) {
			float value = ((float) msec / (float) duration);
			trimSlider.setValue(value);

			if (value >= trimSlider.getMaxValue()) {
				
				final SessionPlayerView player = (SessionPlayerView)view;
				
				barView.post(new Runnable() {
					@Override
					public void run() {
						player.finishPlayback();
					}
				});
				
			}
		}
		// Labels refresh at most once per updateInterval and use m:ss. At 75500 ms of a 120000 ms
		// clip, elapsed reads 1:15 and remaining (44500 ms) reads 0:44.
		if(System.currentTimeMillis() >= nextUpdateTime) {
			barView.post(new Runnable() {

				public void run() {
					if (elapsedTextView != null) {
						elapsedTextView.setText(String.format("%d:%02d", msec / 60000, msec / 1000 % 60));
					}

					if (leftTextView != null) {
						leftTextView.setText(String.format("%d:%02d", (duration - msec) / 60000, (duration - msec) / 1000 % 60));
					}

				}
			});
			nextUpdateTime = System.currentTimeMillis() + updateInterval;
		}
	}

	@Override
	public void onStateChanged(GalveraGenericVideoPlayerView view,
			PlayerState state) {
		super.onStateChanged(view, state);
		if (state == PlayerState.PREPARED) {
			
			float duration = ((float) view.getDuration() / 1000f);
			boolean canTrim = duration >= 10f;
			boolean hasTrimmed = ((SessionPlayerView)view).isScreenTrimmed();
			
			canTrim = canTrim && !hasTrimmed;
			trimSlider.setShowMinMaxButtons(canTrim);
			trimButton.setVisibility(canTrim ? View.VISIBLE : View.GONE);
			trimButton.setAlpha(0.3f);
			
			// minSelection is the smallest selectable fraction, raised so that a selection covers
			// at least 4.01 seconds. A 60 s clip gets 4.01 / 60 ≈ 0.067, while a 200 s clip keeps
			// 0.025 (5 s). A clip under 4.01 s must be selected whole (1.0), which also makes
			// updateTrimButton keep trim disabled.
			float minSelection = 0.025f;
			float maxSelection = 1f;
			float dynamicMinSelection = 4.01f / duration;
			if(duration < 4.01f) {
				minSelection = maxSelection;
			} else if(dynamicMinSelection > minSelection) {
				minSelection = Math.min(dynamicMinSelection, maxSelection);
			}
			
			trimSlider.setMinSelection(minSelection);
		}
	}
	
	/**
	 * Records whether playback was running so that onLeftHandleChanged can resume it, and stops
	 * progress from moving the slider.
	 */
	@Override
	public void onSliderTouchDown() {
		if (playerView.isPlaying()) {
			wasPlayingBeforeDrag = true;
			playerView.pausePlayback();
		} else {
			wasPlayingBeforeDrag = false;
		}
		sliderDragging = true;
	}

	/**
	 * Forces a seek to the slider position unless the last right-handle seek was accepted, resumes
	 * playback if it was running at touch-down, and lets progress move the slider again.
	 */
	@Override
	public void onLeftHandleChanged(GalveraRangeSlider slider) {
		if(!maxSeekPending) {
			seekTo(slider.getValue(), true);
		}
		if (wasPlayingBeforeDrag) {
			playerView.startPlayback();
		}
		sliderDragging = false;
	}

	@Override
	public void onRightHandleChanged(GalveraRangeSlider slider) {
		// The result is stored in maxSeekPending, not minSeekPending, so it is onLeftHandleChanged
		// that reads it.
		maxSeekPending = seekTo(slider.getValue(), false);
	}

	@Override
	public void onSliderTouchUp() {
		if (playerView.isPlaying()) {
			playerView.pausePlayback();
		}
		sliderDragging = true;
	}

	/**
	 * Forces a seek unless the last seek from onRangeDragEnded was accepted; even a forced seek is
	 * refused within seekInterval.
	 */
	@Override
	public void onRangeDragStarted(GalveraRangeSlider slider) {
		if(!minSeekPending) {
			seekTo(slider.getValue(), true);
		}
		sliderDragging = false;
	}

	/**
	 * Moves the playhead to the left handle and tries an unforced seek there, storing the result
	 * in minSeekPending.
	 */
	@Override
	public void onRangeDragEnded(GalveraRangeSlider slider) {
		slider.setValue(slider.getMinValue());
		minSeekPending = seekTo(slider.getValue(), false);
		updateTrimButton();
	}

	@Override
	public void onPlaybackSeek() {
		if (playerView.isPlaying()) {
			playerView.pausePlayback();
		}
		sliderDragging = true;
	}

	@Override
	public void onRangeReset() {
		((SessionPlayerView)playerView).finishPlayback();
		sliderDragging = false;
	}

	/**
	 * Moves the playhead to the right handle, tries an unforced seek there, then rechecks whether
	 * trimming is allowed.
	 */
	@Override
	public void onRangeSelected(GalveraRangeSlider slider) {
		slider.setValue(slider.getMaxValue());
		seekTo(slider.getValue(), false);
		updateTrimButton();
	}
}
