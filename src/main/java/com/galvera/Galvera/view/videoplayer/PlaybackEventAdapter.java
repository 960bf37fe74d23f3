/*
 * Turns PlayerComponent's attach and detach callbacks into no-argument onAttach and onDetach hooks
 * for subclasses; the final overrides keep those player-taking callbacks fixed.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;

public abstract class PlaybackEventAdapter extends PlayerComponent {
    public PlaybackEventAdapter(Context context) {
        super(context);
    }

    @Override
    public final void onAttached(GalveraGenericVideoPlayerView player) {
        onAttach();
    }

    @Override
    public final void onDetached(GalveraGenericVideoPlayerView player) {
        onDetach();
    }

    public void onAttach() {
    }

    public void onDetach() {
    }
}
