package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.data.Video;

/**
 * A component that implements this interface should be notified
 * when a new video is set to player
 *
 */
public interface VideoChangeListener {
  
  /**
   * Method that should be called after new video is set to player
   * component
   * 
   * @param video the new video
   */
  public void onVideoChanged(Video video);

}
