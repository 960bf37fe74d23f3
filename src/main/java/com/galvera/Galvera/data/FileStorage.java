package com.galvera.Galvera.data;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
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
import java.util.Date;

/**
 * 
 * Handles file related operations on the Galvera SDK. Handles reading,
 * writing and deleting files. Also resolves local file system paths.
 * 
 */
public final class FileStorage {

	/**
	 * Name of the folder under the app's files directory.
	 */
	private static String folderName = "galvera";

	/**
	 * @see #getCacheDir()
	 */
	private static String cacheDir = null;

	/**
	 * All File instances here go through this method, so path handling changes in one place.
	 */
	public static File newFile(String path) {
		return new File(path);
	}

	/**
	 * The cache directory when there is no current activity or files directory.
	 */
	private static String getFilesDirPath() {
		String filesDir = null;
		Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
		if (currentActivity != null && currentActivity.getApplicationContext() != null
		        && currentActivity.getApplicationContext().getFilesDir() != null) {
			filesDir = currentActivity.getApplicationContext().getFilesDir().getPath();
		}
		return filesDir != null ? filesDir : getCacheDir();
	}

	/**
	 * 
	 * Returns our root directory on the external storage. Name of the folder is
	 * '.GalveraCache'.
	 * 
	 * @return String
	 */
	public static String getExternalCacheRoot() {
		String extPath = Environment.getExternalStorageDirectory().toString();
		// prepareDir returns the path even when the directory could not be created.
		return prepareDir(extPath + "/.GalveraCache");
	}

	/**
	 * Returns the prefetch directory.
	 * 
	 * @return String
	 */
	public static String getPrefetchDir() {
		String dir = getFilesDirPath() + "/" + folderName + "/prefetch";
		return prepareDir(dir);
	}

	/**
	 * 
	 * Gets the cache directory below the external cache root, named after the
	 * package.
	 * 
	 * @return String
	 */
	public static String getCacheDir() {

		// Computed once and reused for the life of the process, so a later change of activity or
		// package name does not move the cache.
		if (cacheDir == null) {
			String packageNamePath = "";
			// Use the current app's package name when it is known
			if (DeviceInfo.getCurrentActivity() != null) {
				packageNamePath = "/"
				        + GalveraActivityCallbacks.getCurrentActivity().getComponentName().getPackageName();
			} else {
				String packageName = GalveraNativeBridge.getString("package_name", "");
				if (packageName.length() > 0) {
					packageNamePath = "/" + packageName;
				}
			}

			// Standalone apps, and cases where no package name is known, share a single fixed
			// folder.
			if (DeviceInfo.isStandaloneApp() || packageNamePath == null || packageNamePath.length() == 0) {
				packageNamePath = "/com.galvera.everyplayapp";
			}


			cacheDir = getExternalCacheRoot() + packageNamePath;
			prepareDir(cacheDir);
		}
		// Runs prepareDir on every call so the directory and .nomedia are recreated if they were
		// deleted.
		return prepareDir(cacheDir);
	}

	public static String getSessionsDir() {
		String dir;
		Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
		dir = null;
		if (currentActivity != null && currentActivity.getApplicationContext() != null
		        && currentActivity.getApplicationContext().getExternalCacheDir() != null) {
			dir = currentActivity.getApplicationContext().getExternalCacheDir().getPath();
		}
		dir = (dir != null ? dir : getCacheDir()) + "/sessions";
		return prepareDir(dir);
	}

	/**
	 * Returns the images directory where images are being stored.
	 * 
	 * @return String
	 */
	public static String getImagesDir() {
		String dir = getExternalCacheRoot() + "/images";
		return prepareDir(dir);
	}

	/**
	 * Returns the analytics directory.
	 * 
	 * @return String
	 */
	public static String getAnalyticsDir() {
		String dir = getFilesDirPath() + "/" + folderName + "/analytics";
		return prepareDir(dir);
	}

	/**
	 * creates directory on the given path and writes .nomedia file in that
	 * directory. Returns the given path.
	 * 
	 * @param path
	 * @return String
	 */
	private static String prepareDir(String path) {
		// The empty .nomedia file keeps the media scanner from indexing cached files in this
		// directory.
		makeDirs(path);
		// write .nomedia for the cache dir.
		if (!newFile(path + "/.nomedia").exists()) {
			writeText(path + "/.nomedia", "");
		}
		return path;
	}

	/**
	 * Makes directories on a given path, returns true if the dir was created.
	 * 
	 * @param path
	 * @return {@link Boolean}
	 */
	public static boolean makeDirs(String path) {
		File dirs = newFile(path);
		if (!dirs.exists()) {
			return dirs.mkdirs();
		}
		return false;
	}


