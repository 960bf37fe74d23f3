/*
 * Starts the avatar overlay's commentary audio as soon as its asynchronous preparation completes.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.media.MediaPlayer;

final class StartOnPreparedListener
        implements MediaPlayer.OnPreparedListener
{
    final AvatarMicrophoneOverlay overlay;

    StartOnPreparedListener(AvatarMicrophoneOverlay overlay)
    {
        this.overlay = overlay;
    }

    public final void onPrepared(MediaPlayer player)
    {
        // Reads the overlay's field, not the callback argument, so it starts whichever player the
        // overlay holds at that moment.
        overlay.mediaPlayer.start();
    }
}
