package com.galvera.Galvera.view.videoplayer.components;

import android.view.View;

import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.model.StoreItem;
import com.galvera.Galvera.util.PackageUtils;
import com.galvera.Galvera.view.GameLauncher;
import com.galvera.Galvera.view.StoreOpener;
import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;

final class InstallClickListener2 implements android.view.View.OnClickListener
{
	final  ErrorOverlay owner;

	InstallClickListener2(ErrorOverlay endscreenoverlay)
	{
		owner = endscreenoverlay;
	}

	/**
	 * Does nothing until video data arrives. If the game is missing, playback pauses and the store
	 * opens via post on the view's queue; otherwise the game launches. Each path reports its own
	 * click event.
	 */
	public final void onClick(View view)
	{
		if(owner.video != null)
		{
			StoreItem storeitem = owner.video.storeItem;
			if(!PackageUtils.isInstalled(storeitem.packageName))
			{
				owner.playerView.pause();
				StoreOpener storeopener = new StoreOpener(storeitem);
				owner.root.post(storeopener);
				EventBridge.sendEvent((QualityVideoPlayerView)owner.playerView, "appstoreButton", null, "event/click");
				return;
			} else
			{
				GameLauncher.launch(storeitem.packageName);
				EventBridge.sendEvent((QualityVideoPlayerView)owner.playerView, "playgameButton", null, "event/click");
				return;
			}
		} else
		{
			return;
		}
	}
}
