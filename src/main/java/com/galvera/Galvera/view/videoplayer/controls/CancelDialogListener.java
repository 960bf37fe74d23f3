/*
 * Dialog button listener tied to a FacecamLayer; its click handler leaves the layer, the dialog
 * and the playback model untouched.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener
{
	final FacecamLayer host;
	
	CancelDialogListener(FacecamLayer host)
	{
		this.host = host;
	}
	
	public final void onClick(DialogInterface dialog, int which)
	{
		
	}
}
