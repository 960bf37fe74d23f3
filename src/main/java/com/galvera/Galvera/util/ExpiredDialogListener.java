package com.galvera.Galvera.util;

import android.content.DialogInterface;

/**
 * The OK button of the expired-build notice: closes the notice.
 */
final class ExpiredDialogListener implements DialogInterface.OnClickListener
{
	final ExpiredDialog dialog;

	ExpiredDialogListener(ExpiredDialog dialog)
	{
		this.dialog = dialog;
	}

	public final void onClick(DialogInterface dialogInterface, int which)
	{
		dialogInterface.dismiss();
	}
}
