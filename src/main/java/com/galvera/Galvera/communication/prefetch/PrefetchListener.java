/*
 * Told when a PrefetchEntry's file becomes ready or its download fails.
 */
package com.galvera.Galvera.communication.prefetch;

public interface PrefetchListener {
	public void onEntryReady(PrefetchEntry entry);
	public void onEntryError(PrefetchEntry entry, Exception exception);
}
