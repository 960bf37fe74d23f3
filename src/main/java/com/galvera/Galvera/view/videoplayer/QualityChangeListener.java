/*
 * Called by VideoPlayerView.setQuality with the accepted quality, before the video reloads.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.data.VideoQuality;

public interface QualityChangeListener {

  public void onQualityChanged(VideoQuality quality);
}
