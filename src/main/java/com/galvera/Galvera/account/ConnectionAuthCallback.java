/*
 * Turns the result code from the add-connection screen into a ConnectionListener call: 0
 * (canceled) and 1 (failed) report an error with a fixed message, and 2 reports success.
 */
package com.galvera.Galvera.account;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class ConnectionAuthCallback implements ActivityResultListener {

  final ConnectionListener callback;
  final String service;

  ConnectionAuthCallback(ConnectionListener cb, String svc) {
    callback = cb;
    service = svc;
  }

  @Override
  public void onActivityResult(int resultCode, Intent data, Bundle resultData) {
    // Any other result code matches no case, so the listener is never called.
    switch (resultCode) {

      // canceled
      case 0: {
        callback.onError(new Exception("Auth canceled"));
        break;
      }
      // failed
      case 1: {
        callback.onError(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));
        break;
      }
      // succeeded
      case 2: {
        callback.onConnected();
        break;
      }
    }
  }
}
