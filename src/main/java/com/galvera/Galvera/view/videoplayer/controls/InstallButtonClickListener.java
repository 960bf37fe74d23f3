/*
 * Handles the header's install/launch button for the host ErrorLayer's current video. If the game
 * is not installed, it pauses playback and sends the user to the game's store page; otherwise it
 * launches the installed game. It logs a click event in each case.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.PlayStoreOpener;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

final class InstallButtonClickListener implements View.OnClickListener
{
	final ErrorLayer host;
	
	InstallButtonClickListener(ErrorLayer host)
	{
		this.host = host;
	}
	
	public final void onClick(View v)
	{
		if (this.host.video != null)
		{
			GameData game = this.host.video.game;
			// game is assumed non-null here; ErrorLayer shows the button only when the video has a
			// game with a package id.
			if (!DeviceUtils.isPackageInstalled(game.playId))
			{
				this.host.playerView.pausePlayback();
				PlayStoreOpener runnable = new PlayStoreOpener(game);
				// Posted to the header view, so the store opener runs on the UI thread after this
				// click returns.
				this.host.headerView.post(runnable);
				EventAnalytics.trackPlayerEvent((VideoPlayerView) this.host.playerView, "appstoreButton", null, "event/click");
			}
			else
			{
				ActivityHelper.launchApp(game.playId);
				EventAnalytics.trackPlayerEvent((VideoPlayerView) this.host.playerView, "playgameButton", null, "event/click");
			}	
		}
	}
}
