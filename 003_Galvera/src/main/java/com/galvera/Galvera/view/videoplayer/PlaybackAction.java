package com.galvera.Galvera.view.videoplayer;

/**
 * Callback with a single refresh hook.
 */
interface PlaybackAction {
    void execute();
}
