package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.session.MergeCallback;
import com.galvera.Galvera.session.TrackType;

import java.util.ArrayList;

/**
 * Chains source requests, playing once the list is exhausted.
 */
final class SourceRequestCallback implements MergeCallback {
  
  final ArrayList<TrackType> sources;
  final SessionPlayerView owner;
  
  SourceRequestCallback(SessionPlayerView owner, ArrayList<TrackType> toAdd) {
    this.owner = owner;
    this.sources = toAdd;
  }
  
  @Override
  public void onError(TrackType source, Exception e) {
    // Only a screen failure stops playback; a failed camera or microphone source is skipped and
    // the chain continues.
    if (source == TrackType.SCREEN || source == TrackType.SCREEN_TRIMMED) {
      // Cannot operate this play-back.
      owner.setState(PlayerState.ERROR);
    } else {
      onSuccess(source, null);
    }
  }

  @Override
  public void onSuccess(TrackType source, String url) {
    // Play once every requested source is available
    if(sources.size() <= 0) {
      owner.playSelectedSource();
    } else {
      owner.requestNextSource(sources);
    }
  }
}
