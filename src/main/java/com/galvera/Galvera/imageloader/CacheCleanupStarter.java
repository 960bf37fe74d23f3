/*
 * Runnable that starts a new CacheCleanupTask with one empty-string argument each time it runs.
 */
package com.galvera.Galvera.imageloader;

public final class CacheCleanupStarter implements Runnable
{
	@Override
	public final void run()
	{
		final CacheCleanupTask cacheCleanupTask = new CacheCleanupTask();
		cacheCleanupTask.execute("");
	}
}
