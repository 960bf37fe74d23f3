package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.model.Game;
import com.galvera.Galvera.communication.PlayerEventBridge;
import com.galvera.Galvera.util.Capabilities;
import com.galvera.Galvera.view.GameLauncher;
import com.galvera.Galvera.view.OpenStoreRunnable;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

/**
 * Opens the store or launches the header's game, and reports which action was taken.
 */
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
			Game game = this.host.video.game;
			// Install state is checked at click time, so it may differ from the button's text.
			if (!Capabilities.isInstalled(game.packageName))
			{
				// Playback is paused before the store opens. The store opening is posted to the
				// header view's queue.
				this.host.playerView.pausePlayback();
				OpenStoreRunnable runnable = new OpenStoreRunnable(game);
				this.host.headerView.post(runnable);
				PlayerEventBridge.sendEvent((VideoPlayerView) this.host.playerView, "appstoreButton", null, "event/click");
			}
			else
			{
				GameLauncher.launch(game.packageName);
				PlayerEventBridge.sendEvent((VideoPlayerView) this.host.playerView, "playgameButton", null, "event/click");
			}	
		}
	}
}
