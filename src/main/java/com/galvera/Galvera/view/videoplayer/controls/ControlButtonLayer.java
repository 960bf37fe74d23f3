/*
 * End-of-playback screen for the player: it is visible only in the COMPLETED state and offers
 * replay, a row of suggested videos and a button to install or launch the video's game. Each video
 * change resets the row, requests suggestions for that video over HTTP and refreshes the game
 * button. Clicks and the HTTP reply are handled by separate listener and callback classes built
 * with this layer, and the static helpers take the layer as an argument and work on its fields
 * directly. When attached, the screen fits between the timeline and bottom bar components if those
 * exist.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.data.ThumbnailSize;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.imageloader.ImageLoader;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.GalveraImageView;
import com.galvera.Galvera.view.PlayStoreOpener;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.apache.http.HttpEntity;

public final class ControlButtonLayer extends PlayerComponent implements VideoChangeListener {
	View root;
	LinearLayout videoContainer;
	Video currentVideo;
	/**
	 * True while a suggestions request is pending; loadSuggestions sets it, and onVideoChanged and
	 * clearSuggestionsLoading clear it.
	 */
	boolean suggestionsLoading;
	int suggestionIndex;
	private View installButton;
	private View replayButton;
	
	public ControlButtonLayer(Context context) {
		super(context);
		this.suggestionsLoading = false;
		this.suggestionIndex = 0;
		// Drops any visible states set by the base class and keeps only COMPLETED, so the
		// endscreen appears only after playback ends.
		this.visibleStates.clear();
		this.addVisibleState(PlayerState.COMPLETED);
		this.root = this.inflate(R.layout.galvera_video_endscreen);
		this.videoContainer = (LinearLayout) this.root.findViewById(R.id.endscreenVideoContainer);
		this.installButton = this.root.findViewById(R.id.endscreenInstallButton);
		this.replayButton = this.root.findViewById(R.id.galveraControlReplayButton);
		View playButton = this.root.findViewById(R.id.galveraControlPlayButton);
		View pauseButton = this.root.findViewById(R.id.galveraControlPauseButton);
		
		// The endscreen layout also holds play and pause buttons; hiding them leaves replay as the
		// only playback control.
		playButton.setVisibility(View.GONE);
		pauseButton.setVisibility(View.GONE);
		this.replayButton.setOnClickListener(new ReplayClickListener(this));
		this.installButton.setOnClickListener(new InstallClickListener(this));
	}
	
	@Override
	public final void onAttached(GalveraGenericVideoPlayerView player) {
		PlayerComponent timeline = player.getComponent("timeline");
		PlayerComponent bottomBar = player.getComponent("bottombar");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		// The screen fills the parent, but its bottom edge stops above the timeline and its top
		// edge below the bottom bar; a component that is absent or has no view leaves that edge at
		// the parent.
		if (timeline != null && timeline.getView() != null) {
			params.addRule(RelativeLayout.ABOVE, timeline.getView().getId());
		}
		
		if (bottomBar != null && bottomBar.getView() != null) {
			params.addRule(RelativeLayout.BELOW, bottomBar.getView().getId());
		}
		
		this.root.setLayoutParams(params);
	}
	
	@Override
	public final String getComponentTag() {
		return "endscreen";
	}
	
	@Override
	public final View getView() {
		return this.root;
	}
	
	public final void onVideoChanged(Video video) {
		this.currentVideo = video;
		this.suggestionIndex = 0;
		// The loading flag is cleared before loadSuggestions runs, because a request still marked
		// pending for the previous video would otherwise block the new one; old items are removed
		// and the row is scrolled back to its start.
		this.suggestionsLoading = false;
		this.videoContainer.removeAllViews();
		this.videoContainer.scrollTo(0, 0);
		this.loadSuggestions();
		this.updateInstallButton();
	}
	
	private void loadSuggestions() {
		// A second call while a request is pending does nothing.
		if (!this.suggestionsLoading) {
			this.suggestionsLoading = true;
			// For video id 42 this gives
			// /search?type=video&custom=suggested_videos&id=42&flatten=true&limit=8, asking for 8
			// suggestions.
			String url = String.format(
					"/search?type=video&custom=suggested_videos&id=%d&flatten=true&limit=8",
					new Object[] { Integer.valueOf(this.currentVideo.videoId) });
			// GET without a body; the reply goes to VideoListCallback, which holds this layer.
			HttpHelper.executeWithEntity(HttpMethod.GET, url, (HttpEntity) null, new VideoListCallback(this));
		}
	}
	
	private void updateInstallButton() {
		// The button shows only when the video's game has a non-empty playId: its text reads
		// launch if that package is installed and install otherwise, and the game's avatar loads
		// into its image. In every other case it is hidden, so a button from the previous video
		// does not linger.
		if (this.installButton != null
				&& this.currentVideo.game != null
				&& this.currentVideo.game.playId != null
				&& this.currentVideo.game.playId.length() > 0) {
			TextView installText = (TextView) this.installButton
					.findViewById(R.id.endscreenInstallButtonText);
			GalveraImageView installImage = (GalveraImageView) this.installButton
					.findViewById(R.id.endscreenInstallButtonImage);
			
			this.installButton.setVisibility(View.VISIBLE);
			if (DeviceUtils.isPackageInstalled(this.currentVideo.game.playId)) {
				installText.setText(R.string.galvera_launch_game_text);
			} else {
				installText.setText(R.string.galvera_install_game_text);
			}
			
			ImageLoader.loadImage(this.currentVideo.game.profile.avatarUrl,
					new CoverBitmapCallback(this, installImage));
		} else if (this.installButton != null) {
			this.installButton.setVisibility(View.GONE);
		}
	}
	
	// Opens the store page when the game is not installed, otherwise launches the game
	static void openGame(ControlButtonLayer layer) {
		// Does nothing before any video has been set.
		if (layer.currentVideo != null) {
			GameData game = layer.currentVideo.game;
			if (!DeviceUtils.isPackageInstalled(game.playId)) {
				// Game not installed: playback pauses, the store opener is posted to the root
				// view's message queue as a Runnable, and the click is logged as appstoreButton.
				layer.playerView.pausePlayback();
				PlayStoreOpener opener = new PlayStoreOpener(game);
				layer.root.post(opener);
				EventAnalytics.trackPlayerEvent((VideoPlayerView) layer.playerView,
						"appstoreButton", null, "event/click");
				return;
			}
			// Game installed: it is launched by its playId and the click is logged as
			// playgameButton.
			ActivityHelper.launchApp(game.playId);
			EventAnalytics.trackPlayerEvent((VideoPlayerView) layer.playerView,
					"playgameButton", null, "event/click");
		}
	}
	
	static void showVideo(ControlButtonLayer layer, Video video) {
		// Only a VideoPlayerView can switch videos; any other player type ignores the request.
		if (layer.playerView instanceof VideoPlayerView) {
			((VideoPlayerView) layer.playerView).setVideo(video);
		}
	}
	
	static void addSuggestedVideo(ControlButtonLayer layer, Video video) {
		RelativeLayout item = (RelativeLayout) layer.inflate(R.layout.galvera_video_endscreen_video);
		GalveraImageView thumbnail = (GalveraImageView) item.findViewById(R.id.endscreenThumb);
		ThumbnailSize size = ThumbnailSize.MEDIUM;
		// The thumbnail URL is baseUrl plus the file stored for MEDIUM; when no such entry exists
		// the loader receives null.
		ImageLoader.loadImage(video.thumbnailFiles != null && video.thumbnailFiles.containsKey(size)
				? video.baseUrl + (String) video.thumbnailFiles.get(size) : null,
				new ThumbnailBitmapCallback(layer, thumbnail));
		// Each item is appended after the existing ones, in the order this helper is called.
		item.setOnClickListener(new VideoSuggestionClickListener(layer, video));
		layer.videoContainer.addView(item);
	}
	
	static boolean clearSuggestionsLoading(ControlButtonLayer layer) {
		// Allows a new request; the return value is always false.
		layer.suggestionsLoading = false;
		return false;
	}
}
