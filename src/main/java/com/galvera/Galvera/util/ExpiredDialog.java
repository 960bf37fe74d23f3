package com.galvera.Galvera.util;

import android.app.AlertDialog;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;

/**
 * Shows a modal notice on the activity from GalveraActivityCallbacks; it must run on the main thread.
 */
public final class ExpiredDialog implements Runnable
{
	public final void run() 
	{
		AlertDialog alertDialog = new AlertDialog.Builder(GalveraActivityCallbacks.getCurrentActivity()).create();
		alertDialog.setTitle("Galvera SDK");
		alertDialog.setMessage("This build has expired, please upgrade");
		// -1 is the value of DialogInterface.BUTTON_POSITIVE.
		alertDialog.setButton(-1, "OK", new ExpiredDialogListener(this));
		alertDialog.show();
	}
}
