package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.model.sessions.ClipSource;
import com.galvera.Galvera.model.sessions.MergeListener;

/**
 * Plays the merged file once the merge completes; a failed merge is ignored.
 */
final class SessionPlaybackListener implements MergeListener
{
	final SessionVideoPlayerView playerView;

	SessionPlaybackListener(SessionVideoPlayerView sessionPlayerView)
	{
		this.playerView = sessionPlayerView;
	}

	public final void onMergeComplete(ClipSource clipSource, String videoFile)
	{
		this.playerView.playFile(videoFile);
	}

	public final void onMergeFailed(ClipSource clipSource, Exception e)
	{
	}
}
