/*
 * Listens to the facecam player of a FacecamLayer. On the first PREPARED while the host's
 * scaleFactor is 0, it resizes the player to the stream's aspect ratio, restores its corner origin
 * and reveals it. On ERROR, it hides the player and shows the layout's error text instead.
 * onRendered and onVolumeChanged clear and set the host's hasSeeked flag.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoPlayerListener;

final class PlayerStateListener implements VideoPlayerListener
{
	final FacecamLayer host;
	
	PlayerStateListener(FacecamLayer host)
	{
		this.host = host;
	}
	
	public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
	{
		// Once scaleFactor is nonzero, later PREPARED states skip sizing; a missing media player
		// or zero dimensions leave it at 0, so a later PREPARED retries.
		if (state == PlayerState.PREPARED && this.host.scaleFactor == 0)
		{
			MediaPlayer mediaPlayer = this.host.facecamPlayer.getMediaPlayer();
			
			if (mediaPlayer != null)
			{
				int videoWidth = mediaPlayer.getVideoWidth();
				int videoHeight = mediaPlayer.getVideoHeight();
				
				if (videoWidth > 0 && videoHeight > 0)
				{
					this.host.scaleFactor = FaceCam.getAspectRatio(videoWidth, videoHeight, false);
					ViewGroup.LayoutParams params = this.host.facecamPlayer.getLayoutParams();
					// This scales the view's current size, not a stored default: a 300x300 view
					// with a factor of 0.5 becomes 300x150 for a landscape stream and 150x300
					// otherwise.
					int width = this.host.facecamPlayer.getWidth();
					int height = this.host.facecamPlayer.getHeight();
					if (videoWidth > videoHeight)
					{
						height = (int) (height * this.host.scaleFactor);
					}
					else
					{
						width = (int) (width * this.host.scaleFactor);
					}
					params.width = width;
					params.height = height;
					this.host.facecamPlayer.setLayoutParams(params);
					this.host.setOrigin(this.host.faceCamOrigin);
				}
			}
			this.host.facecamPlayer.setVisibility(View.VISIBLE);
			this.host.facecamPlayerContainer.setVisibility(View.VISIBLE);
		}
		else if (state == PlayerState.ERROR)
		{
			// The container stays visible so the error text inside it can be seen, while the
			// player itself is taken out of layout.
			this.host.facecamPlayerContainer.setVisibility(View.VISIBLE);
			this.host.facecamPlayer.setVisibility(View.GONE);
			TextView errorText = (TextView) this.host.container.findViewById(R.id.galveraFaceCamVideoPlayerError);
			if (errorText != null)
			{
				errorText.setVisibility(View.VISIBLE);
				// Gives the error text the host's touch listeners, like the other facecam views.
				this.host.attachTouchListeners(errorText);
			}
		}
	}
	
	public final void onRendered(GalveraGenericVideoPlayerView player)
	{
		this.host.hasSeeked = false;
	}
	
	public final void onVolumeChanged(int position)
	{
		this.host.hasSeeked = true;
	}
	
	public final void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration) { }
	public final void onDetached(GalveraGenericVideoPlayerView player) { }
	public final void onAttached(GalveraGenericVideoPlayerView player) { }
	public final void onPositionChanged(GalveraGenericVideoPlayerView player, int percent) { }
	public final void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration newConfig) { }
}
