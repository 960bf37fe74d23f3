/*
 * Player view for one recording session, set up with editor components and a 20 ms progress
 * interval. After the session's screen merge succeeds it plays the merged file. It can also play
 * the first original or trimmed screen file and records which kind is playing. markCompleted ends
 * playback as if the video had finished.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

import com.galvera.Galvera.core.recording.EncoderOptions;
import com.galvera.Galvera.core.recording.RecordingSession;
import com.galvera.Galvera.view.videoplayer.controls.EditorActionControl;
import com.galvera.Galvera.view.videoplayer.controls.EditorButtonsOverlay;
import com.galvera.Galvera.view.videoplayer.controls.EditorInfoOverlay;
import com.galvera.Galvera.view.videoplayer.controls.EditorToolbarControl;
import com.galvera.Galvera.view.videoplayer.controls.IdleStateOverlay;
import com.galvera.Galvera.view.videoplayer.controls.TrimmerControl;

public final class SessionPlayerView extends GalveraGenericVideoPlayerView {
	
	private RecordingSession session;
	private boolean trimmed;

	public SessionPlayerView(Context c, RecordingSession s) {
		super(c);
		session = s;		
		
		trimmed = false;
		// Set before any playback, so the first STARTED timer already ticks every 20 ms.
		progressIntervalMs = 20;
		
		addComponent(new TrimmerControl(c));
    addComponent(new EditorButtonsOverlay(c));
    addComponent(new IdleStateOverlay(c)).addVisibleState(PlayerState.IDLE);
    addComponent(new EditorInfoOverlay(c));
    addComponent(new EditorToolbarControl(c));
    addComponent(new EventsComponent(this, c));
    addComponent(new EditorActionControl(c));
    
		session.addMergeCallback(EncoderOptions.SCREEN, new SessionPlaybackListener(this));
	}
	
	/**
	 * Does nothing when the session has no SCREEN files; otherwise it plays the first one with
	 * autoplay from position 0.
	 */
	public final void playOriginalVideo() {
		if (session.getFiles(EncoderOptions.SCREEN).size() > 0) {
			String path = (String) session.getFiles(EncoderOptions.SCREEN).get(0);
			trimmed = false;
			playVideo(path, true, 0);
		}
	}
	
	public final void playTrimmedVideo() {
		if (session.getFiles(EncoderOptions.SCREEN_TRIMMED).size() > 0) {
			String path = (String) session.getFiles(EncoderOptions.SCREEN_TRIMMED).get(0);
			trimmed = true;
			playVideo(path, true, 0);
		}
	}
	
	/**
	 * Pauses instead of stopping, then enters COMPLETED and schedules the controls hide. Unlike
	 * onCompletion, it sends no final progress report.
	 */
	public final void markCompleted() {
		videoView.pause();
		setState(PlayerState.COMPLETED);
		scheduleControlsHide();
	}
	
	public final RecordingSession getSession() {
		return session;
	}
	
	public final boolean isTrimmedPlaying() {
		return trimmed;
	}

}
