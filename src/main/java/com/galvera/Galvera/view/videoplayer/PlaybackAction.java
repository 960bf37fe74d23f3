package com.galvera.Galvera.view.videoplayer;

/**
 * An action of the session player with a single execute hook.
 */
interface PlaybackAction {
    void execute();
}
