/*
 * Callback for fire-and-forget HTTP requests: a failure is logged with its message and stack
 * trace, while success and progress are ignored and owner is only stored.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.device.GalveraLog;

final class ApiCallback implements com.galvera.Galvera.communication.http.ApiCallback {
  
  final Object owner;
  
  ApiCallback(Object owner) {
    this.owner = owner;
  }

  @Override
  public void onFailure(Exception e) {
    GalveraLog.error("APIrequest failed: " + e.getMessage());
    e.printStackTrace();
  }

  @Override
  public void onSuccess(Object o) {
  }

  @Override
  public void onProgress(long position) {
    
  }
}
