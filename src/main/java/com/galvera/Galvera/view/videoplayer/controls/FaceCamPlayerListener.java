/*
 * Listens to the facecam player owned by a LoadingLayer and writes back into its fields. On the
 * first PREPARED after a video change, it resizes the facecam to the stream's aspect ratio and
 * reveals it. It also toggles the seeking and pendingInitialSeek flags that LoadingLayer.seekTo
 * checks before resyncing.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoPlayerListener;

final class FaceCamPlayerListener implements VideoPlayerListener
{
	final LoadingLayer host;
	
	FaceCamPlayerListener(LoadingLayer host)
	{
		this.host = host;
	}
	
	public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
	{
		// LoadingLayer.onVideoChanged zeroes scale, so sizing runs once per video; if the media
		// player or its dimensions are missing, scale stays 0 and the next PREPARED retries.
		if (state == PlayerState.PREPARED && this.host.scale == 0)
		{
			MediaPlayer mediaPlayer = this.host.faceCamPlayer.getMediaPlayer();
			
			if (mediaPlayer != null)
			{
				int videoWidth = mediaPlayer.getVideoWidth();
				int videoHeight = mediaPlayer.getVideoHeight();
				
				// The default size must be positive, so layout params of MATCH_PARENT or
				// WRAP_CONTENT (negative constants) skip resizing.
				if (videoWidth > 0 && videoHeight > 0 && this.host.defaultWidth > 0 && this.host.defaultHeight > 0)
				{
					this.host.scale = FaceCam.getAspectRatio(videoWidth, videoHeight, false);
					ViewGroup.LayoutParams params = this.host.faceCamPlayer.getLayoutParams();
					int width = this.host.defaultWidth;
					int height = this.host.defaultHeight;
					// Only one axis is scaled: with a 200x200 default and a scale of 0.75, a
					// landscape stream gives 200x150 and a portrait or square one gives 150x200.
					if (videoWidth > videoHeight)
					{
						height = (int) (height * this.host.scale);
					}
					else
					{
						width = (int) (width * this.host.scale);
					}
					params.width = width;
					params.height = height;
					this.host.faceCamPlayer.setLayoutParams(params);
					this.host.setOrigin(this.host.faceCamOrigin);
				}
			}
			this.host.faceCamPlayer.setVisibility(View.VISIBLE);
			this.host.faceCamContainer.setVisibility(View.VISIBLE);
		}
	}
	
	public final void onRendered(GalveraGenericVideoPlayerView player)
	{
		this.host.seeking = false;
		// This re-arms the one-off seek that LoadingLayer.onVolumeChanged handles.
		this.host.pendingInitialSeek = true;
	}
	
	public final void onVolumeChanged(int position)
	{
		this.host.seeking = true;
	}
	
	public final void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration) { }
	public final void onDetached(GalveraGenericVideoPlayerView player) { }
	public final void onAttached(GalveraGenericVideoPlayerView player) { }
	public final void onPositionChanged(GalveraGenericVideoPlayerView player, int percent) { }
	public final void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration newConfig) { }
}
