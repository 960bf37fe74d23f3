/*
 * Click handler that toggles a generic video player between play and pause, going by its playing
 * flag.
 */
package com.galvera.Galvera.view.videoplayer;

import android.view.View;
import android.view.View.OnClickListener;

final class PlayPauseClickListener implements OnClickListener {  
  
  final GalveraGenericVideoPlayerView view;
  
  PlayPauseClickListener(GalveraGenericVideoPlayerView player) {
    this.view = player;
  }
  
  @Override
  public void onClick(View source) {    
    if (!view.playing) view.play();
    else if (view.playing) view.pause();
  }
}
