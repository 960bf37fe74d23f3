/*
 * Clears SystemInfo.activeDialog on dismissal, so checkDoNotKeepActivities may build and show a
 * fresh warning dialog later.
 */
package com.galvera.Galvera.device;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;

final class DialogDismissListener implements OnDismissListener {
	@Override
	public final void onDismiss(DialogInterface dialog) {
		SystemInfo.activeDialog = null;
	}
}
