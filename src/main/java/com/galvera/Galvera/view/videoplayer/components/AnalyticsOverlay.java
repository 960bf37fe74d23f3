/*
 * Shows an inflated error layout, centred over the player, only while the player is in the ERROR
 * state. The constructor clears the inherited supported states before adding ERROR, so no other
 * state brings it up. Its channel name is "errorindicator", and getContentView returns the
 * inflated view.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.PlayerState;

public final class AnalyticsOverlay extends PlayerOverlay {
   private View errorView;

   public AnalyticsOverlay(Context context) {
      super(context);
      this.supportedStates.clear();
      this.addSupportedState(PlayerState.ERROR);
      this.errorView = this.inflate(R.layout.galvera_video_error);
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      // With WRAP_CONTENT size, the error view sits centred over the player.
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.errorView.setLayoutParams(params);
   }

   @Override
   public final String getChannelName() {
      return "errorindicator";
   }

   @Override
   public final View getContentView() {
      return this.errorView;
   }
}
