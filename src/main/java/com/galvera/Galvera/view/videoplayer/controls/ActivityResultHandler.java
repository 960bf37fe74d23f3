/*
 * Handles an activity result: for request code 50001 it opens the social view at the "path"
 * carried in the result extras, and ignores every other code.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.OpenType;

final class ActivityResultHandler implements ActivityResultListener {
    final TopBarLayer handler;

    ActivityResultHandler(TopBarLayer handler) {
        this.handler = handler;
    }

    @Override
    public final void onActivityResult(int activityCode, Intent data, Bundle extras) {
        switch (activityCode) {
            case 50001:
                // The extras must be non-null here; when they lack "path", the configured default
                // path is opened instead.
                ViewLauncher.openSocial(extras.getString("path", Config.getConfigValue("kGalveraDefaultPathKey")), OpenType.OLD_OR_NEW_ACTIVITY, this);

            break;
        default:
            break;
        }
    }
}
