/*
 * Shows a centred default ProgressBar spinner while the player is in the INIT, PREPARED or
 * BUFFERING state. The constructor clears the inherited supported states first, so only these
 * three show it. The spinner is built in code rather than inflated and is itself the content view,
 * under the channel name "loadingspinner".
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.PlayerState;

public final class IdleStateOverlay extends PlayerOverlay {
   private ProgressBar spinner;

   public IdleStateOverlay(Context context) {
      super(context);
      this.supportedStates.clear();
      this.addSupportedState(PlayerState.INIT);
      this.addSupportedState(PlayerState.PREPARED);
      this.addSupportedState(PlayerState.BUFFERING);
      this.spinner = new ProgressBar(context);
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      params.addRule(RelativeLayout.CENTER_IN_PARENT);
      this.spinner.setLayoutParams(params);
   }

   @Override
   public final String getChannelName() {
      return "loadingspinner";
   }

   @Override
   public final View getContentView() {
      return this.spinner;
   }
}
