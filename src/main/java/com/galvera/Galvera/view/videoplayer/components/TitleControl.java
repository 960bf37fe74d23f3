/*
 * A fading bar over the player with a browse button and a share button, hidden in the ERROR and
 * IDLE states. Its container gets a generated view id, and the buttons are inflated into it.
 * Browse logs an event and opens the social view at the path configured under
 * kGalveraDefaultPathKey. Share logs an event and opens the sharing modal, but only when sharing
 * is allowed. refresh re-inflates the buttons and rewires their listeners.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewUtils;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.FadeOverlay;
import com.galvera.Galvera.view.videoplayer.PlayerState;

public final class TitleControl extends FadeOverlay implements OnClickListener {
   private View browseButton;
   private View shareButton;
   private RelativeLayout container;

   public TitleControl(Context context) {
      super(context);
      this.removeSupportedState(PlayerState.ERROR);
      this.removeSupportedState(PlayerState.IDLE);
      this.container = new RelativeLayout(context);
      this.container.setId(ViewUtils.nextViewId());
      this.buildButtons();
   }

   /**
    * Clears the previous layout before inflating, so repeated calls leave exactly one button set.
    * The button fields then point at the new views, and onClick matches only those.
    */
   private void buildButtons() {
      this.container.removeAllViews();
      this.container.addView(this.inflate(R.layout.galvera_editor_buttons));
      this.browseButton = this.container.findViewById(R.id.editorBrowseButton);
      this.shareButton = this.container.findViewById(R.id.editorShareButton);
      this.browseButton.setOnClickListener(this);
      this.shareButton.setOnClickListener(this);
   }

   @Override
   public final String getChannelName() {
      return "editorbuttons";
   }

   @Override
   public final View getContentView() {
      return this.container;
   }

   /**
    * Dispatches by identity against the current button fields.
    */
   public final void onClick(View view) {
      if(view == this.browseButton) {
         EventAnalytics.trackEvent(this.playerView, "galveraButtonPressed");
         // The default path is read from config on each click.
         ViewLauncher.openSocial(Config.getConfigValue("kGalveraDefaultPathKey"), OpenType.OLD_OR_NEW_ACTIVITY, new SocialResultListener(this));
      } else if(view == this.shareButton && Galvera.canShowSharing()) {
         // Reached only when Galvera.canShowSharing() allows it; otherwise a share click is
         // ignored.
         EventAnalytics.trackEvent(this.playerView, "shareReplayButtonPressed");
         ViewLauncher.openSharingModal(OpenType.NEW_ACTIVITY, new SharingModalResultListener(this), 17);
      }

   }

   /**
    * Rebuilds only the buttons; the container and its id stay the same.
    */
   public final void refresh() {
      this.buildButtons();
   }

   @Override
   public final void onAttached(GalveraGenericVideoPlayerView playerView) {
      // Full width and button height. The params are set before the base class gets the player.
      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      this.container.setLayoutParams(params);
      super.onAttached(playerView);
   }
}
