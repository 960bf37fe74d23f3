/*
 * Hides a component once its view's queue reaches this runnable, which
 * PlayerComponent.onStateChanged posts for a state outside the component's visible states; it acts
 * only if the player still holds that state.
 */
package com.galvera.Galvera.view.videoplayer;

final class HideOnStateRunnable implements Runnable {
    final PlayerState expectedState;
    final GalveraGenericVideoPlayerView playerView;
    final PlayerComponent component;

    HideOnStateRunnable(PlayerComponent playerComponent, GalveraGenericVideoPlayerView galveraGenericVideoPlayerView, PlayerState playerState) {
        this.component = playerComponent;
        this.playerView = galveraGenericVideoPlayerView;
        this.expectedState = playerState;
    }

    public final void run() {
        // The state may have changed again before this ran
        if (this.playerView.getState() != this.expectedState) {
            return;
        }
        this.component.hide();
    }
}
