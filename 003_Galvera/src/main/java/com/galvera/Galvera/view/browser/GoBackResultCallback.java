package com.galvera.Galvera.view.browser;

import com.galvera.Galvera.communication.JavascriptCallback;

/**
 * Receives the back-key script result and keeps the activity so it can act on it.
 */
final class GoBackResultCallback implements JavascriptCallback {
    final GalveraBrowserActivity activity;

    GoBackResultCallback(GalveraBrowserActivity galveraBrowserActivity) {
        this.activity = galveraBrowserActivity;
    }
}
