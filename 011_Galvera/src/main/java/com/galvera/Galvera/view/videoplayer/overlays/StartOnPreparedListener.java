package com.galvera.Galvera.view.videoplayer.overlays;

import android.media.MediaPlayer;

/**
 * Starts the avatar overlay's commentary as soon as asynchronous preparation completes.
 */
final class StartOnPreparedListener
        implements MediaPlayer.OnPreparedListener
{
    final AvatarMicrophoneOverlay overlay;

    StartOnPreparedListener(AvatarMicrophoneOverlay paramAvatarMicrophoneOverlay)
    {
        overlay = paramAvatarMicrophoneOverlay;
    }

    public final void onPrepared(MediaPlayer paramMediaPlayer)
    {
        // The player is read from the overlay field rather than from the callback argument.
        overlay.mediaPlayer.start();
    }
}
