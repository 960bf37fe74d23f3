/*
 * Negative button of the remove-commentary dialog: onClick does nothing, so the track stays and
 * the standard AlertDialog button simply dismisses the dialog.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.DialogInterface;

final class CancelRemoveListener
    implements DialogInterface.OnClickListener
{
    final MicrophoneOverlayLayer host;

    CancelRemoveListener(MicrophoneOverlayLayer host)
    {
        this.host = host;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
    }
}
