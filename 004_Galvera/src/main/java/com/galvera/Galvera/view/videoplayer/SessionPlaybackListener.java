/*
 * SessionPlayerView registers this for merges of its session's screen recordings. A successful
 * merge plays the resulting file with autoplay from the start, and merge errors are ignored.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.core.recording.EncoderOptions;
import com.galvera.Galvera.core.recording.MergeCallback;

final class SessionPlaybackListener implements MergeCallback {
  final SessionPlayerView owner;

  SessionPlaybackListener(SessionPlayerView owner) {
    this.owner = owner;
  }

  @Override
  public final void onSuccess(EncoderOptions options, String fileName) {
    owner.playVideo(fileName);
  }

  @Override
  public final void onError(EncoderOptions options, Exception e) {}
}
