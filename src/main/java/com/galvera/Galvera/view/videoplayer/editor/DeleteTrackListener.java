/*
 * Yes-button handler for the facecam removal dialog: it clears the camera track the player is
 * showing from the edit session, then calls release() on the facecam view.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.DialogInterface;

import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.CommentaryPlayerView;

final class DeleteTrackListener implements DialogInterface.OnClickListener {
    /**
     * faceCam
     */
    final FaceCamView faceCam;

    DeleteTrackListener(FaceCamView faceCam) {
        this.faceCam = faceCam;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Picks the same track type that FaceCamView.onPlayerAttached loaded from, so the cleared
        // track is the one on screen.
        if (((CommentaryPlayerView)faceCam.playerView).playingCommentary)
        {
            faceCam.trackSource.clearItems(TrackType.CAMERA_TRIMMED);
        }
        else
        {
            faceCam.trackSource.clearItems(TrackType.CAMERA);
        }
        faceCam.release();
    }
}
