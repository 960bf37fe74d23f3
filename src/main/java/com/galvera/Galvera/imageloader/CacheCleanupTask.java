/*
 * Deletes, in the background, each cache-root entry that CacheDirFilter accepts, then returns
 * true, which onPostExecute only unboxes.
 */
package com.galvera.Galvera.imageloader;

import android.os.AsyncTask;

import java.io.File;

import com.galvera.Galvera.data.FileStorage;

final class CacheCleanupTask extends AsyncTask
{
	@Override
	protected final void onPostExecute(final Object result)
	{
		((Boolean) result).booleanValue();
	}

	@Override
	protected final Object doInBackground(
	final Object[] params)
	{
		// #1 remove all package cache data other than images and prefetch data
		final File[] dirToBeRemoved = new File(FileStorage.getExternalCacheRoot())
		.listFiles(new CacheDirFilter(this));
		// listFiles returns null when the root is missing or unreadable, so the empty array makes
		// the loop delete nothing.
		for (final File dir : dirToBeRemoved != null ? dirToBeRemoved : new File[0])
		{
			new StringBuilder("Removing: ").append(dir.toString()).toString();
			FileStorage.deleteDirectory(dir);
		}

		return true;
	}
}
