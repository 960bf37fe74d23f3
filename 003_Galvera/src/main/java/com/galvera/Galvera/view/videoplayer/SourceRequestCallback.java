package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.model.session.MediaSource;

import java.util.ArrayList;

/**
 * Chains source requests, playing once the list is exhausted.
 */
final class SourceRequestCallback implements com.galvera.Galvera.model.session.SourceRequestListener {
  
  final ArrayList<MediaSource> sources;
  final SessionPlayerView owner;
  
  SourceRequestCallback(SessionPlayerView owner, ArrayList<MediaSource> toAdd) {
    this.owner = owner;
    this.sources = toAdd;
  }
  
  @Override
  public void onSourceFailed(MediaSource source, Exception e) {
    // Only a screen failure stops playback; a failed camera or microphone source also stops the
    // chain.
    if (source == MediaSource.SCREEN || source == MediaSource.SCREEN_TRIMMED) {
      // Cannot operate this play-back.
      owner.setState(PlayerState.ERROR);
    }
  }

  @Override
  public void onSourceReady(MediaSource source, String url) {
    // Play once every requested source is available
    if(sources.size() <= 0) {
      owner.playSelectedSource();
    } else {
      owner.requestNextSource(sources);
    }
  }
}
