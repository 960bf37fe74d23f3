/*
 * Activity result listener that keeps its EditorButtonsOverlay owner and ignores every result it
 * receives.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class NoOpResultListener implements ActivityResultListener
{
    final EditorButtonsOverlay owner;

    NoOpResultListener(EditorButtonsOverlay editorButtonsOverlay)
    {
        owner = editorButtonsOverlay;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data, Bundle extras)
    {
        // Ignore
    }
}
