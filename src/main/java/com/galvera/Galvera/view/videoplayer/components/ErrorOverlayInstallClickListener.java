/*
 * Click handler for the end screen's game button. When the overlay holds a video, it opens the
 * store page if the game's package is missing or launches the game if it is installed, and records
 * the matching analytics click event. Playback is paused before the store opener is posted.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.PlayStoreOpener;
import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;

final class ErrorOverlayInstallClickListener implements android.view.View.OnClickListener
{
	final  ErrorOverlay owner;

	ErrorOverlayInstallClickListener(ErrorOverlay endscreenoverlay)
	{
		owner = endscreenoverlay;
	}

	public final void onClick(View view)
	{
		if(owner.video != null)
		{
			GameData storeitem = owner.video.game;
			// Installation is checked again at click time, so the action follows the device's
			// current state rather than the label.
			if(!DeviceUtils.isPackageInstalled(storeitem.playId))
			{
				owner.playerView.pausePlayback();
				PlayStoreOpener storeopener = new PlayStoreOpener(storeitem);
				// Posting queues the opener to run on the view's UI thread after this handler
				// returns.
				owner.root.post(storeopener);
				EventAnalytics.trackPlayerEvent((QualityVideoPlayerView)owner.playerView, owner.video, "appstoreButton", null, "event/click");
				return;
			} else
			{
				ActivityHelper.launchApp(storeitem.playId);
				EventAnalytics.trackPlayerEvent((QualityVideoPlayerView)owner.playerView, owner.video, "playgameButton", null, "event/click");
				return;
			}
		} else
		{
			return;
		}
	}
}
