/*
 * Viewless component tagged "events" for the session player. Each time the player enters INIT,
 * which every accepted playVideo causes, it records a "playVideo" analytics event. It replaces the
 * base state handling entirely, so no show or hide is ever posted to its missing view.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;

final class EventsComponent extends PlayerComponent {
  final SessionPlayerView sessionView;

  EventsComponent(SessionPlayerView sessionView, Context context) {
    super(context);
    this.sessionView = sessionView;
  }

  @Override
  public final String getComponentTag() {
    return "events";
  }

  @Override
  public final View getView() {
    return null;
  }

  @Override
  public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState) {
    if (newState == PlayerState.INIT) {
      EventAnalytics.trackEvent((SessionPlayerView) this.playerView, "playVideo");
    }
  }
}
