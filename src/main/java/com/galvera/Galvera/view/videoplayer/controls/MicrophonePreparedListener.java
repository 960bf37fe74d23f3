package com.galvera.Galvera.view.videoplayer.controls;

import android.media.MediaPlayer;

/**
 * Starts the commentary of a MicrophoneView once its stream is prepared, as AvatarPreparedListener
 * does for VolumeLayer.
 */
final class MicrophonePreparedListener implements MediaPlayer.OnPreparedListener {
    final MicrophoneView view;

    MicrophonePreparedListener(MicrophoneView view) {
        this.view = view;
    }

    @Override
    public final void onPrepared(MediaPlayer player) {
        this.view.mediaPlayer.start();
    }
}
