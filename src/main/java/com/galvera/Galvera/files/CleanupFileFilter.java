/*
 * Decides which entries of the cache root may be deleted. Only directories are ever accepted, and
 * each directory's name is checked as an installed package name.
 */
package com.galvera.Galvera.files;

import com.galvera.Galvera.device.GalveraDevice;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

final class CleanupFileFilter implements FileFilter {

  final java.util.List ignoreDirectories;
  final java.util.List keepFiles;
  final ImageLoader.CacheCleanupTask outer;

  CleanupFileFilter(ImageLoader.CacheCleanupTask outer_, java.util.List ignoreDirs, java.util.List keepBaseDirFiles) {
    outer = outer_;
    ignoreDirectories = ignoreDirs;
    keepFiles = keepBaseDirFiles;
  }

  @Override
  public boolean accept(File file) {
    // we only want to remove directories
    if(file.isDirectory()) {
      if(ignoreDirectories.contains(file.getName())) {
        new StringBuilder("Skipped: ").append(file.toString()).append(", matches ignoreDirectories list");
        return false;
      }

      String target = file.getName();

      // target is an android package name

      int fileCount = 0;

      // A directory whose package is not installed is always accepted; an installed one is
      // accepted only when every child is in keepFiles. Example: children .nomedia and
      // settings.json give a count of 0, so the directory is removed; one more image file makes
      // the count 1, so it is kept. An empty or unlistable directory also counts 0.
      if(GalveraDevice.isPackageInstalled(target)) {
        File[] appCache = file.listFiles();

        if(appCache != null) {
          for (File child : appCache) {
            if(!keepFiles.contains(child.getName())) {
              fileCount++;
            }
          }
        }

        if(fileCount == 0) {
          new StringBuilder("Looks like ").append(file.toString()).append(" is safe to remove");
          return true;
        } else {
          new StringBuilder("Skipped: ").append(file.toString()).append(" because it's still installed");
          return false;
        }

      } else {
        return true;
      }
    }

    return false;
  }
}
