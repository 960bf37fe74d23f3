/*
 * Selects directories for cache cleanup: any directory other than images and prefetch whose name
 * is not an installed package.
 */
package com.galvera.Galvera.imageloader;

import java.io.File;
import java.io.FileFilter;

import com.galvera.Galvera.device.DeviceUtils;

final class CacheDirFilter implements FileFilter
{
	final CacheCleanupTask owner;

	CacheDirFilter(final CacheCleanupTask owner)
	{
		this.owner = owner;
	}

	@Override
	public final boolean accept(final File pathname)
	{
		if (pathname.isDirectory() && !pathname.getName().equals("images")
				&& !pathname.getName().equals("prefetch"))
		{
			// Directory names are checked as package names, so the folder of an installed app is
			// kept.
			if (DeviceUtils.isPackageInstalled(pathname.getName()))
			{
				new StringBuilder("Skipped: ").append(pathname.toString())
						.append(" because it's still installed").toString();
				return false;
			}
			return true;
		}
		return false;
	}
}
