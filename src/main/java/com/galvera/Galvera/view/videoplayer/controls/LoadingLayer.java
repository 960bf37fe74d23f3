/*
 * Draggable facecam overlay that plays a camera video alongside the main player and keeps the two
 * in step. On the first video with camera files, onVideoChanged inflates the facecam views, starts
 * the LOW camera stream and places it at the corner named in the video JSON; FaceCamPlayerListener
 * sizes it later. Main-player state changes are mirrored onto the facecam, drift is corrected from
 * onSizeChanged, and a tap switches between the facecam and a show button. The seeking and
 * pendingInitialSeek flags, shared with FaceCamPlayerListener, gate seeks made through seekTo.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;

public final class LoadingLayer extends DraggableOverlayView implements VideoChangeListener
{
	GalveraGenericVideoPlayerView faceCamPlayer;
	RelativeLayout faceCamContainer;
	int defaultWidth;
	int defaultHeight;
	/**
	 * 0 means the facecam has not yet been sized for the current video.
	 */
	float scale = 0f;
	boolean seeking = false;
	boolean pendingInitialSeek = true;
	/**
	 * True while the facecam is displayed rather than the show button; mirroring and resync are
	 * skipped while false.
	 */
	private boolean shown = true;
	private RelativeLayout container;
	private Video video;
	private View showButton;
	
	public LoadingLayer(Context context)
	{
		super(context);
		removeVisibleState(PlayerState.COMPLETED);
		this.container = new RelativeLayout(context);
	}
	
	@Override
	public final void onPlayerAttached(GalveraGenericVideoPlayerView playerView)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		this.container.setLayoutParams(params);
	}
	
	@Override
	public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState)
	{
		// Commands reach the facecam only while it is shown; super.onStateChanged runs afterwards
		// in every case, so the inherited overlay handling still applies.
		if (this.faceCamPlayer != null && this.shown)
		{
			if (newState == PlayerState.PAUSED)
			{
				this.faceCamPlayer.pausePlayback();
			}
			else if (newState == PlayerState.STARTED)
			{
				this.faceCamPlayer.setZOrderMediaOverlay(true);
				this.faceCamPlayer.startPlayback();
			}
			else if (newState == PlayerState.STOPPED)
			{
				this.faceCamPlayer.stopPlayback();
			}
		}
		super.onStateChanged(player, newState);
	}
	
	@Override
	public final void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration)
	{
		// Drift is checked only when no seek is in flight and the facecam is shown and playing.
		// For example, main at 10000 and facecam at 9600 give a diff of 400, which is above 300,
		// so the facecam is sent to position.
		if (this.faceCamPlayer != null && !this.seeking && this.shown)
		{
			if (this.faceCamPlayer.isPlaying())
			{
				// Resync the facecam when it drifts too far from the main video
				int diff = Math.abs(player.getCurrentPosition() - this.faceCamPlayer.getCurrentPosition());
				if (diff > 300)
				{
					seekTo(position);
				}
			}
		}
	}
	
	@Override
	public final void onVolumeChanged(int position)
	{
		if (this.shown)
		{
			// Handled once per pendingInitialSeek cycle; clearing the flag is what lets seekTo act
			// on later drift checks, until onRendered sets it again.
			if (this.pendingInitialSeek)
			{
				seekTo(position);	
				this.pendingInitialSeek = false;
			}
		}
	}
	
	private void seekTo(int position)
	{
		// Refuses while a seek is unfinished or the initial seek is pending; seeking stays true
		// until the facecam reports onRendered.
		if (this.faceCamPlayer != null && !this.seeking && !this.pendingInitialSeek)
		{
			this.faceCamPlayer.seekTo(position);
			this.seeking = true;
		}
	}

	@Override
	public final String getComponentTag()
	{
		return "facecam";
	}
	
	@Override
	public final View getView()
	{
		return this.container;
	}
	
	public final void onVideoChanged(Video video)
	{
		this.video = video;
		this.scale = 0f;
		if (this.video.cameraFiles != null)
		{
			if (this.faceCamPlayer == null)
			{
				this.container.removeAllViews();
				RelativeLayout view = (RelativeLayout) inflate(R.layout.galvera_video_facecam);
				this.container.addView(view);
				setDraggedView(view);
				// Padding is 10dp times the screen density: at density 2 it is 20px, which gives
				// drag padding of 20,240,20,100 and rest padding of 20 on every side.
				int padding = (int) (10 * this.context.getResources().getDisplayMetrics().density);
				this.dragPadding = new Rect(padding, padding * 12, padding, padding * 5);
				this.restPadding = new Rect(padding, padding, padding, padding);
				this.draggedView.setPadding(this.dragPadding.left, this.dragPadding.top, this.dragPadding.right, this.dragPadding.bottom);
				this.faceCamContainer = (RelativeLayout) this.container.findViewById(R.id.galveraFaceCamVideoPlayerContainer);
				this.faceCamContainer.setVisibility(View.INVISIBLE);
				this.showButton = this.container.findViewById(R.id.galveraShowFaceCamButton);
				this.faceCamPlayer = (GalveraGenericVideoPlayerView) this.container.findViewById(R.id.galveraFaceCamVideoPlayer);
				this.faceCamPlayer.setZOrderMediaOverlay(true);
				this.faceCamPlayer.setVisibility(View.INVISIBLE);
				ViewGroup.LayoutParams params = this.faceCamPlayer.getLayoutParams();
				if (params != null)
				{
					this.defaultWidth = params.width;
					this.defaultHeight = params.height;
				}
				attachTouchListeners(this.faceCamPlayer);
				attachTouchListeners(showButton);
				this.faceCamPlayer.addListener(new FaceCamPlayerListener(this));
			}
			
			VideoQuality quality = VideoQuality.LOW;
			video = this.video;
			
			String url = null;
			
			// Only the LOW quality camera file is used; if it is absent, url stays null and is
			// passed on as is.
			if (video.cameraFiles != null && video.cameraFiles.containsKey(quality))
			{
				url = video.baseUrl + video.cameraFiles.get(quality);
			}
			this.faceCamPlayer.playVideoAutoPlay(url);
			this.setShown(true);
			this.setOrigin(FaceCam.originFromName(video.getJson().optString("camera_corner", null)));
		}
		else if (this.faceCamPlayer != null)
		{
			this.container.removeAllViews();
			this.faceCamPlayer = null;
		}
	}
	
	private void setShown(boolean newShown)
	{
		if (newShown)
		{
			// Hiding detaches the player view from its container, so showing must re-add it first.
			if (this.faceCamPlayer.getParent() == null)
			{
				this.faceCamContainer.addView(this.faceCamPlayer);
			}
				
			// The facecam jumps straight to the main position here, without going through the
			// seekTo guard.
			if (this.getPlayerView().isPlaying())
			{
				this.faceCamPlayer.startPlayback();
				this.faceCamPlayer.seekTo(this.getPlayerView().getCurrentPosition());
			}
			this.faceCamContainer.setVisibility(View.VISIBLE);
			this.showButton.setVisibility(View.GONE);
		}
		else
		{
			if (this.faceCamPlayer.isPlaying())
			{
				this.faceCamPlayer.pausePlayback();
			}
			this.faceCamContainer.setVisibility(View.GONE);
			this.showButton.setVisibility(View.VISIBLE);
			this.faceCamContainer.removeView(this.faceCamPlayer);
		}
		this.container.requestLayout();
		this.container.invalidate();
		// Updated last; onStateChanged, onSizeChanged and onVolumeChanged all key on this flag.
		this.shown = newShown;
	}
	
	@Override
	public final void onTap(View v)
	{
		super.onTap(v);
		this.setShown(!shown);
	}
}
