/*
 * Decides which children of the cache root the cleanup task deletes. Plain files are never
 * accepted, and a directory named in the ignored-directory list is kept. A directory whose name
 * DeviceUtils.isPackageInstalled accepts is removed only when it holds nothing but ignored file
 * names. Any other directory is removed.
 */
package com.galvera.Galvera.cache;

import com.galvera.Galvera.device.DeviceUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

final class CacheDirFilter implements FileFilter
{
    final List ignoredDirNames;
    final List ignoredFileNames;
    final CacheCleanupTask owner;

    CacheDirFilter(CacheCleanupTask task, List dirNames, List fileNames) {
        owner = task;
        ignoredDirNames = dirNames;
        ignoredFileNames = fileNames;
    }

    public final boolean accept(File file) {
        if (file.isDirectory()) {
            if (ignoredDirNames.contains(file.getName())) {
                new StringBuilder("Skipped: ").append(file.toString()).append(", matches ignoreDirectories list").toString();
                return false;
            }

            // For example, a folder holding only .nomedia and cache.json counts zero and is
            // accepted, while one that also holds another file counts one and is kept.
            if (DeviceUtils.isPackageInstalled(file.getName())) {
                // Count files that are not on the ignored list
                int count = 0;
                File[] files = file.listFiles();
                if (files != null) {
                    for (File file2 : files) {
                        if (!ignoredFileNames.contains(file2.getName())) {
                            ++count;
                        }
                    }
                }
                if (count == 0) {
                    new StringBuilder("Looks like ").append(file.toString()).append(" is safe to remove").toString();
                    return true;
                }
                new StringBuilder("Skipped: ").append(file.toString()).append(" because it's still installed").toString();
                return false;
            }
            return true;
        }
        return false;
    }
}
