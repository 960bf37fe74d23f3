/*
 * Activity result listener that discards every result, for links opened in a new activity that
 * need no reply; the client reference is only stored.
 */
package com.galvera.Galvera.view;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class EmptyActivityResultListener implements ActivityResultListener
{
    final GalveraWebViewClient webViewClient;

    EmptyActivityResultListener(GalveraWebViewClient webViewClient)
    {
        this.webViewClient = webViewClient;
    }

    public final void onActivityResult(int resultCode, Intent resultIntent, Bundle resultData)
    {
    }
}
