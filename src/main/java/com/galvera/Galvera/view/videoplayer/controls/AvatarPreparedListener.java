/*
 * Runs once a VolumeLayer's commentary MediaPlayer finishes preparing: it reveals the layer's
 * avatar view, hidden until then, and starts audio playback.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.media.MediaPlayer;
import android.view.View;

final class AvatarPreparedListener
    implements MediaPlayer.OnPreparedListener
{
    final VolumeLayer layer;

    AvatarPreparedListener(VolumeLayer layer)
    {
        this.layer = layer;
    }

    public final void onPrepared(MediaPlayer player)
    {
        this.layer.avatarView.setVisibility(View.VISIBLE);
        this.layer.mediaPlayer.start();
    }
}
