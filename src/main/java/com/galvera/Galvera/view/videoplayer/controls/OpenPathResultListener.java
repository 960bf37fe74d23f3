/*
 * Handles activity results for a TopBarLayer. Result code 50001 opens the social view at the path
 * taken from the result extras, and any other code is ignored.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

final class OpenPathResultListener implements ActivityResultListener
{
    final TopBarLayer owner;

    OpenPathResultListener(TopBarLayer editorButtonsOverlay)
    {
        owner = editorButtonsOverlay;
    }

    @Override
    public void onActivityResult(int resultCode, Intent data, Bundle extras)
    {
        switch (resultCode)
        {
            case 50001:
                // A missing "path" extra falls back to the configured default path. The listener
                // passes itself on, so a later 50001 result from that view is handled the same
                // way.
                String openPath = extras.getString("path", Config.getConfigValue("kGalveraDefaultPathKey"));
                ViewLauncher.openSocial(openPath, OpenType.OLD_OR_NEW_ACTIVITY, this);
                break;
        }
    }
}
