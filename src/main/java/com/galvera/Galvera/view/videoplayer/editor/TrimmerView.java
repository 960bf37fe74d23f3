/*
 * Provides the trimming bar for a commentary player: a range slider, trim and undo buttons and
 * elapsed/remaining time labels, kept in step with the player through playback callbacks. Slider
 * callbacks pause playback and issue throttled seeks so the frame follows the handles. Trim
 * converts the slider's fractional handles into seconds, collects source/trimmed track pairs and
 * runs one TrimTask at a time, each completion starting the next until the list is empty, then
 * switches the UI to the trimmed state. Undo clears the trimmed tracks from the session and
 * reloads the screen recording. The seeking flag is shared: seekTo sets it, while onRendered and
 * onDetach clear it.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.session.EditSession;
import com.coremedia.iso.IsoFile;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.TrimTask;
import com.galvera.Galvera.session.TrimCallback;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.view.videoplayer.CommentaryPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraRangeSlider;
import com.galvera.Galvera.view.videoplayer.PlaybackEventAdapter;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.RangeSliderListener;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public final class TrimmerView extends PlaybackEventAdapter implements RangeSliderListener {
  private View trimmerLayout;
  GalveraRangeSlider rangeSlider;
  ImageButton trimButton;
  ImageButton undoTrimButton;
  TextView timeElapsedText;
  TextView timeLeftText;
  /**
   * Earliest wall-clock time in ms at which the time labels may be redrawn again.
   */
  private long lastProgressUpdate;
  private int progressUpdateInterval = 500;
  /**
   * Minimum gap in ms between two accepted seeks, applied even to forced seeks.
   */
  private int seekThrottleMs = 220;
  private long lastSeekTime = 0L;
  /**
   * True from an accepted seek until the player reports a rendered frame; non-forced seeks are
   * refused meanwhile.
   */
  private boolean seeking;
  /**
   * While true, onSizeChanged stops moving the slider's playhead to the playback position, so it
   * does not fight the user's finger.
   */
  private boolean userDragging;
  /**
   * Whether the last non-forced seek from each handle was accepted; each gates the forced seek
   * made from the other side's callback.
   */
  private boolean leftHandleSeeking;
  private boolean rightHandleSeeking;
  /**
   * Remembers whether playback ran at touch-down so onLeftHandleChanged can restart it.
   */
  private boolean resumeAfterDrag = false;

  public TrimmerView(Context context) {
    super(context);
    removeVisibleState(PlayerState.ERROR);
    removeVisibleState(PlayerState.IDLE);
    trimmerLayout = inflate(R.layout.galvera_editor_trimmer);
    rangeSlider = ((GalveraRangeSlider) trimmerLayout.findViewById(R.id.editorRangeSlider));
    rangeSlider.setAllowMinMaxExceedValue(true);
    rangeSlider.setListener(this);

    timeElapsedText = ((TextView) trimmerLayout.findViewById(R.id.editorTimeElapsedTextView));
    timeLeftText = ((TextView) trimmerLayout.findViewById(R.id.editorTimeLeftTextView));

    trimButton = ((ImageButton) trimmerLayout.findViewById(R.id.editorTrimButton));
    trimButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View view)
      {
    	// Disabled first so a second tap cannot start another trim chain while this one is
    	// running.
    	view.setEnabled(false);
        EventAnalytics.trackEditorEvent(playerView, "trimButtonPressed");

        EditSession session = ((CommentaryPlayerView)playerView).getSession();
        if (session == null)
        	return;

        // Nothing is trimmed while any trimmed track already exists; undo must clear them first.
        if ((session.getItems(TrackType.CAMERA_TRIMMED).size() > 0) ||
        	(session.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0) ||
        	(session.getItems(TrackType.SCREEN_TRIMMED).size() > 0))
        	return;

        ArrayList<Pair<TrackType, TrackType>> trackList;
        // Slider values are fractions of the duration in ms, so dividing by 1000 gives seconds,
        // e.g. 60000 ms with a left handle at 0.25 gives 15.0 s.
        double startTime = playerView.getDuration() * rangeSlider.getMinValue() / 1000.0F;
        double endTime = playerView.getDuration() * rangeSlider.getMaxValue() / 1000.0F;
        trackList = new ArrayList<Pair<TrackType,TrackType>>();

		if (session.getItems(TrackType.CAMERA).size() > 0)
		{
			FileDataSourceImpl camSource = null;
		    try {
			   camSource = new FileDataSourceImpl(new File(session.getItems(TrackType.CAMERA).get(0).toString()));
		    } catch (FileNotFoundException e) {
			   e.printStackTrace();
            }
			IsoFile camAsset = null;
		    try {
			   if (camSource != null)
			      camAsset = new IsoFile(camSource);
            } catch (IOException e) {
			   e.printStackTrace();
            }

            // Length in seconds from the MP4 movie header, duration divided by timescale, e.g.
            // 90000 / 1000 = 90 s; an unopenable or unparsable file gives 0.
            double videoDuration = (camAsset == null || camAsset.getMovieBox() == null) ? 0.0 : (double)camAsset.getMovieBox().getMovieHeaderBox().getDuration() / (double)camAsset.getMovieBox().getMovieHeaderBox().getTimescale();

			// Example: a 10 s camera file with a 9 s start leaves 1 s and is skipped; a 0 duration
			// is skipped for any start of zero or later.
			if ( videoDuration-startTime<2) {
			   // we won't include a cam track in the trimmed recording if the duration is shorter than 2sec
			   new StringBuilder("Facecam commentary length is under 2 seconds. Duration: ").append(videoDuration - startTime);
			} else {
			   trackList.add(new Pair<TrackType,TrackType>(TrackType.CAMERA, TrackType.CAMERA_TRIMMED));
			}
          }

		  // Same rule as the camera track: read the microphone file's length and keep it only if
		  // at least 2 s remain after the start.
		  if (session.getItems(TrackType.MICROPHONE).size() > 0)
		  {
		      FileDataSourceImpl micSource = null;
		      try {
		          micSource = new FileDataSourceImpl(new File(session.getItems(TrackType.MICROPHONE).get(0).toString()));
		      } catch (FileNotFoundException e) {
		          e.printStackTrace();
		      }
		      IsoFile micAsset = null;
		      try {
		          if (micSource != null)
		              micAsset = new IsoFile(micSource);
		      } catch (IOException e) {
		          e.printStackTrace();
		      }

			  double videoDuration = (micAsset == null || micAsset.getMovieBox() == null) ? 0.0 : (double)micAsset.getMovieBox().getMovieHeaderBox().getDuration() / (double)micAsset.getMovieBox().getMovieHeaderBox().getTimescale();

			  if (videoDuration-startTime<2) {
				  // we won't include a mic track in the trimmed recording if the duration is shorter than 2sec
				  new StringBuilder("Microphone commentary length is under 2 seconds. Duration: ").append(videoDuration - startTime);
			  } else {
				  trackList.add(new Pair<TrackType,TrackType>(TrackType.MICROPHONE, TrackType.MICROPHONE_TRIMMED));
			  }
		  }

          // The screen track is always trimmed when present, with no length check.
          if (session.getItems(TrackType.SCREEN).size() > 0)
          {
        	  trackList.add(new Pair<TrackType,TrackType>(TrackType.SCREEN, TrackType.SCREEN_TRIMMED));
          }

          if (trackList.size() > 0)
            trimSegments(trackList, startTime, endTime);

     }});
     // Trim starts dimmed and disabled until updateTrimButton sees a selection that allows
     // trimming.
     trimButton.setEnabled(false);
     trimButton.setAlpha(0.3f);
     undoTrimButton = ((ImageButton)trimmerLayout.findViewById(R.id.editorUndoTrimButton));
     undoTrimButton.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public final void onClick(View view)
       {
         // Returns the buttons to the untrimmed layout: trim shown but disabled, undo hidden.
         trimButton.setVisibility(View.VISIBLE);
         trimButton.setAlpha(0.3f);
         trimButton.setEnabled(false);
         undoTrimButton.setVisibility(View.GONE);

         EditSession session = SessionManager.getCurrentSession();
         if (session != null)
         {
	  	   session.clearItems(TrackType.SCREEN_TRIMMED);
	  	   session.clearItems(TrackType.CAMERA_TRIMMED);
	  	   session.clearItems(TrackType.MICROPHONE_TRIMMED);
         }

         // switch the player back to the untrimmed screen recording
         CommentaryPlayerView commentaryView = (CommentaryPlayerView)playerView;
         // Commentary playback is switched off before the first screen item is reloaded into the
         // player.
         if (commentaryView.session.getItems(TrackType.SCREEN).size() > 0)
         {
           commentaryView.playingCommentary = false;
           commentaryView.updateCommentaryView(commentaryView.playingCommentary);
           ((GalveraGenericVideoPlayerView)commentaryView).loadVideo(commentaryView.session.getItems(TrackType.SCREEN).get(0), false, 0);
         }
         EventAnalytics.trackEditorEvent(playerView, "undoTrimButtonPressed");
       }
     });

     // Restores the trimmed layout when the view is built for a session that was already trimmed.
     // The check looks for a camera or microphone item in the order trimmed camera, camera,
     // trimmed microphone, microphone, and then requires a non-empty trimmed screen track.
     EditSession session = SessionManager.getCurrentSession();
     Object lastFile = null;
     if (session.items.containsKey(TrackType.CAMERA_TRIMMED) && session.getItems(TrackType.CAMERA_TRIMMED).size() > 0)
     	lastFile = TrackType.CAMERA_TRIMMED;
     else if (session.items.containsKey(TrackType.CAMERA) && session.getItems(TrackType.CAMERA).size() > 0)
    	lastFile = TrackType.CAMERA;
     else if (session.items.containsKey(TrackType.MICROPHONE_TRIMMED) && session.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0)
        lastFile = TrackType.MICROPHONE_TRIMMED;
     else if (session.items.containsKey(TrackType.MICROPHONE) && session.getItems(TrackType.MICROPHONE).size() > 0)
            lastFile = TrackType.MICROPHONE;

     boolean isCommentaryTrimmed = false;
     if (lastFile != null)
    	 isCommentaryTrimmed = session.getItems(TrackType.SCREEN_TRIMMED).size() != 0;

     if (isCommentaryTrimmed)
     {
    	trimButton.setEnabled(true);
    	trimButton.setVisibility(View.GONE);
        undoTrimButton.setVisibility(View.VISIBLE);
        if (playerView != null) {
           ((CommentaryPlayerView)playerView).initViews();
           EventAnalytics.trackEditorEvent(playerView, "enterTrimmedState");
        }
     }
     seeking = false;
     userDragging = false;
   }

   @Override
   public final String getComponentTag()
   {
     return "trimmer";
   }

   @Override
   public final View getView()
   {
     return trimmerLayout;
   }

   @Override
   public final void onAttach()
   {
     // ALIGN_PARENT_BOTTOM pins the bar to the bottom of the player.
     RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
     trimmerLayout.setLayoutParams(params);
     rangeSlider.requestLayout();
   }

   @Override
   public final void onDetach()
   {
     super.onDetach();
     // Clears a pending seek whose render never arrived, so seeks are not refused after the view
     // is attached again.
     seeking = false;
   }

   @Override
   public final void onRendered(GalveraGenericVideoPlayerView player)
   {
     super.onRendered(player);
     // The player finished the seek, so the next one is not refused.
     seeking = false;
   }

   // skips the seek while a previous one is pending (unless forced) or the throttle interval hasn't passed
   private boolean seekTo(float progress, boolean force)
   {
    // Force skips only the pending-seek check, never the time gap: with the last seek at 1000 ms,
    // a call at 1100 is refused even when forced, and one at 1220 passes.
    if (((!seeking) || (force)) && (System.currentTimeMillis() >= lastSeekTime + seekThrottleMs))
    {
      seeking = true;
      // Fraction times duration in ms, e.g. 0.5 of 60000 seeks to 30000.
      playerView.seekTo((int)(progress * playerView.getDuration()));
      lastSeekTime = System.currentTimeMillis();
      // Callers store this result in the handle flags to decide whether the other side's callback
      // seeks.
      return true;
    }
    new StringBuilder("Will not seek: ").append(System.currentTimeMillis()).append(" < ").append(lastSeekTime + seekThrottleMs);
    return false;
  }

  @TargetApi(Build.VERSION_CODES.ECLAIR)
  private void trimSegments(final ArrayList<Pair<TrackType, TrackType>> trimSegmentList, final double startTime, final double endTime)
  {
    final EditSession session = ((CommentaryPlayerView)playerView).getSession();
    if ((session == null) || (trimSegmentList == null) || (trimSegmentList.size() <= 0))
      return;

    Pair<TrackType, TrackType> trackPair = trimSegmentList.get(0);
    // Removed before the task starts so callbacks see only the pairs still waiting; an empty list
    // means this step was the last.
    trimSegmentList.remove(0);
    new TrimTask(session, trackPair.first, trackPair.second, startTime, endTime, new TrimCallback() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public final void onError()
        {
          // onError does not recurse, so a failure ends the chain and leaves remaining pairs
          // untrimmed; the button is reset only when no pairs remained.
          if (trimSegmentList.size() <= 0)
          {
        	trimButton.setVisibility(View.VISIBLE);
            trimButton.setAlpha(0.3f);
            trimButton.setEnabled(false);
          }
        }

        @Override
        public final void onSuccess(final TrackType track, final String trimmedPath)
        {
          if (trimSegmentList.size() <= 0)
          {
            // After the last step the slider goes back to the full 0 to 1 range, the handles are
            // hidden and the undo button replaces trim.
            rangeSlider.setMinValue(0.0F);
            rangeSlider.setMaxValue(1.0F);
            rangeSlider.setShowMinMaxButtons(false);
            trimButton.setEnabled(true);
            trimButton.setVisibility(View.GONE);
            undoTrimButton.setVisibility(View.VISIBLE);
            ((CommentaryPlayerView)playerView).initViews();
            EventAnalytics.trackEditorEvent(playerView, "enterTrimmedState");
            return;
          }
          trimSegments(trimSegmentList, startTime, endTime);
        }
    }).execute(new Void[0]);
  }

  @Override
  public final void onSizeChanged(final GalveraGenericVideoPlayerView player, final int position, final int duration)
  {
    // Position and duration are in ms, e.g. 15000 of 60000 puts the playhead at 0.25.
    if (!userDragging)
    {
      final float position_normalized = (float) position / duration;
      rangeSlider.setValue(position_normalized);
      // When the playhead reaches the right handle, notifyCurrentProgress is posted to the
      // layout's thread rather than called from this callback.
      if (position_normalized >= rangeSlider.getMaxValue()) {
        final CommentaryPlayerView commentaryView = (CommentaryPlayerView) player;
        trimmerLayout.post(new Runnable() {
            @Override
            public void run()
            {
              commentaryView.notifyCurrentProgress();
            }
          });
      }

    }

    // Labels are redrawn at most once per progressUpdateInterval, 500 ms.
    if (System.currentTimeMillis() < lastProgressUpdate)
      return;

    trimmerLayout.post(new Runnable() {
        @Override
        public void run()
        {
        if (timeElapsedText != null)
        {
          // Example: position 75500 gives 1 minute 15 seconds, "01:15"; with duration 90000 the
          // remaining 14500 ms shows "-00:14".
          int minutes = position / 1000 / 60;
          int seconds = position / 1000 % 60;
          String timeText = String.format("%02d:%02d", new Object[] { Integer.valueOf(minutes), Integer.valueOf(seconds) });
          timeElapsedText.setText(timeText);
        }
        if (timeLeftText != null)
        {
          int remainingTime = duration - position;
          int minutes = remainingTime / 1000 / 60;
          int seconds = remainingTime / 1000 % 60;
          String timeText = String.format("-%02d:%02d", new Object[] { Integer.valueOf(minutes), Integer.valueOf(seconds) });
          timeLeftText.setText(timeText);
        }
      }
    });
    lastProgressUpdate = (progressUpdateInterval + System.currentTimeMillis());
  }

  @Override
  public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
  {
    super.onStateChanged(player, state);

    // Trim handles and button are offered only for clips of at least 10 s and never while
    // commentary is playing.
    if (state == PlayerState.PREPARED)
    {
      float duration_seconds = player.getDuration() / 1000.0F;
      boolean canTrim = false;

      if (duration_seconds >= 10.0F)
          canTrim = true;

      if (((CommentaryPlayerView)player).playingCommentary)
          canTrim = false;

      rangeSlider.setShowMinMaxButtons(canTrim);
      trimButton.setVisibility(canTrim ? View.VISIBLE : View.GONE);
      trimButton.setAlpha(0.3f);

      // Minimum selection is the larger of 2.5% and 4.01 s as a fraction: 60 s gives 4.01/60 ≈
      // 0.067, 200 s gives 0.02 so 0.025 stays; clips under 4.01 s must keep the whole range
      // (1.0).
      float minSelection = 0.025F;
      float minSelectionByDuration = (4.01F / duration_seconds);

      if (duration_seconds < 4.01F)
      {
        rangeSlider.setMinSelection(1.0F);
      }
      else
      {
        if (minSelectionByDuration > minSelection)
            minSelection = Math.min(minSelectionByDuration, 1.0F);

        rangeSlider.setMinSelection(minSelection);
      }
    }
  }

  @Override
  public final void onSliderTouchDown()
  {
    // Playback is paused for the drag, and whether it was running is kept for the release.
    if (playerView.isPlaying())
    {
      resumeAfterDrag = true;
      playerView.pausePlayback();
    }
    else
        resumeAfterDrag = false;

    userDragging = true;
  }

  @Override
  public final void onLeftHandleChanged(GalveraRangeSlider slider)
  {
    // Forced seek to the playhead unless the last right-handle seek was accepted; dragging ends
    // here, so progress updates move the playhead again.
    if (!rightHandleSeeking)
      seekTo(slider.getValue(), true);

    if (resumeAfterDrag)
      playerView.startPlayback();

    userDragging = false;
  }

  @Override
  public final void onRightHandleChanged(GalveraRangeSlider slider)
  {
    // Non-forced, so seeks during a drag are dropped while one is pending.
    rightHandleSeeking = seekTo(slider.getValue(), false);
  }

  @Override
  public final void onSliderTouchUp()
  {
    // Playback stays paused and progress updates stay blocked.
    if (playerView.isPlaying())
      playerView.pausePlayback();

    userDragging = true;
  }

  @Override
  public final void onRangeDragStarted(GalveraRangeSlider slider)
  {
    // Forced seek unless the last left-handle seek was accepted.
    if (!leftHandleSeeking)
      seekTo(slider.getValue(), true);

    userDragging = false;
  }

  @Override
  public final void onRangeDragEnded(GalveraRangeSlider slider)
  {
    // Moves the playhead to the left handle and seeks there, then refreshes the trim button for
    // the new selection.
    slider.setValue(slider.getMinValue());
    leftHandleSeeking = seekTo(slider.getValue(), false);
    updateTrimButton();
  }

  @Override
  public final void onPlaybackSeek()
  {
    // A seek started elsewhere pauses playback and stops progress updates from moving the
    // playhead.
    if (playerView.isPlaying())
      playerView.pausePlayback();

    userDragging = true;
  }

  @Override
  public final void onRangeReset()
  {
    ((CommentaryPlayerView)playerView).notifyCurrentProgress();
    // Lets progress updates move the playhead again after the range is reset.
    userDragging = false;
  }

  @Override
  public final void onRangeSelected(GalveraRangeSlider slider)
  {
    // Moves the playhead to the right handle and seeks there without forcing.
    slider.setValue(slider.getMaxValue());
    seekTo(slider.getValue(), false);
    updateTrimButton();
  }

  private void updateTrimButton()
  {
    // Trim counts as possible when either handle is off its end or the minimum selection is not
    // the whole clip.
    boolean trimPossible = (rangeSlider.getMaxValue() != 1.0F) || (rangeSlider.getMinValue() != 0.0F) || (rangeSlider.getMinSelection() != 1.0F);

    // Enabled state and alpha change only on a transition, so repeated calls leave the button as
    // it is.
    if (trimButton.isEnabled() && trimPossible == false)
    {
      trimButton.setEnabled(false);
      trimButton.setAlpha(0.3f);
    }
    else
    {
      if (((trimButton.isEnabled() == false) && trimPossible == true))
      {
        trimButton.setEnabled(true);
        trimButton.setAlpha(1.0f);
      }
    }
  }
}
