/*
 * Receives a CachedResource's ready or failed notice for its file.
 */
package com.galvera.Galvera.communication.prefetch;

public abstract interface PrefetchListener {

	public abstract void onReady(CachedResource resource);

	public abstract void onFailed(CachedResource resource, Exception exception);

}
