package com.galvera.Galvera.view.videoplayer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

import com.galvera.Galvera.view.BaseOverlay;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Video player overlays and other components that are attached to each player
 */
public abstract class PlayerComponent extends BaseOverlay implements PlayerStateListener {
  public GalveraGenericVideoPlayerView player;
  protected ArrayList childComponents = new ArrayList();
  /**
   * Initially every state is listed.
   */
  protected ArrayList visibleStates = new ArrayList(Arrays.asList(PlayerState.values()));
  
  // Used for animation when hiding or showing components
  protected ValueAnimator animator;
  
  public PlayerComponent(Context context) {
    super(context);
  }
  
  /**
   * Override this to define the event tag for the component
   * 
   * @return Event tag for the component
   */
  public abstract String getTag();
  
  public final GalveraGenericVideoPlayerView getPlayer() {
    return player;
  }
  
  public final void setPlayer(GalveraGenericVideoPlayerView player) {
    this.player = player;
  }
  
  /**
   * Override this to define the component view
   * 
   * @return View of the component
   */
  @Override
  public abstract View getView();
  
  public final void addListener(PlayerListener l) {
    childComponents.add(l);
  }
  
  public final void removeListener(PlayerListener l) {
    childComponents.remove(l);
  }
  
  public final ValueAnimator animateIn() {
    final View v = getView();
    if (v == null) {
      return null;
    }
    if (animator != null && animator.isRunning()) {
      animator.cancel();
    }
    
    // The animation starts from the current alpha, so an interrupted fade continues without a
    // jump.
    animator = ValueAnimator.ofFloat(v.getAlpha(), 1.0f);
    animator.setDuration(200);
    animator.addUpdateListener(new FadeInUpdateListener(this, v));
    animator.addListener(new FadeInListener(this));
    animator.start();
    return animator;
  }
  
  public final ValueAnimator animateOut() {
    final View v = getView();
    if (v == null) {
      return null;
    }
    if (animator != null && animator.isRunning()) {
      animator.cancel();
    }
    
    animator = ValueAnimator.ofFloat(v.getAlpha(), 0.0f);
    animator.setDuration(200);
    animator.addUpdateListener(new FadeOutUpdateListener(this, v));
    animator.addListener(new FadeOutListener(this));
    animator.start();
    return animator;
  }
  
  // Adds state for which the component ends up in visible state
  public final void addVisibleState(PlayerState newState) {
    // Duplicates are not added.
    if (visibleStates.indexOf(newState) == -1) {
      visibleStates.add(newState);
    }
  }
  
  // Removes state for which the component ends up in visible state
  public final void removeVisibleState(PlayerState newState) {
    visibleStates.remove(newState);
  }
  
  // Override if the post attachment logic is needed
  public void onAttached(GalveraGenericVideoPlayerView player) {}
  
  @Override
  public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState) {
    // Work is posted to the view and checked again when it runs, so stale state changes have no
    // effect.
    if (visibleStates.indexOf(newState) == -1) {
      getView().post(new StateEnterRunnable(this, player, newState));
    } else {
      getView().post(new StateExitRunnable(this, player, newState));
    }
  }

  @Override
  public void onProgress(GalveraGenericVideoPlayerView player, int p, int d) {}
  @Override
  public void onBufferUpdate(GalveraGenericVideoPlayerView player, int percent) {}
  @Override
  public void onSeek(int newPosition) {}
  @Override
  public void onSeekComplete(GalveraGenericVideoPlayerView player) {}
  @Override
  public void onConfigurationChanged() {}
  @Override
  public void onSizeChanged() {}
  @Override
  public void onControlsHidden() {}
  @Override
  public void onControlsShown() {}
}
