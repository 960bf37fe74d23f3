/*
 * Player view for a recorded Session that plays either the full screen clip or the trimmed one.
 * The constructor sets a controls timeout of 20, adds progress, title, idle, seek bar, analytics
 * and state-handling plugins, and registers a merge listener so a merged screen clip is played
 * once it is ready. Both play methods load the first clip of their source with autoplay from 0 and
 * record in trimmed which one is showing.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

import com.galvera.Galvera.model.sessions.ClipSource;
import com.galvera.Galvera.model.sessions.Session;
import com.galvera.Galvera.view.videoplayer.plugins.AnalyticsOverlay;
import com.galvera.Galvera.view.videoplayer.plugins.IdleStateOverlay;

public final class SessionVideoPlayerView extends GalveraGenericVideoPlayerView
{
	private Session session;
	private boolean trimmed;

	public SessionVideoPlayerView(Context context, Session session2)
	{
		super(context);
		this.session = session2;
		this.trimmed = false;
		this.controlsTimeout = 20;
		addPlugin(new com.galvera.Galvera.view.videoplayer.plugins.ProgressControl(context));
		addPlugin(new com.galvera.Galvera.view.videoplayer.plugins.TitleControl(context));
		addPlugin(new IdleStateOverlay(context)).addSupportedState(PlayerState.IDLE);
		addPlugin(new com.galvera.Galvera.view.videoplayer.plugins.SeekBarControl(context));
		addPlugin(new AnalyticsOverlay(context));
		addPlugin(new ScreenStateHandler(this, context));
		session2.setMergeListener(ClipSource.SCREEN, new SessionPlaybackListener(this));
	}

	public final void playScreenRecording()
	{
		// When the source has no clips nothing is loaded and trimmed keeps its previous value.
		if (this.session.getClips(ClipSource.SCREEN).size() > 0)
		{
			String clipUrl = (String) this.session.getClips(ClipSource.SCREEN).get(0);
			this.trimmed = false;
			loadVideo(clipUrl, true, 0);
		}
	}

	public final void playTrimmedRecording()
	{
		if (this.session.getClips(ClipSource.SCREEN_TRIMMED).size() > 0)
		{
			String clipUrl = (String) this.session.getClips(ClipSource.SCREEN_TRIMMED).get(0);
			this.trimmed = true;
			loadVideo(clipUrl, true, 0);
		}
	}

	public final void onPlaybackFinished()
	{
		this.videoView.pause();
		setState(PlayerState.COMPLETED);
		showControls();
	}

	public final Session getSession()
	{
		return session;
	}

	public final boolean isTrimmed()
	{
		return trimmed;
	}

}
