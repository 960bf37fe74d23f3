/*
 * Listener that ignores every result. GalveraWebViewClient passes it when opening a link to
 * another host, where no answer is needed. It holds the client that created it.
 */
package com.galvera.Galvera.view;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class EmptyResultCallback
    implements ActivityResultListener
{
    final GalveraWebViewClient webViewClient;

    EmptyResultCallback(GalveraWebViewClient webViewClient)
    {
        this.webViewClient = webViewClient;
    }

    public final void onActivityResult(int resultCode, Intent data, Bundle extras)
    {
    }
}
