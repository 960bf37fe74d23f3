/*
 * Player component shown only in the COMPLETED state, with a replay button, an install-or-launch
 * button for the video's game, and a row of suggested videos. When the player reports a new video,
 * onVideoChanged resets the suggestion row and sends an HTTP request with a limit of 8.
 * SuggestionsCallback later fills videoContainer and updates loadingSuggestions and
 * suggestionCount, package-visible fields it writes directly. The install button's avatar arrives
 * through InstallImageCallback. onAttached places the root between the bottom bar and timeline
 * components when they are present.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ResponseHandler;
import com.galvera.Galvera.device.GalveraDevice;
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

public final class EndscreenView extends PlayerComponent implements VideoChangeListener {

    View                    root;
    LinearLayout            videoContainer;
    private View            replayButton;
    private Video           video;
    private View            installButton;
    /**
     * True while a suggestions request is outstanding; SuggestionsCallback clears it on success or
     * failure, and onVideoChanged clears it before each new request.
     */
    boolean                 loadingSuggestions = false;
    /**
     * Number of suggestion views added since the last video change; reset to 0 in onVideoChanged
     * and incremented by SuggestionsCallback.
     */
    int                     suggestionCount = 0;

    public EndscreenView(Context context) {
        super(context);
        // Cleared so this component shows in no state but the one added below.
        visibleStates.clear();

        addVisibleState(PlayerState.COMPLETED);

        root = inflate(R.layout.galvera_video_endscreen);
        videoContainer = (LinearLayout) root.findViewById(R.id.endscreenVideoContainer);
        installButton = root.findViewById(R.id.endscreenInstallButton);
        replayButton = root.findViewById(R.id.galveraControlReplayButton);

        View playButton = root.findViewById(R.id.galveraControlPlayButton);
        View pauseButton = root.findViewById(R.id.galveraControlPauseButton);

        // The endscreen layout also has play and pause controls; hiding them leaves replay as the
        // playback control on this screen.
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);

        // Replays by handing the current video back to setVideo, after reporting the press.
        replayButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "replayButtonPressed", null);
                ((VideoPlayerView)playerView).setVideo(video);
            }
        });

        installButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // Guards against a click before any video has been set.
                if (video != null) {
                    GameData _installSource = video.game;
                    if (!GalveraDevice.isPackageInstalled(_installSource.playId)) {
                        // Playback is paused before the store opener is posted, and the opener
                        // runs after this click handling returns.
                        playerView.pausePlayback();
                        root.post(new PlayStoreOpener(_installSource));
                        EventAnalytics.trackPlayerEvent((VideoPlayerView) playerView, "appstoreButton", null, "event/click");
                    }
                    else
                    {
                        // When the game is already installed, the button launches it instead,
                        // matching the launch text set in onVideoChanged.
                        ActivityHelper.launchApp(_installSource.playId);
                        EventAnalytics.trackPlayerEvent((VideoPlayerView)playerView, "playgameButton", null, "event/click");
                    }
                }
            };
        });

    }

    // from PlayerComponent
    @Override
    public final void onAttached(GalveraGenericVideoPlayerView player) {

        PlayerComponent timeline = player.getComponent("timeline");
        PlayerComponent bottomBar = player.getComponent("bottombar");

        // Fills the parent, then is fitted between the bottom bar and the
        // timeline when those components and their views exist.
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        if (timeline != null && timeline.getView() != null) {
            params.addRule(RelativeLayout.ABOVE, timeline.getView().getId());
        }

        if (bottomBar != null && bottomBar.getView() != null) {
            params.addRule(RelativeLayout.BELOW, bottomBar.getView().getId());
        }

        root.setLayoutParams(params);
    }

    @Override
    public final String getComponentTag() {
        return "endscreen";
    }

    @Override
    public final View getView() {
        return root;
    }

    @Override
    public final void onVideoChanged (Video video) {
        // Resets everything left from the previous video first: the count, the in-flight flag, the
        // old suggestion views and the row's scroll position.
        this.video = video;

        suggestionCount = 0;
        loadingSuggestions = false;
        videoContainer.removeAllViews();
        videoContainer.scrollTo(0, 0);

        // loadingSuggestions was cleared just above, so this branch runs on every video change.
        if (!loadingSuggestions) {
            loadingSuggestions = true;
            // For example, a videoId of 42 gives
            // /search?type=video&custom=suggested_videos&id=42&flatten=true&limit=8; %d needs
            // videoId to be an integer type.
            String endpoint = String.format("/search?type=video&custom=suggested_videos&id=%d&flatten=true&limit=8", this.video.videoId);

            // GET with no body; SuggestionsCallback receives the result.
            HttpHelper.executeWithEntity(HttpMethod.GET, endpoint, (HttpEntity)null, (ResponseHandler) new SuggestionsCallback(this));
        }

        // The install button shows only when the video has a game with a non-empty play id; in
        // every other case it is hidden.
        if (installButton != null && this.video.game != null && this.video.game.playId != null && this.video.game.playId.length() > 0) {
            TextView installText = (TextView) installButton.findViewById(R.id.endscreenInstallButtonText);
            GalveraImageView installImage = (GalveraImageView) installButton.findViewById(R.id.endscreenInstallButtonImage);

            installButton.setVisibility(View.VISIBLE);

            // The label reflects install state at the time of the video change; the click handler
            // checks it again when pressed.
            if (GalveraDevice.isPackageInstalled(this.video.game.playId)) {
                installText.setText(R.string.galvera_launch_game_text);
            } else {
                installText.setText(R.string.galvera_install_game_text);
            }

            // The avatar loads asynchronously and is applied on the UI thread through
            // InstallImageCallback.
            ImageLoader.loadImage(this.video.game.profile.avatarUrl, new InstallImageCallback(this, installImage));
        } else if (installButton != null) {
            installButton.setVisibility(View.GONE);
        }
    }
}
