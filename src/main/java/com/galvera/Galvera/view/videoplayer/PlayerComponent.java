/*
 * Base for overlays that sit on a GalveraGenericVideoPlayerView: in addComponent the player
 * becomes host and player view, then forwards state and playback events. Each state change is
 * checked against visibleStates and a show or hide is posted to the component's view, rechecked
 * when it runs. fadeIn and fadeOut animate the view's alpha over 200 ms.
 */
package com.galvera.Galvera.view.videoplayer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;

import com.galvera.Galvera.view.BaseOverlay;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class PlayerComponent extends BaseOverlay implements VideoPlayerListener {
    protected ValueAnimator fadeAnimator;
    /**
     * SessionMarkers this component is attached to; duplicates are kept and removeHost drops one
     * occurrence.
     */
    protected ArrayList hosts = new ArrayList();
    public GalveraGenericVideoPlayerView playerView;
    /**
     * Starts with every PlayerState, so a component shows in all states until removeVisibleState
     * narrows the list.
     */
    protected ArrayList visibleStates = new ArrayList(Arrays.asList(PlayerState.values()));

    public abstract String getComponentTag();

    @Override
    public abstract View getView();

    public PlayerComponent(Context context) {
        super(context);
    }

    public GalveraGenericVideoPlayerView getPlayerView() {
        return this.playerView;
    }

    public void setPlayerView(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView) {
        this.playerView = galveraGenericVideoPlayerView;
    }

    public void addHost(SessionMarker sessionMarker) {
        this.hosts.add(sessionMarker);
    }

    public void removeHost(SessionMarker sessionMarker) {
        this.hosts.remove(sessionMarker);
    }

    public void onAttached(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView) {
    }

    public void onDetached(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView) {
    }

    public void onControlsShown(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView) {
    }

    public void onControlsHidden(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView) {
    }

    /**
     * The player calls onSizeChanged with position and duration, onPositionChanged with buffer
     * percent, onVolumeChanged with a seek target and onRendered after a seek completes; these
     * defaults ignore them.
     */
    public void onSizeChanged(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView, int position, int duration) {
    }

    public void onPositionChanged(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView, int percent) {
    }

    public void onVolumeChanged(int position) {
    }

    public void onRendered(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView) {
    }

    public void onConfigurationChanged(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView, Configuration configuration) {
    }

    public ValueAnimator fadeIn() {
        View view = getView();
        if (view == null) {
            return null;
        }
        // A running fade is cancelled so two fades never drive the alpha together; the new one
        // starts from the current alpha, so 0.4 rises to 1.0 over 200 ms.
        if (this.fadeAnimator != null && this.fadeAnimator.isRunning()) {
            this.fadeAnimator.cancel();
        }
        this.fadeAnimator = ValueAnimator.ofFloat(new float[]{view.getAlpha(), 1.0f});
        this.fadeAnimator.setDuration(200);
        this.fadeAnimator.addUpdateListener(new FadeInUpdateListener(this, view));
        this.fadeAnimator.addListener(new FadeInAnimatorListener(this));
        this.fadeAnimator.start();
        return this.fadeAnimator;
    }

    public ValueAnimator fadeOut() {
        View view = getView();
        if (view == null) {
            return null;
        }
        if (this.fadeAnimator != null && this.fadeAnimator.isRunning()) {
            this.fadeAnimator.cancel();
        }
        this.fadeAnimator = ValueAnimator.ofFloat(new float[]{view.getAlpha(), 0.0f});
        this.fadeAnimator.setDuration(200);
        this.fadeAnimator.addUpdateListener(new FadeOutUpdateListener(this, view));
        this.fadeAnimator.addListener(new FadeOutAnimatorListener(this));
        this.fadeAnimator.start();
        return this.fadeAnimator;
    }

    public final void addVisibleState(PlayerState playerState) {
        // Adding skips states already present, so one removeVisibleState call takes a state fully
        // out.
        if (this.visibleStates.indexOf(playerState) == -1) {
            this.visibleStates.add(playerState);
        }
    }

    public final void removeVisibleState(PlayerState playerState) {
        this.visibleStates.remove(playerState);
    }

    public void onStateChanged(GalveraGenericVideoPlayerView galveraGenericVideoPlayerView, PlayerState playerState) {
        // getView() is used unchecked here, so a component must have a view before any state
        // change arrives, including the one addComponent sends.
        if (this.visibleStates.indexOf(playerState) == -1) {
            getView().post(new HideOnStateRunnable(this, galveraGenericVideoPlayerView, playerState));
        } else {
            getView().post(new ShowOnStateRunnable(this, galveraGenericVideoPlayerView, playerState));
        }
    }
}
