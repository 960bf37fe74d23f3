/*
 * Implemented by player layers that are notified when a new track is set.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.media.AudioTrack;

public interface VideoChangeListener {
  
  public void onVideoChanged(AudioTrack video);

}
