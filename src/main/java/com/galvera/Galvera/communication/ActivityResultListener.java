package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

/**
 * Listener interface for receiving forwarded onActivityResult events
 *
 */
public interface ActivityResultListener {
   /**
    * Called with the result code, the result intent and its extras.
    */
   void onActivityResult(int resultCode, Intent data, Bundle extras);
}
