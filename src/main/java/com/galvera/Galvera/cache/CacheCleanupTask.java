/*
 * Deletes entries from the shared external cache root on a background thread. doInBackground lists
 * the root's children through a CacheDirFilter, which decides what goes, removes each accepted
 * entry with CacheFiles.deleteRecursively, and returns true once the loop ends.
 */
package com.galvera.Galvera.cache;

import android.os.AsyncTask;

import com.galvera.Galvera.storage.CacheFiles;

import java.io.File;
import java.util.Arrays;
import java.util.List;

final class CacheCleanupTask extends AsyncTask
{
    private CacheCleanupTask() {}

    /**
     * The byte argument is never read; it only selects this constructor, which runs the private
     * no-argument one.
     */
    CacheCleanupTask(byte ignored) {
        this();
    }

    protected final void onPostExecute(Object result) {
        ((Boolean)result).booleanValue();
    }

    protected final Object doInBackground(Object[] params) {
        List ignoredDirs = Arrays.asList(new String[] {"images", "prefetch", "driver"});
        List ignoredFiles = Arrays.asList(new String[] {".nomedia", "settings.json", "cache.json", "failsafe.json"});
        File cacheDir = new File(CacheFiles.getCacheRoot());
        // listFiles returns null when the root cannot be listed, and then nothing is deleted.
        File[] listFiles = cacheDir.listFiles(new CacheDirFilter(this, ignoredDirs, ignoredFiles));
        if (listFiles != null)
        {
            int length = listFiles.length;
            for (int i = 0; i < length; ++i)
            {
                File path = listFiles[i];
                new StringBuilder("Removing: ").append(path.toString()).toString();
                CacheFiles.deleteRecursively(path);
            }
        }
        return Boolean.valueOf(true);
    }
}
