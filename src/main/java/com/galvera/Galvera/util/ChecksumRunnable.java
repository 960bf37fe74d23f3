package com.galvera.Galvera.util;

import com.galvera.Galvera.model.Features.ChecksumListener;

/**
 * Starts the MD5 task for a file from the handler's thread (see CacheFiles.computeChecksumAsync).
 */
final class ChecksumRunnable implements Runnable
{
	private final String path;
	private final ChecksumListener listener;

	ChecksumRunnable(String path, ChecksumListener listener)
	{
		this.path = path;
		this.listener = listener;
	}

	public final void run()
	{
		new Md5Task(path, listener, (byte) 0).execute();
	}
}
