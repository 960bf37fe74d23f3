/*
 * Shows SystemInfo.activeDialog; it is posted to the UI thread right after the dialog is built.
 */
package com.galvera.Galvera.device;

final class DialogShower implements Runnable {
	@Override
	public final void run() {
		SystemInfo.activeDialog.show();
	}
}
