/*
 * A fading header over the player that shows the video title, the uploader name after a localized
 * "by" prefix, the uploader avatar, and a button to install or launch the video's game. The
 * constructor inflates the header and wires InstallClickListener and AvatarClickListener. Both
 * listeners read the package-private video and headerLayout fields, so those fields are shared
 * state. onAttached sizes the header, and onVideoDataReady fills it in; the listeners do nothing
 * until that has set video. The header is not shown in the ERROR, IDLE or COMPLETED states.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.FadeOverlay;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoDataCallback;

public final class QualityControl extends FadeOverlay implements VideoDataCallback {
   /**
    * Package-private so InstallClickListener can post its store opener on this view.
    */
   View headerLayout;
   private TextView descriptionText;
   private GalveraImageButton avatarButton;
   /**
    * Null until onVideoDataReady runs; both click listeners check it first.
    */
   Video video;
   private TextView uploaderText;
   private Button installButton;

   public QualityControl(Context context) {
      super(context);
      this.removeSupportedState(PlayerState.ERROR);
      this.removeSupportedState(PlayerState.IDLE);
      this.removeSupportedState(PlayerState.COMPLETED);
      this.headerLayout = this.inflate(R.layout.galvera_video_header);
      this.avatarButton = (GalveraImageButton)this.headerLayout.findViewById(R.id.userAvatarButton);
      this.descriptionText = (TextView)this.headerLayout.findViewById(R.id.videoDescription);
      this.uploaderText = (TextView)this.headerLayout.findViewById(R.id.videoUploaderUsername);
      this.installButton = (Button)this.headerLayout.findViewById(R.id.installButton);
      this.installButton.setOnClickListener(new InstallClickListener(this));
      this.avatarButton.setOnClickListener(new AvatarClickListener(this));
   }

   @Override
   public final String getChannelName() {
      return "header";
   }

   @Override
   public final View getContentView() {
      return this.headerLayout;
   }

   @Override
   public final void onAttached(GalveraGenericVideoPlayerView playerView) {
      PlayerComponent bottomBar = playerView.getComponent("bottombar");
      // The header spans the player's width and is as tall as its content.
      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      // place the header below the bottom bar when there is one
      if(bottomBar != null && bottomBar.getView() != null) {
         int bottomBarId = bottomBar.getView().getId();
         params.addRule(RelativeLayout.BELOW, bottomBarId);
      }

      this.headerLayout.setLayoutParams(params);
   }

   /**
    * The button text reflects install state at the moment data arrives. For example, an installed
    * playId shows the launch text, a missing package shows the install text, and a null game or a
    * null or empty playId hides the button with GONE. Avatar and uploader name require video.user
    * to be set.
    */
   public final void onVideoDataReady(Video video) {
      this.video = video;
      this.avatarButton.setNormalStateUrl(this.video.user.avatarUrl);
      this.descriptionText.setText(this.video.title);
      TextView uploader = this.uploaderText;
      String byText = this.getString(R.string.galvera_by_text);
      String uploaderLabel = byText + " " + this.video.user.username;
      uploader.setText(uploaderLabel);
      boolean hasButton = this.installButton != null;
      // When the button exists and a game is present, the method returns right after setting the
      // text; the labelled break only skips the hiding step when there is no button.
      updateButton: {
         if(hasButton) {
            boolean hasGame;
            if(this.video.game != null && this.video.game.playId != null && this.video.game.playId.length() > 0) {
               hasGame = true;
            } else {
               hasGame = false;
            }

            if(hasGame) {
               this.installButton.setVisibility(View.VISIBLE);
               if(DeviceUtils.isPackageInstalled(this.video.game.playId)) {
                  this.installButton.setText(R.string.galvera_launch_game_text);
                  return;
               }

               this.installButton.setText(R.string.galvera_install_game_text);
               return;
            }
         }

         if(this.installButton == null) {
            break updateButton;
         }

         this.installButton.setVisibility(View.GONE);
      }

      return;
   }
}
