/*
 * Copies a downloaded stream into its entry's file on an AsyncTask worker thread, then clears
 * pending and notifies the entry's listeners from that same thread; a read or write IOException
 * goes to the entry's error path instead.
 */
package com.galvera.Galvera.communication.prefetch;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class FileWriteTask extends AsyncTask<Void, Void, Void> {
	private InputStream input;
	final PrefetchEntry entry;

	public FileWriteTask(PrefetchEntry entry, InputStream stream) {
		this.entry = entry;

		input = stream;
	}

	private Void saveToFile() {
		OutputStream output = null;
		try {
			output = new FileOutputStream(entry.getFile());
			final byte[] buffer = new byte[1024];
			int read = 0;

			// Copies in 1024-byte chunks; read returns -1 once the stream is exhausted.
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}

			// Reached only after the whole stream is copied; an IOException leaves the entry
			// pending and reports the error to its listeners.
			entry.pending = false;
			entry.notifyReady();
		} catch (IOException e) {
			entry.onFailure(e);
		} finally {
			// Both streams are closed whether the copy succeeded or failed, and errors from close
			// are ignored.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {}
			}
		}
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return saveToFile();
	}
}
