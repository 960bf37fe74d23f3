/*
 * Session-player component with no view that records a playVideo analytics event whenever it
 * receives INIT; it has no other behaviour.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

final class CameraEventsComponent extends PlayerComponent {

  final SessionPlayerView owner;
  
  CameraEventsComponent(SessionPlayerView player, Context context) {
    super(context);
    owner = player;
  }

  @Override
  public void onStateChanged(GalveraGenericVideoPlayerView v,
      PlayerState state) {
    
    // Every state other than INIT is ignored here.
    if (state == PlayerState.INIT) {
      com.galvera.Galvera.communication.EventAnalytics.trackEvent((SessionPlayerView) playerView, "playVideo");
    }
  }

  @Override
  public View getView() {
    return null;
  }

  @Override
  public String getComponentTag() {
    return "events";
  }

}
