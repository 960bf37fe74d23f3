/*
 * Dialog handler for the "Yes" button that removes the commentary track from the overlay's session
 * and then tears the overlay down.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.DialogInterface;

import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

final class ConfirmRemoveListener
        implements DialogInterface.OnClickListener
{
    final MicrophoneOverlay overlay;

    ConfirmRemoveListener(MicrophoneOverlay overlay)
    {
        this.overlay = overlay;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // Clears the trimmed track list when the player shows the trimmed screen, else the
        // untrimmed one, so only the list in use is emptied.
        if (((SessionPlayerView)overlay.playerView).isScreenTrimmed())
            overlay.trackManager.clearItems(TrackType.MICROPHONE_TRIMMED);
        else
            overlay.trackManager.clearItems(TrackType.MICROPHONE);
        overlay.release();
    }
}
