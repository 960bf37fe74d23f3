/*
 * Implemented by player layers that QualityVideoPlayerView notifies after a quality change.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.media.VideoQuality;

public interface QualityChangeListener {
  
  public void onQualityChanged(VideoQuality videoQuality);

}
