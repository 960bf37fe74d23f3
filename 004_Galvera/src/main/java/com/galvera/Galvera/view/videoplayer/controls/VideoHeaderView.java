/*
 * Shows a header over the video player with the uploader's avatar, the video title, an uploader
 * line and an install-or-launch button for the video's game. The constructor inflates the layout
 * and wires the two click listeners, which call back into onInstallButtonClick and onAvatarClick.
 * onVideoReady fills the views and stores the video, so both click handlers do nothing until a
 * video has arrived. applyLayout places the header under the player's "bottombar" component when
 * one exists.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.data.Game;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.ActivityMode;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.GameLauncher;
import com.galvera.Galvera.view.OpenStoreTask;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.videoplayer.ControlView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlaybackVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class VideoHeaderView extends ControlView implements VideoListener
{
    /**
     * Root of the inflated header layout; applyLayout gives it its layout params and getView hands
     * it to the player.
     */
    View            root;
    /**
     * Last video passed to onVideoReady; it stays null until then, which is what both click
     * handlers check.
     */
    Video           video;
    private GalveraImageButton avatarButton;
    private TextView descriptionView;
    private TextView uploaderView;
    private Button installButton;

    public VideoHeaderView(Context context)
    {
        super(context);

        // Drops ERROR, IDLE and COMPLETED from the set of visible states inherited from the
        // superclass.
        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);
        removeVisibleState(PlayerState.COMPLETED);

        root = inflate(R.layout.galvera_video_header);

        avatarButton = (GalveraImageButton) root.findViewById(R.id.userAvatarButton);
        descriptionView = (TextView) root.findViewById(R.id.videoDescription);
        uploaderView = (TextView) root.findViewById(R.id.videoUploaderUsername);

        installButton = (Button) root.findViewById(R.id.installButton);
        installButton.setOnClickListener(new InstallButtonClickListener(this));

        avatarButton.setOnClickListener(new AvatarClickListener(this));
    }

    @Override
    public void applyLayout(GalveraGenericVideoPlayerView player)
    {
        // Without a bottom bar, or with one that has no view, the params get no BELOW rule and the
        // full-width header takes the parent's default top-left spot.
        PlayerComponent bottomBar = player.getComponent("bottombar");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if(bottomBar != null && bottomBar.getView() != null)
            params.addRule(RelativeLayout.BELOW, bottomBar.getView().getId());

        root.setLayoutParams(params);
    }

    @Override
    public String getName()
    {
        return "header";
    }

    @Override
    public View getView()
    {
        return root;
    }

    @Override
    public void onVideoReady(Video video)
    {
        this.video = video;

        avatarButton.setNormalStateUrl(this.video.user.avatarUrl);
        descriptionView.setText(this.video.title);
        // The uploader line is the localized "by" string, a space, then the username.
        uploaderView.setText(getString(R.string.galvera_by_text) + " " + this.video.user.username);

        // Setup the App Store or Play button
        if(installButton != null && this.video.game != null && this.video.game.playId != null && this.video.game.playId.length() > 0 && context != null && !this.video.game.playId.contains(context.getPackageName())){
        	// The button shows only when the game has a non-empty play id that does not contain
        	// the host app's own package name, so a play id equal to the host package hides it.
        	// Its label reads launch if that package is already installed and install otherwise.
        	installButton.setVisibility(View.VISIBLE);
        	if(DeviceUtils.isPackageInstalled(this.video.game.playId)){
        		installButton.setText(R.string.galvera_launch_game_text);
        	} else{
        		installButton.setText(R.string.galvera_install_game_text);
        	}
        } else{
        	// Every other case, including a video with no game, hides the button with GONE so it
        	// takes no layout space.
        	if(installButton != null)
        		installButton.setVisibility(View.GONE);
        }
    }

    // Opens the store page when the game is missing, otherwise launches the game
    void onInstallButtonClick()
    {
        // Nothing happens before onVideoReady has stored a video.
        if(video != null)
        {
            Game game = video.game;
            if(!DeviceUtils.isPackageInstalled(game.playId))
            {
                // Playback is paused first, and the store task is posted to the root view's
                // message queue rather than run inline; each branch sends a click event under its
                // own button name.
                player.pause();
                root.post(new OpenStoreTask(game));
                EventAnalytics.sendVideoEventWithType((PlaybackVideoPlayerView) player, "appstoreButton", null, "event/click");
            }
            else
            {
                GameLauncher.launch(game.playId);
                EventAnalytics.sendVideoEventWithType((PlaybackVideoPlayerView) player, "playgameButton", null, "event/click");
            }
        }
    }

    // Opens the uploader's profile
    void onAvatarClick()
    {
        // The profile event is sent only when the player is a PlaybackVideoPlayerView, but the
        // profile itself opens for any player.
        if(video != null)
        {
            if(player instanceof PlaybackVideoPlayerView)
            {
                JSONObject object = new JSONObject();
                try
                {
                    // A put error is swallowed, so the event is still sent, possibly with an empty
                    // object.
                    object.put("user_id", video.userId);
                }
                catch (JSONException e)
                {
                }
                EventAnalytics.sendVideoEventWithType((PlaybackVideoPlayerView) player, "playerUserProfile", object, "event/player");
            }

            // The path is "/users/" plus the uploader's id, e.g. "/users/42" for id 42, and the
            // result goes to a UserProfileResultListener tied to this header.
            ViewLauncher.open("/users/" + video.userId, ActivityMode.OLD_OR_NEW_ACTIVITY, new UserProfileResultListener(this));
        }
    }
}
