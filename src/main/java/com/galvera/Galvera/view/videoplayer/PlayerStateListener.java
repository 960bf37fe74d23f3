package com.galvera.Galvera.view.videoplayer;

/**
 * Player's status callback
 */
public interface PlayerStateListener {
  
  /**
   * Notify player that controls are visible
   */
  void onControlsShown();
  
  /**
   * Notify player that controls were hidden
   */
  void onControlsHidden();
  
  /**
   * Notify player about changed state
   * 
   * @param player
   * @param newState
   */
  void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState newState);
  
  /**
   * Notify player about change of position
   * 
   * @param player
   * @param position
   * @param duration
   */
  void onProgress(GalveraGenericVideoPlayerView player, int position, int duration);
  
  /**
   * Notify player about buffer change
   * 
   * @param player
   * @param buffer
   */
  void onBufferUpdate(GalveraGenericVideoPlayerView player, int buffer);
  
  /**
   * Notify player about seeking
   * 
   * @param newPosition
   */
  void onSeek(int newPosition);
  
  /**
   * Notify player about seek completing
   * 
   * @param player
   */
  void onSeekComplete(GalveraGenericVideoPlayerView player);
  
  /**
   * Notify about config changes
   */
  void onConfigurationChanged();
  
  /**
   * Notify about window size change
   */
  void onSizeChanged();
  
}
