/*
 * Shows the current clip's title, the uploader's avatar and name, and a button that installs or
 * launches the clip's game, laid out across the player. onVideoChanged fills the views and chooses
 * the button label, and the click handlers act on the clip stored there. A tap on the install
 * button either opens the store, after pausing playback, or launches the game, depending on
 * whether its package is installed at that moment. A tap on the avatar opens the uploader's page.
 * Both handlers record an analytics event.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.PlayStoreOpener;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.ViewLifecycleAdapter;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeaderOverlay extends ViewLifecycleAdapter implements VideoChangeListener {

    private View view;

    private GalveraImageButton avatarButton;
    private TextView descriptionText;
    private TextView uploaderName;
    private Button installButton;
    /**
     * Null until the first onVideoChanged; both click handlers do nothing before then.
     */
    private Video clip;

    public HeaderOverlay(Context context) {
        super(context);

        removeVisibleState(PlayerState.ERROR);
        removeVisibleState(PlayerState.IDLE);
        removeVisibleState(PlayerState.COMPLETED);
        // The layout is inflated once; every child lookup below and getView use this same view.
        view = inflate(R.layout.galvera_video_header);

        avatarButton = (GalveraImageButton) view.findViewById(R.id.userAvatarButton);
        descriptionText = (TextView) view.findViewById(R.id.videoDescription);
        uploaderName = (TextView) view.findViewById(R.id.videoUploaderUsername);
        installButton = (Button) view.findViewById(R.id.installButton);

        // Callbacks
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clip != null) {
                    GameData game = clip.game;
                    // Installation is checked again at click time, so the action follows the
                    // current state even if the label set in onVideoChanged has gone out of date.
                    if (!GalveraDevice.isPackageInstalled(game.playId)) {
                        playerView.pausePlayback();
                        PlayStoreOpener runnable = new PlayStoreOpener(game);
                        // Posted to the view's message queue, so the store opens after this click
                        // handler has returned.
                        view.post(runnable);
                        EventAnalytics.trackPlayerEvent(((VideoPlayerView) playerView), "appstoreButton", null,"event/click");
                    } else {
                        ActivityHelper.launchApp(game.playId);
                        EventAnalytics.trackPlayerEvent(((VideoPlayerView) playerView), "playgameButton", null,"event/click");
                    }

                }
            }
        });

        avatarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clip != null) {
                    // The analytics event is sent only for a VideoPlayerView; the profile page
                    // opens either way.
                    if (playerView instanceof VideoPlayerView) {
                        JSONObject data = new JSONObject();
                        try {    data.put("user_id", clip.userId); } catch (JSONException e) {}
                        EventAnalytics.trackPlayerEvent(((VideoPlayerView) playerView), "playerUserProfile", data,"event/player");
                    }
                    // Opens the path /users/ followed by the uploader's id; the result listener is
                    // empty, so whatever result comes back is ignored.
                    ViewLauncher.openSocial("/users/" + clip.userId, OpenType.OLD_OR_NEW_ACTIVITY, new ActivityResultListener () {
                        @Override
                        public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        // Looked up by its component tag; without a bottombar component or its view, no BELOW rule
        // is added and the header keeps RelativeLayout's default top position.
        PlayerComponent bottombar = player.getComponent("bottombar");
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
                );

        if (bottombar != null && bottombar.getView() != null) {
            params.addRule(RelativeLayout.BELOW, bottombar.getView().getId());
        }

        view.setLayoutParams(params);
    }

    @Override
    public String getComponentTag() {
        return "header";
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onVideoChanged(Video clip) {
        this.clip = clip;
        avatarButton.setNormalStateUrl(this.clip.user.avatarUrl);
        descriptionText.setText(this.clip.title);
        // The label is the localized by text, a space, then the uploader's username.
        uploaderName.setText(getString(R.string.galvera_by_text) + " " + this.clip.user.username);

        // The button is shown only for a game with a non-empty play id that does not contain this
        // app's own package name; e.g. with package a.b and play id a.b the button is hidden.
        if (installButton != null && this.clip.game != null && this.clip.game.playId != null
                && this.clip.game.playId.length() > 0 && context != null && !this.clip.game.playId.contains(context.getPackageName())) {
            installButton.setVisibility(View.VISIBLE);

            // The label reflects installation at bind time; the click handler checks again when
            // pressed.
            if (GalveraDevice.isPackageInstalled(this.clip.game.playId)) {
                installButton.setText(R.string.galvera_launch_game_text);
            } else {
                installButton.setText(R.string.galvera_install_game_text);
            }
        } else if (installButton != null) {
            installButton.setVisibility(View.GONE);
        }
    }
}
