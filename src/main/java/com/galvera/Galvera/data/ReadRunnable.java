package com.galvera.Galvera.data;

/**
 * Starts the MD5 task for a file from the handler's thread (see FileStorage.computeMd5).
 */
final class ReadRunnable implements Runnable {
	private final String path;
	private final StringCallback caller;

	ReadRunnable(String path, StringCallback caller) {
		this.path = path;
		this.caller = caller;
	}

	public final void run() {
		new Md5Task(this.path, this.caller).execute();
	}
}
