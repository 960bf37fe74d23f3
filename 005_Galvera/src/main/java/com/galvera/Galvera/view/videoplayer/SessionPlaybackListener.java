/*
 * Merge callback for a session track: when a merge succeeds, the resulting file is handed to the
 * player view's playVideo; a failure triggers nothing.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.MergeCallback;

final class SessionPlaybackListener implements MergeCallback
{
	final SessionPlayerView playerView;

	SessionPlaybackListener(SessionPlayerView sessionPlayerView)
	{
		this.playerView = sessionPlayerView;
	}

	public final void onSuccess(TrackType clipSource, String videoFile)
	{
		this.playerView.playVideo(videoFile);
	}

	public final void onError(TrackType clipSource, Exception e)
	{
	}
}
