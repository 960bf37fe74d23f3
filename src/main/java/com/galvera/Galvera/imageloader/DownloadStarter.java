/*
 * Runnable that starts one ImageDownloadTask, passing the URL and file name together in a String
 * array.
 */
package com.galvera.Galvera.imageloader;

import android.os.AsyncTask;
import android.os.Build;

final class DownloadStarter implements Runnable
{
	final ImageCallback callback;
	final String url;
	final String fileName;

	DownloadStarter(final ImageCallback callback, final String url, final String fileName)
	{
		this.callback = callback;
		this.url = url;
		this.fileName = fileName;
	}

	@Override
	public final void run()
	{
		final ImageDownloadTask imageDownloadTask = new ImageDownloadTask(
				this.callback);
		// From Honeycomb on, plain execute runs tasks one at a time, so the thread-pool executor
		// lets several images download in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			imageDownloadTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[] { this.url, this.fileName });
		}
		else
		{
			imageDownloadTask.execute(new String[] { this.url, this.fileName });
		}
	}
}
