/*
 * Runnable posted to the main thread that starts a FileWriteTask copying a downloaded stream into
 * its entry's file.
 */
package com.galvera.Galvera.communication.prefetch;

import java.io.InputStream;

final class PrefetchStarter implements Runnable {
	final PrefetchEntry entry;
	final InputStream stream;

	PrefetchStarter(PrefetchEntry entry, InputStream stream) {
		this.entry = entry;
		this.stream = stream;
	}

	public void run() {
		FileWriteTask task = new FileWriteTask(this.entry, this.stream);
		task.execute(new Void[0]);
	}
}
