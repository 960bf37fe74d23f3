/*
 * Callback for the view request sent by PlaybackEventsHandler. Success and progress are ignored,
 * and a failure is only logged with its message and stack trace.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.device.GalveraLog;
final class ApiRequestCallback implements ApiCallback {
  
  final PlaybackEventsHandler handler;
  
  ApiRequestCallback(PlaybackEventsHandler eventsHandler) {
    handler = eventsHandler;
  }

  public final void onSuccess(Object response) {
  }

  public final void onFailure(Exception ex) {
    GalveraLog.error("APIrequest failed: " + ex.getMessage());
    ex.printStackTrace();
  }

  public final void onProgress(long progress) {
  }

}
