package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.DialogInterface;

import com.galvera.Galvera.media.edit.ClipSource;
import com.galvera.Galvera.view.videoplayer.SessionVideoPlayerView;

/**
 * Dialog "Yes" handler. It removes the same clip source that onAttach chose for playback and then
 * tears down the overlay.
 */
final class ConfirmRemoveListener
        implements DialogInterface.OnClickListener
{
    final MicrophoneOverlay overlay;

    ConfirmRemoveListener(MicrophoneOverlay paramMicrophoneOverlay)
    {
        overlay = paramMicrophoneOverlay;
    }

    public final void onClick(DialogInterface paramDialogInterface, int paramInt)
    {
        if (((SessionVideoPlayerView)overlay.playerView).isFacecamSelected())
            overlay.trackManager.removeClips(ClipSource.MICROPHONE_TRIMMED);
        else
            overlay.trackManager.removeClips(ClipSource.MICROPHONE);
        // This restores the video volume and drops the commentary player and the overlay views.
        overlay.release();
    }
}
