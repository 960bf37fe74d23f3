/*
 * Runnable that, when run, dispatches THUMBNAIL_READY_AT_FILE_PATH carrying the stored path
 * through GalveraActivityCallbacks.
 */
package com.galvera.Galvera.communication;

final class ThumbnailPathTask implements Runnable {
	final String filePath;
	
	ThumbnailPathTask(String path) {
		this.filePath = path;
	}
	
	public void run() {
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.THUMBNAIL_READY_AT_FILE_PATH, filePath);
	}
}
