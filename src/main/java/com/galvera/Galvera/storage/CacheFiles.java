/*
 * Static path and file helpers for the app's on-disk storage. Paths come from three roots. The
 * shared external folder from getCacheRoot holds images, driver and the per-package cache
 * directory. A "galvera" folder under the app's internal files directory holds prefetch and
 * analytics. The app's external cache directory holds sessions. Each directory getter creates its
 * folder and an empty .nomedia file before returning the path, so callers can write into it at
 * once. Static fields keep the cache directory and prefetch state. The I/O helpers report failure
 * through null, false or -1; only moveFile throws.
 */
package com.galvera.Galvera.storage;

import android.app.Activity;
import android.os.Environment;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.StringCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class CacheFiles
{
    private static String cacheDir;
    private static String galveraDir = "galvera";
    private static boolean prefCreated = false;
    private static boolean galveraDirLogged = false;

    public static File fileAt(String path) {
        return new File(path);
    }

    /**
     * Needs a current activity to reach the internal files directory. Without one it falls back to
     * getCacheDir() plus "/galvera", so the result can change once an activity appears. The path
     * is logged only the first time it resolves.
     */
    private static String getGalveraDir() {
        String dir = null;
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getFilesDir() != null) {
            dir = activity.getApplicationContext().getFilesDir().getPath();
        }
        if (!galveraDirLogged && dir != null) {
            galveraDirLogged = true;
            new StringBuilder("galveraDir: ").append(dir).append("/").append(galveraDir).toString();
        }
        return (dir != null ? dir : getCacheDir()) + "/" + galveraDir;
    }

    public static String getCacheRoot() {
        return ensureDirWithNomedia(Environment.getExternalStorageDirectory().toString() + "/.GalveraCache");
    }

    /**
     * Computed once and kept in a static, so later calls return the same path even if the activity
     * changes. Development builds, or an unknown package name, use "/com.galvera.everyplayapp".
     */
    public static String getCacheDir() {
        if (cacheDir == null) {
            String packageName = "";
            Activity activity = GalveraActivityCallbacks.getCurrentActivity();
            if (activity != null) {
                packageName = "/" + activity.getComponentName().getPackageName();
            } else {
                String bundleName = GalveraNativeBridge.getString("package_name", "");
                if (bundleName.length() > 0) {
                    packageName = "/" + bundleName;
                }
            }

            if (DeviceInfo.isStandaloneApp() || (packageName == null || packageName.length() == 0)) {
                packageName = "/com.galvera.everyplayapp";
            }

            cacheDir = getCacheRoot() + packageName;
            ensureDirWithNomedia(cacheDir);
            new StringBuilder("cacheDir: ").append(cacheDir).toString();
        }

        return cacheDir;
    }

    private static String getPrefetchPath() {
        return getGalveraDir() + "/prefetch";
    }

    public static boolean isPrefetchDirReady() {
        return prefCreated;
    }

    public static String getPrefetchDir() {
        // prefCreated becomes true once the directory exists, whether this call created it or it
        // was already there.
        if (!prefCreated) {
            prefCreated = mkdirsIfAbsent(getPrefetchPath()) || fileAt(getPrefetchPath()).isDirectory();
        }
        return ensureDirWithNomedia(getPrefetchPath());
    }

    public static String getAppFilesDir() {
        return ensureDirWithNomedia(getGalveraDir());
    }

    public static String getSessionsDir() {
        String sessionsDir = null;
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        // Sessions prefer the app's external cache directory. They fall back to the per-package
        // cache directory when there is no activity or no external cache.
        if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getExternalCacheDir() != null) {
            sessionsDir = activity.getApplicationContext().getExternalCacheDir().getPath();

        }
        return ensureDirWithNomedia(new StringBuilder().append(sessionsDir != null ? sessionsDir : getCacheDir()).append("/sessions").toString());
    }

    public static String getImagesDir() {
        return ensureDirWithNomedia(getCacheRoot() + "/images");
    }

    public static String getAnalyticsDir() {
        return ensureDirWithNomedia(getGalveraDir() + "/analytics");
    }

    public static String getDriverDir() {
        // Driver files are split by the native architecture the bridge reports, with "unknown" as
        // the folder when none is set.
        return ensureDirWithNomedia(getCacheRoot() + "/driver/" + GalveraNativeBridge.getString("ndkArch", "unknown"));
    }

    /**
     * Runs on every getter call: creating the folder does nothing if it already exists, and the
     * .nomedia marker is written only when missing. If the folder cannot be created, writing the
     * marker fails quietly and the path is still returned.
     */
    private static String ensureDirWithNomedia(String dir) {
        mkdirsIfAbsent(dir);
        if (!fileAt(dir + "/.nomedia").exists()) {
            writeTextFile(dir + "/.nomedia", "");
        }
        return dir;
    }

    /**
     * Returns true only when this call created the folder. An existing folder and a failed mkdirs
     * both give false, which is why getPrefetchDir also checks isDirectory.
     */
    public static boolean mkdirsIfAbsent(String dir) {
        File file = fileAt(dir);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return false;
    }

    public static boolean existsAt(String filepath) {
        return fileAt(filepath).exists();
    }

    /**
     * Refuses to overwrite: an existing target throws. Otherwise the result is File.renameTo's,
     * which is false when the rename cannot be done, for example across file systems.
     */
    public static boolean moveFile(String inPath, String outPath) throws IOException {
        File inFile = new File(inPath);
        File outFile = new File(outPath);
        if (!outFile.exists()) {
            return inFile.renameTo(outFile);
        }
        throw new IOException("file exists");
    }

    /**
     * Overwrites any existing file, encoding content with the platform default charset, and
     * returns false on any exception.
     */
    public static boolean writeTextFile(String path, String content) {
        FileOutputStream fos = null;
        File file = fileAt(path);

        try {
            fos = new FileOutputStream(file);
            byte[] bytes = content.getBytes();
            fos.write(bytes);
            fos.flush();
            fos.close();
            return true;
        } catch (Exception e) {
            new StringBuilder("Could not write file: ").append(e.getMessage()).toString();
        }

        return false;
    }

    /**
     * Line terminators are dropped; with addNewlines, each line, including the last, is followed
     * by a newline. For example, "a", CRLF, "b" reads as "a\nb\n" with the flag and as "ab"
     * without it. Returns null for a missing or unreadable file or on a read error.
     */
    public static String readTextFile(String path, boolean addNewlines) {
        File file = fileAt(path);
        StringBuilder content = new StringBuilder();
        BufferedReader input = null;
        if (file.exists() && file.canRead()) {
            try {
                input = new BufferedReader(new FileReader(file));
                String line;
                for (line = input.readLine(); line != null; line = input.readLine()) {
                    content.append(line);
                    if (addNewlines) {
                        content.append('\n');
                    }
                }
            } catch (Exception e) {
                new StringBuilder("Problem reading file: ").append(e.getMessage()).toString();
                return null;
            } finally {
                try {
                    if (input != null) input.close();
                } catch (IOException ignore) {
                }
            }
            return content.toString();
        }
        return null;
    }

    /**
     * Returns whatever was read before any error, so a missing file yields an empty array rather
     * than null. Closing a ByteArrayOutputStream has no effect, so toByteArray still works after
     * the finally block.
     */
    public static byte[] readBytes(String path) {
        File file = fileAt(path);
        ByteArrayOutputStream byteArrayoutputstream = null;
        InputStream fileinputstream = null;
        try {
            byte[] buffer = new byte[0x1000];
            byteArrayoutputstream = new ByteArrayOutputStream();
            fileinputstream = new FileInputStream(file);
            int n;
            while ((n = fileinputstream.read(buffer)) != -1) {
                byteArrayoutputstream.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            try {
                if (byteArrayoutputstream != null) {
                    byteArrayoutputstream.close();
                }
            } catch (IOException e) {
            }
            try {
                if (fileinputstream != null) {
                    fileinputstream.close();
                }
            } catch (IOException e) {
            }
        }
        return byteArrayoutputstream.toByteArray();
    }

    public static void loadAsync(String path, StringCallback callback) {
        // Returns at once; the ReadRunnable runs later on the main handler's thread.
        FileStorage.computeMd5(path, callback);
    }

    public static void deleteStaleFile(String path) {
        File file = fileAt(path);
        // 5 days in milliseconds
        long stale = System.currentTimeMillis() - 432000000L;
        // The file must be strictly older than the cutoff, so a file exactly five days old stays.
        if (file != null && file.exists() && file.lastModified() < stale) {
            new StringBuilder("File ").append(path).append(" older than 5 days, removing file").toString();
            deleteIfExists(file);
        }
    }

    public static void deleteFileAt(String path) {
        deleteIfExists(fileAt(path));
    }

    private static void deleteIfExists(File file) {
        if (file.exists() && file.delete()) {
            new StringBuilder("Deleted: ").append(file.getAbsolutePath()).toString();
        }
    }

    public static void deleteDirectoryAt(String path) {
        deleteRecursively(fileAt(path));
    }

    /**
     * Deletes children depth-first, then the path itself. A plain file skips the loop and only
     * logs, but the final delete still removes it. A directory stays if any child could not be
     * deleted, since File.delete fails on a non-empty directory.
     */
    public static void deleteRecursively(File path) {
        if (path.exists() && path.isDirectory()) {
            for (File p : path.listFiles()) {
                if (p.isDirectory()) {
                    deleteRecursively(p);
                } else {
                    deleteIfExists(p);
                }
            }
        } else {
            new StringBuilder("File: ").append(path.getAbsolutePath()).append(" doesn't exist or it's not a directory.").toString();
        }
        if (path.delete()) {
            new StringBuilder("Deleted: ").append(path.getAbsolutePath()).toString();
        } else {
            new StringBuilder("Could not delete: ").append(path.getAbsolutePath()).toString();
        }
    }

    /**
     * Returns -1 for a missing file and 0 for an empty one. ImageDownloadTask reuses a cached
     * image only when this is positive.
     */
    public static long getFileLength(String path) {
        File file = fileAt(path);
        if (file.exists()) {
            return file.length();
        }
        return -1L;
    }

    /**
     * Never null: File.lastModified gives 0 for a missing file, so this then returns the epoch.
     */
    public static Date getLastModifiedDate(String path) {
        File file = new File(path);
        return new Date(file.lastModified());
    }

    /**
     * Returns null if the stream cannot be opened, such as when the parent folder is missing, so
     * callers must check the result.
     */
    public static FileOutputStream openOutputStream(String path) {
        File file = new File(path);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
        } catch (Exception e) {
            new StringBuilder("Problems creating FOS: ").append(path).toString();
        }
        return os;
    }
}
