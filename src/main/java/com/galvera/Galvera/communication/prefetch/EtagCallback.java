/*
 * Wraps a StringCallback so the etag reported for an entry's file is stored on that entry before
 * the wrapped callback receives the same path and etag.
 */
package com.galvera.Galvera.communication.prefetch;

import com.galvera.Galvera.data.StringCallback;

final class EtagCallback implements StringCallback {
	final StringCallback delegate;
	final PrefetchEntry entry;

	EtagCallback(PrefetchEntry entry, StringCallback delegate) {
		this.entry = entry;
		this.delegate = delegate;
	}

	public void onResult(String path, String etag) {
		this.entry.etag = etag;
		this.delegate.onResult(path, etag);
	}
}
