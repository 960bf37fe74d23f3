/*
 * Forwards an outcome to a wrapped listener and then removes itself from the entry. As a result,
 * only the first ready or error notification after it was added reaches that listener.
 */
package com.galvera.Galvera.communication.prefetch;

final class SelfRemovingListener implements PrefetchListener {
	final PrefetchListener delegate;
	final PrefetchEntry entry;

	SelfRemovingListener(PrefetchEntry entry, PrefetchListener delegate) {
		this.entry = entry;
		this.delegate = delegate;
	}

	public void onEntryReady(PrefetchEntry entry) {
		this.delegate.onEntryReady(entry);
		this.entry.removeListener(this);
	}

	public void onEntryError(PrefetchEntry entry, Exception exception) {
		this.delegate.onEntryError(entry, exception);
		this.entry.removeListener(this);
	}
}
