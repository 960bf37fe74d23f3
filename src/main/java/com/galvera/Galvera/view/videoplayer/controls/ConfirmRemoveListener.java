/*
 * Positive button of the remove-commentary dialog: it clears the commentary track list the host is
 * currently using from the session, then has the host stop its audio, drop its views and restore
 * full video volume.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.DialogInterface;

import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

final class ConfirmRemoveListener
    implements DialogInterface.OnClickListener
{
    final MicrophoneOverlayLayer host;

    ConfirmRemoveListener(MicrophoneOverlayLayer host)
    {
        this.host = host;
    }

    public final void onClick(DialogInterface dialog, int which)
    {
        // The trimmed flag picks the list to clear, the same choice onPlayerAttached makes when it
        // reads the track path.
        if (((SessionPlayerView)this.host.playerView).isScreenTrimmed())
            this.host.trackStore.clearItems(TrackType.MICROPHONE_TRIMMED);
        else
            this.host.trackStore.clearItems(TrackType.MICROPHONE);
        this.host.releaseAudio();
    }
}
