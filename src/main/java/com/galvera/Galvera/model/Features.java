/*
 * Resolves and creates the storage directories the SDK uses and offers small file helpers for
 * them. Internal paths sit under a "galvera" folder in the app's files dir (prefetch, analytics).
 * Shared paths sit under an external-storage ".GalveraCache" root (per-package cache, images,
 * native driver), and sessions go in the app's external cache dir. Directory getters go through
 * ensureDir, which creates the directory and an empty .nomedia marker that Android's media scanner
 * honours. The remaining helpers read, write, rename and delete files, mostly returning null,
 * false or -1 instead of throwing, and compute MD5 checksums off the calling thread.
 */
package com.galvera.Galvera.model;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public final class Features {

    public static File toFile(String path) {
        return new File(path);
    }

    private static boolean galveraDirLogged = false;
    private static String rootDirName = "galvera";

    /**
     * Builds the path only and creates nothing; ensureGalveraDir, getAnalyticsDir and
     * ensurePrefetchDir create it. The result depends on which activity GalveraActivityCallbacks
     * reports at call time.
     */
    private static String getGalveraDir() {
        String internalRootDir = null;
        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getFilesDir() != null) {
            internalRootDir = activity.getApplicationContext().getFilesDir().getPath();
        }
        if (!galveraDirLogged && internalRootDir != null) {
            galveraDirLogged = true;
        }
        // With no activity context the internal root falls back to getCacheDir, giving for example
        // <external storage>/.GalveraCache/<package>/galvera.
        return (internalRootDir != null ? internalRootDir : getCacheDir()) + "/" + rootDirName;
    }

    public static String getExternalCacheRoot() {
        // Uses the device-wide external storage directory rather than an app-specific one, so any
        // app computing this path reaches the same folder.
        return ensureDir(Environment.getExternalStorageDirectory().toString() + "/.GalveraCache");
    }

    private static String cachePath = null;
    /**
     * Computed once, then cached for the life of the process. Later changes to the activity or to
     * the native package name have no effect. For example, package "com.example.game" gives
     * <external storage>/.GalveraCache/com.example.game.
     */
    public static String getCacheDir() {
        // cache everything in the same directory
        if (cachePath == null) {
            String packageName = "";

            // Get app package name
            Activity activity = GalveraActivityCallbacks.getCurrentActivity();
            if (activity != null) {
                packageName = "/" + activity.getComponentName().getPackageName();
            } else {
                String moduleName = GalveraNativeBridge.getString("package_name", "");
                if (moduleName.length() > 0) {
                    packageName = "/" + moduleName;
                }
            }
            // Standalone-app builds, and lookups that found no name, all use one fixed shared
            // directory instead of a per-package one.
            if (DeviceInfo.isStandaloneApp() || packageName == null || packageName.length() == 0) {
                // Fall back to the shared app directory
                packageName = "/com.galvera.everyplayapp";
            }

            cachePath = getExternalCacheRoot() + packageName;

            cachePath = ensureDir(cachePath);
        }
        return cachePath;
    }

    private static boolean prefetchReady = false;
    private static String getPrefetchDir() {
        return getGalveraDir() + "/prefetch";
    }

    public static boolean isPrefetched() {
        return prefetchReady;
    }

    /**
     * makeDirs returns true only when it creates the directory, so prefetchReady turns true on the
     * call that actually creates it. The ensureDir call runs every time to make sure the directory
     * and its .nomedia file exist.
     */
    public static String ensurePrefetchDir() {
        if (!prefetchReady) {
            prefetchReady = makeDirs(getPrefetchDir());
        }
        return ensureDir(getPrefetchDir());
    }

    public static String ensureGalveraDir() {
        return ensureDir(getGalveraDir());
    }

    public static String getSessionsDir() {
        String internalRootDir = null;
        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        // Prefers the app-specific external cache dir; without an activity it falls back to the
        // shared per-package cache from getCacheDir.
        if (activity != null && activity.getApplicationContext() != null && activity.getApplicationContext().getExternalCacheDir() != null) {
            internalRootDir = activity.getApplicationContext().getExternalCacheDir().getPath();
        }
        return ensureDir((internalRootDir != null ? internalRootDir : getCacheDir()) + "/sessions");
    }

    public static String getImagesDir() {
        return ensureDir(getExternalCacheRoot() + "/images");
    }

    public static String getAnalyticsDir() {
        return ensureDir(getGalveraDir() + "/analytics");
    }

    public static String getDriverDir() {
        // The native bridge's "ndkArch" value selects a per-architecture subfolder, or "unknown"
        // when it is not set.
        String driverDir = getExternalCacheRoot() + "/driver/" + GalveraNativeBridge.getString("ndkArch", "unknown");
        return ensureDir(driverDir);
    }

    /**
     * Existing directories are left alone and the marker is written only when missing, so repeated
     * calls change nothing. Failures are not reported, and the path is returned either way.
     */
    private static String ensureDir(String path) {
        makeDirs(path);
        if (!Features.toFile(path + "/.nomedia").exists()) {
            writeText(path + "/.nomedia", "");
        }
        return path;
    }

    /**
     * Returns true only when this call created the directory. An existing path, whether a file or
     * a directory, gives false, as does a failed mkdirs.
     */
    public static boolean makeDirs(String path) {
        File file = toFile(path);
        if (!file.exists()) {
            return file.mkdirs();
        }
        return false;
    }

    public static boolean exists(String path) {
        return toFile(path).exists();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static boolean renameFile(String fromPath, String toPath) throws IOException {
        File from = new File(fromPath);
        File to = new File(toPath);
        // Refuses to overwrite an existing target; otherwise the result is File.renameTo's, which
        // signals failure with false rather than an exception.
        if (to.exists()) {
            throw new IOException("file exists");
        }
        return from.renameTo(to);
    }

    /**
     * Overwrites the file, encodes with the platform default charset, and returns false on any
     * error instead of throwing.
     */
    public static boolean writeText(String path, String text) {
        File file = toFile(path);
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(text.getBytes());
            outputStream.flush();
            outputStream.close();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns null when the file is missing or unreadable, or when reading fails partway. A
     * newline follows every line, including the last, when addNewLines is set: "a\nb" gives "ab"
     * without it and "a\nb\n" with it.
     */
    public static String readText(String path, boolean addNewLines) {
        File file = toFile(path);
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader reader = null;
        if (!file.exists() || !file.canRead()) return null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                if (addNewLines) stringBuilder.append('\n');
                line = reader.readLine();
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) {}
        }
        return stringBuilder.toString();
    }

    /**
     * Reads in 4096-byte chunks. A missing file gives an empty array and a read error gives the
     * bytes read so far, so callers cannot tell these apart from a short file.
     */
    public static byte[] readBytes(String path) {
        File file = toFile(path);
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream inputStream = null;
        try {
          byte[] buf = new byte[4096];
          byteArrayOutputStream = new ByteArrayOutputStream();
          inputStream = new FileInputStream(file);

          int n;
          while ((n = inputStream.read(buf)) != -1) {
            byteArrayOutputStream.write(buf, 0, n);
          }
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        } finally {
          if (byteArrayOutputStream != null) {
            try {
              byteArrayOutputStream.close();
            } catch (IOException ignored) {}
          }
          if (inputStream != null) {
            try {
              inputStream.close();
            } catch (IOException ignored) {}
          }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * The task is created and started from the Config main handler's thread. The listener receives
     * null when the file is missing or unreadable, or MD5 is unavailable.
     */
    public static void computeMd5Async(final String filePath, final ChecksumListener callback) {
        Config.createMainHandler().post(new Runnable() {
            public void run() {
                new Md5Task(filePath, callback).execute();
            }
        });
    }

    public static void deleteIfStale(String file) {
        File checkFile = toFile(file);
        // Five days in milliseconds is 5*24*3600*1000 = 432,000,000, which fits in an int before
        // it is subtracted from the long current time. A file modified exactly at the cutoff is
        // kept.
        long fiveDaysAgo = System.currentTimeMillis() - 5 * 24 * 3600 * 1000;
        if (checkFile.exists() && checkFile.lastModified() < fiveDaysAgo) {
            deleteFileQuietly(checkFile);
        }
    }

    public static void deleteFile(String file) {
        deleteFileQuietly(toFile(file));
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void deleteFileQuietly(File file) {
        // The delete result is ignored, so missing files and failed deletes pass silently.
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteDirectory(String path) {
        File directory = toFile(path);
        deleteRecursive(directory);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void deleteRecursive(File fileOrDirectory) {
        // Children are removed depth-first so each directory is empty when its own delete runs; a
        // plain file skips the loop and is deleted directly.
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (child.isDirectory()) {
                    deleteRecursive(child);
                } else {
                    deleteFileQuietly(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    public static long fileSize(String path) {
        File file = toFile(path);
        if (file.exists()) {
            return file.length();
        }
        return -1;
    }

    public static Date lastModified(String filePath) {
        File file = new File(filePath);
        // File.lastModified returns 0 for a missing file, so the result is then the epoch rather
        // than null.
        return new Date(file.lastModified());
    }

    @SuppressWarnings("UnusedDeclaration")
    public static FileOutputStream openOutputStream(String path) {
        File file = new File(path);
        try {
            return new FileOutputStream(file);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * AsyncTask that hashes the file on a background thread and hands the result to the listener
     * from onPostExecute on the main thread.
     */
    private static final class Md5Task extends AsyncTask<Void, Void, String> {

        private String filePath;
        private ChecksumListener listener;

        private Md5Task(String filePath, ChecksumListener listener) {
            this.filePath = filePath;
            this.listener = listener;
        }

        private String computeMd5() {
            File f = new File(this.filePath);
            if (!f.exists()) {
                return null;
            }
            MessageDigest md;
            InputStream is = null;
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }

            try {
                is = new FileInputStream(f);
                byte[] buffer = new byte[1024];
                int read = 0;
                // The loop runs until read returns -1; the read > 0 check keeps that final -1 from
                // being passed to update as a length.
                while(read != -1) {
                    read = is.read(buffer);
                    if (read > 0)
                        md.update(buffer, 0, read);
                }
            } catch (Exception e) {
                return null;
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    GalveraLog.error("IOException: " + e.getMessage());
                }
            }

            // Each of the 16 MD5 bytes becomes two lowercase hex digits, giving 32 characters; b &
            // 0xff stops negative bytes from being sign-extended, so byte -1 prints as "ff".
            byte[] md5sum = md.digest();
            StringBuilder hexString = new StringBuilder(2*md5sum.length);
            for (byte b : md5sum) {
                hexString.append(String.format("%02x", b & 0xff));
            }

            return hexString.toString();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return computeMd5();
        }

        @Override
        protected void onPostExecute(String md5) {
            listener.onHashComputed(filePath, md5);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public interface ChecksumListener {
        void onHashComputed(String path, String checksum);
    }
}
