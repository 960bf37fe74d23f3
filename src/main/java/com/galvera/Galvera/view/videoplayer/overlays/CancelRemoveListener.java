/*
 * Dialog handler for the "No" button of the remove-commentary prompt; clicking it leaves the track
 * and overlay unchanged.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.DialogInterface;

final class CancelRemoveListener
        implements DialogInterface.OnClickListener
{
    final MicrophoneOverlay overlay;

    CancelRemoveListener(MicrophoneOverlay overlay)
    {
        this.overlay = overlay;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