	/**
	 * Returns true if the file exists
	 * 
	 * @param path
	 * @return {@link Boolean}
	 */
	public static boolean exists(String path) {
		File file = newFile(path);
		return file.exists();
	}

	/**
	 * Moves a file from one location to another.
	 * 
	 * @param oldPath
	 * @param newPath
	 * @return
	 * @throws IOException
	 */
	public static boolean renameFile(String oldPath, String newPath) throws IOException {
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		boolean ok = false;
		if (newFile.exists()) {
			throw new IOException("file exists");
		}
		ok = oldFile.renameTo(newFile);
		return ok;
	}

	/**
	 * Writes text to file, returns true if succeeded and false
	 * if not.
	 * 
	 * @param path
	 *            String path where we will write to
	 * @param text
	 *            String containing the text
	 * @return boolean
	 */
	public static boolean writeText(String path, String text) {
		FileOutputStream fos = null;
		File file = newFile(path);
		try {

			fos = new FileOutputStream(file);
			fos.write(text.getBytes());
			fos.flush();
			fos.close();
			return true;

		} catch (Exception ex) {
			return false;
		}

	}

	/**
	 * Reads file from given path.
	 * 
	 * @param path
	 *            path where to read from
	 * @param appendNewLines
	 *            Indicates whether we should append newline to the end of every
	 *            line we read.
	 * @return {@link String}
	 */
	public static String readText(String path, boolean appendNewLines) {
		File file = newFile(path);
		if (!file.exists() || !file.canRead()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				sb.append(line);
				if (appendNewLines) {
					sb.append('\n');
				}
			}
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException ex2) {
				// Ignore
			}
		}
		return sb.toString();
	}

	/**
	 * Reads bytes contained in the given path and returns them as a byte
	 * array.
	 * 
	 * @param path
	 *            path where to read from
	 * @return byte[]
	 */
	public static byte[] readBytes(String path) {
		File file = newFile(path);
		InputStream is = null;
		ByteArrayOutputStream output = null;

		try {
			byte[] block = new byte[4096];
			output = new ByteArrayOutputStream();
			is = new FileInputStream(file);

			int read = 0;
			while ((read = is.read(block)) != -1) {
				// Write the block to the output stream
				output.write(block, 0, read);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				// Close quietly
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				// Close quietly
			}
		}

		return output.toByteArray();
	}

	/**
	 * Posts a ReadRunnable for the given path on the main handler; it starts
	 * an Md5Task, and the callback receives the path and its MD5 digest.
	 * 
	 * @param path
	 *            Path of the file
	 * @param caller
	 *            Callback that receives the result.
	 */
	public static void computeMd5(String path, StringCallback caller) {
		Handler mainHandler = Config.createMainHandler();
		mainHandler.post(new ReadRunnable(path, caller));
	}

	/**
	 * deletes a file on the given path.
	 * 
	 * @param path
	 *            path to the file that will be deleted
	 */
	public static void deleteFile(String path) {
		File file = newFile(path);
		deleteFileQuietly(file);
	}

	/**
	 * Deletes the file if it exists, without reporting failures.
	 * 
	 * @param file
	 *            The file that will be deleted.
	 */
	private static void deleteFileQuietly(File file) {
		if (!file.exists()) {
			return;
		}
		file.delete();
	}

	/**
	 * deletes path recursively
	 * 
	 * @param path
	 */
	public static void deleteRecursively(String path) {
		File directory = newFile(path);
		deleteDirectory(directory);
	}

	/**
	 * Deletes a directory recursively
	 * 
	 * @param directory
	 */
	public static void deleteDirectory(File directory) {
		if (!directory.exists() || !directory.isDirectory()) {

		} else {
			File[] files = directory.listFiles();

			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					deleteFileQuietly(f);
				}
			}
		}
		directory.delete();
	}

	/**
	 * Gets the size of the given file in bytes.
	 * 
	 * @param path
	 *            Path to the file in local file system
	 * @return long
	 */
	public static long getFileSize(String path) {
		File file = newFile(path);
		long size = -1;
		if (file.exists()) {
			size = file.length();
		}
		return size;
	}

	/**
	 * A missing file gives lastModified 0, which is the epoch date.
	 */
	public static Date getLastModified(String path) {
		File file = new File(path);
		return new Date(file.lastModified());
	}

	/**
	 * Truncates an existing file. Returns null when the file cannot be opened, and the caller must
	 * close the stream.
	 */
	public static FileOutputStream openOutputStream(String path) {
		File file = new File(path);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
		} catch (Exception ex) {
		}
		return fos;
	}
}
