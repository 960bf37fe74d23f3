/*
 * Fired after UploadItem's back-off delay; calls sendChunk on the item to retry.
 */
package com.galvera.Galvera.communication.upload;

import java.util.TimerTask;

final class RetryTask extends TimerTask {
	final UploadItem item;

	RetryTask(UploadItem item) {
		this.item = item;
	}

	public final void run() {
		item.sendChunk();
	}
}
