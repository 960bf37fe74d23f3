/*
 * Confirms removal of the camera track: on click it clears the camera items from the host
 * FacecamLayer's playback model, then resets the facecam.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.DialogInterface;

import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

final class ConfirmCameraDialogListener implements DialogInterface.OnClickListener
{
	final FacecamLayer host;
	
	ConfirmCameraDialogListener(FacecamLayer host)
	{
		this.host = host;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		// The host's player must be a SessionPlayerView, or this cast throws ClassCastException.
		if (((SessionPlayerView) this.host.playerView).isScreenTrimmed())
		{
			this.host.playbackModel.clearItems(TrackType.CAMERA_TRIMMED);
		}
		else
		{
			this.host.playbackModel.clearItems(TrackType.CAMERA);
		}
		this.host.resetFacecam();
	}
}
