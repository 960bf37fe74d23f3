package com.galvera.Galvera.device;

/**
 * Shows the "Do not keep activities" dialog that DeviceInfo.isDoNotKeepActivitiesEnabled has built,
 * on the thread that runs it (the UI thread, through runOnUiThread).
 */
final class ShowDialogTask implements Runnable {
	@Override
	public final void run() {
		DeviceInfo.dialog.show();
	}
}
