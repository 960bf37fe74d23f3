/*
 * Adapts a QualityControl to ActivityResultListener, so it can be passed wherever an activity
 * result callback is expected; the handler changes no state.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class ProfileResultCallback implements ActivityResultListener {
   final QualityControl control;

   /**
    * Package-private, so only this package's classes can create one.
    */
   ProfileResultCallback(QualityControl control) {
      this.control = control;
   }

   /**
    * The profile activity's result is received and ignored.
    */
   public final void onActivityResult(int resultCode, Intent data, Bundle extras) {
   }
}
