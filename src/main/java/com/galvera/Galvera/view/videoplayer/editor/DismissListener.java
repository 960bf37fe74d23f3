/*
 * No-button handler for the facecam removal dialog; it does nothing, so the track stays and the
 * dialog just closes.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
    /**
     * faceCam
     */
    final FaceCamView faceCam;

    DismissListener(FaceCamView faceCam) {
        this.faceCam = faceCam;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

    }
}
