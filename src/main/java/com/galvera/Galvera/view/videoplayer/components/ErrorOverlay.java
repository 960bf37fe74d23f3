/*
 * End screen overlay whose only supported player state is COMPLETED. It offers a replay button, a
 * container of related videos and, when the video's game has a non-empty play id, an
 * install-or-launch button. onVideoDataReady resets the related list, issues a GET for up to eight
 * related videos answered through VideoListCallback, and sets the install button's label and
 * avatar. onAttached stretches the screen between the timeline and bottom bar views when those
 * components exist. The package-private fields and the methods showVideo, addRelatedVideo and
 * finishLoadingRelated are left open to helper listener and callback classes in this package,
 * which read video, root and playerView.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.imageloader.ImageLoader;
import com.galvera.Galvera.data.ThumbnailSize;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.GalveraImageView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoDataCallback;

import org.apache.http.HttpEntity;

public final class ErrorOverlay extends PlayerOverlay
	implements VideoDataCallback
{
	/**
	 * Inflated end-screen layout, also used by the install listener to post the store opener.
	 */
	View root;
	/**
	 * Video from the latest onVideoDataReady call; while it is null, the install listener does
	 * nothing.
	 */
	Video video;
	private View replayButton;
	LinearLayout videoContainer;
	/**
	 * Set when a related-videos request is issued and cleared by finishLoadingRelated.
	 */
	boolean loadingRelated;
	/**
	 * Offset written into the related request's query, reset to 0 for each new video.
	 */
	int relatedOffset;
	private View installButton;
	
	public ErrorOverlay(Context context)
	{
		super(context);
		loadingRelated = false;
		relatedOffset = 0;
		// Drops any states registered by the base class so COMPLETED is the only supported state.
		supportedStates.clear();
		addSupportedState(PlayerState.COMPLETED);
		root = inflate(R.layout.galvera_video_endscreen);
		videoContainer = (LinearLayout)root.findViewById(R.id.endscreenVideoContainer);
		installButton = root.findViewById(R.id.endscreenInstallButton);
		replayButton = root.findViewById(R.id.galveraControlReplayButton);
		View playButton = root.findViewById(R.id.galveraControlPlayButton);
		View pauseButton = root.findViewById(R.id.galveraControlPauseButton);
		// Only the replay control is offered here.
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.GONE);
		replayButton.setOnClickListener(new ReplayClickListener(this));
		installButton.setOnClickListener(new ErrorOverlayInstallClickListener(this));
	}

	@Override
	public final String getChannelName()
	{
		return "endscreen";
	}

	@Override
	public final View getContentView()
	{
		return root;
	}

	@Override
	public final void onAttached(GalveraGenericVideoPlayerView player)
	{
		// Components are looked up by name and may be null or have no view yet.
		PlayerComponent timeline = player.getComponent("timeline");
		PlayerComponent bottomBar = player.getComponent("bottombar");
		// The screen sits above the timeline and below the bottom bar. A missing component leaves
		// that edge at the parent.
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if(timeline != null && timeline.getView() != null)
		{
			params.addRule(RelativeLayout.ABOVE, timeline.getView().getId());
		}
		if(bottomBar != null && bottomBar.getView() != null)
		{
			params.addRule(RelativeLayout.BELOW, bottomBar.getView().getId());
		}
		root.setLayoutParams(params);
	}

	public final void onVideoDataReady(Video videoinfo)
	{
		video = videoinfo;
		// Clears the previous video's tiles and scroll position so a new video starts from an
		// empty list at the start.
		relatedOffset = 0;
		loadingRelated = false;
		videoContainer.removeAllViews();
		videoContainer.scrollTo(0, 0);
		// Request the related videos shown on the end screen
		if(!loadingRelated)
		{
			loadingRelated = true;
			// The offset is appended before formatting, so only %d is substituted: videoId 42 with
			// offset 0 gives /videos/42/related?limit=8&offset=0.
			String path = String.format((new StringBuilder("/videos/%d/related?limit=8&offset=")).append(relatedOffset).toString(), new Object[] {
				Integer.valueOf(video.videoId)
			});
			// A null entity means the GET carries no body; results go to a VideoListCallback bound
			// to this overlay.
			HttpHelper.executeWithEntity(HttpMethod.GET, path, (HttpEntity)null, new VideoListCallback(this));
		}
		// Offer to install or launch the game the video was recorded in
		if(installButton != null && video.game != null && video.game.playId != null && video.game.playId.length() > 0)
		{
			TextView installText = (TextView)installButton.findViewById(R.id.endscreenInstallButtonText);
			GalveraImageView installImage = (GalveraImageView)installButton.findViewById(R.id.endscreenInstallButtonImage);
			installButton.setVisibility(View.VISIBLE);
			// Label reads launch when the game's package is on the device and install otherwise;
			// the click listener repeats the check at click time.
			if(DeviceUtils.isPackageInstalled(video.game.playId))
			{
				installText.setText(R.string.galvera_launch_game_text);
			} else
			{
				installText.setText(R.string.galvera_install_game_text);
			}
			// The avatar is cached under a name built from the profile id, so profileId 7 gives
			// profile_avatar_7.png.
			ImageLoader.loadImageToFile(video.game.profile.avatarUrl, (new StringBuilder("profile_avatar_")).append(video.game.profileId).append(".png").toString(), new AvatarLoadCallback(this, installImage));
			// Returning here means the hide branch below runs only for videos with no game or an
			// empty play id.
			return;
		}
		if(installButton != null)
		{
			installButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Switches playback to the chosen video, and does nothing unless the player is a
	 * QualityVideoPlayerView.
	 */
	final void showVideo(Video videoinfo)
	{
		if(playerView instanceof QualityVideoPlayerView)
		{
			((QualityVideoPlayerView)playerView).setVideo(videoinfo);
		}
	}

	final void addRelatedVideo(Video videoinfo)
	{
		// Each related video gets its own inflated tile, appended to the container in call order.
		RelativeLayout layout = (RelativeLayout)inflate(R.layout.galvera_video_endscreen_video);
		GalveraImageView thumbView = (GalveraImageView)layout.findViewById(R.id.endscreenThumb);
		ThumbnailSize size = ThumbnailSize.MEDIUM;
		// Uses the MEDIUM thumbnail, baseUrl plus its stored file name, or null when no MEDIUM
		// entry exists; videoId 42 is cached as thumb_42_med.png.
		ImageLoader.loadImageToFile(videoinfo.thumbnailFiles != null && videoinfo.thumbnailFiles.containsKey(size) ? videoinfo.baseUrl + videoinfo.thumbnailFiles.get(size) : null, (new StringBuilder("thumb_")).append(videoinfo.videoId).append("_med.png").toString(), new ThumbnailLoadCallback(this, thumbView));
		// Tapping a tile passes that video to a VideoSelectListener.
		layout.setOnClickListener(new VideoSelectListener(this, videoinfo));
		videoContainer.addView(layout);
	}

	/**
	 * Clears the request flag so a later load may start, and the result is always false.
	 */
	final boolean finishLoadingRelated()
	{
		loadingRelated = false;
		return false;
	}
}
