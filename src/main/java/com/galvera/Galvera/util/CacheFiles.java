/*
 * Builds and creates the SDK's storage folders and wraps basic file I/O by path. Folder getters
 * join one of three roots (the app's internal files dir, the app's external cache dir, or a
 * .GalveraCache folder on shared external storage) with a fixed subpath. Each getter passes the
 * result through ensureDir, so the folder and its .nomedia marker exist before the path is
 * returned. Roots come from the activity held by GalveraActivityCallbacks. When no activity is
 * available, the internal and session paths fall back to the folder from getCacheDir, which is
 * resolved once and kept in cacheDir. The file helpers mostly report failure through null, false
 * or -1 results.
 */
package com.galvera.Galvera.util;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;

import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.model.Features.ChecksumListener;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class CacheFiles
{
	/**
	 * Subfolder under the internal files dir, shared by the prefetch and analytics paths.
	 */
	private static String folderName = "galvera";
	/**
	 * Set by the first getCacheDir call and never cleared, so the package chosen then holds for
	 * the rest of the process.
	 */
	private static String cacheDir;
	private static boolean prefetched = false;

	public static File toFile(String cacheDir)
	{
		return new File(cacheDir);
	}
	
	private static String getFilesDirPath() 
	{		
		Activity activity = GalveraActivityCallbacks.getCurrentActivity();
		
		String path = null;
		if (	activity != null  && 
				activity.getApplicationContext() != null && 
				activity.getApplicationContext().getFilesDir() != null)
		{
			path = activity.getApplicationContext().getFilesDir().getPath();
		}
		
		// The getCacheDir fallback moves these folders onto external storage when no activity or
		// files dir is available.
		return path != null ? path : getCacheDir();
	}
	
	public static String getExternalCacheRoot() 
	{	
		return ensureDir(Environment.getExternalStorageDirectory().toString() + "/.GalveraCache");
	}
	
	private static String getPrefetchPath() 
	{
		return getFilesDirPath()  + "/" + folderName + "/prefetch";
	}
	
	public static boolean isPrefetched() 
	{
		return prefetched;
	}
	

	public static String getPrefetchDir()
	{
		// createDir is true only when it actually creates the folder. So prefetched becomes true
		// on the call that creates it, and stays false if the folder already existed.
		if (!prefetched) prefetched = createDir(getPrefetchPath());
		
		return ensureDir(getPrefetchPath());
	}

	

	public static String getCacheDir() 
	{
		if (cacheDir == null) 
		{
			String packageName = "";
			// The package name comes from the current activity, then from the bridge's
			// package_name value, and is replaced by the fixed standalone name in standalone mode
			// or when both are empty. For example, an activity in com.example.game gives <external
			// storage>/.GalveraCache/com.example.game.
			Activity activity = GalveraActivityCallbacks.getCurrentActivity();
			
			if (activity != null) 
			{
				packageName = "/" + activity.getComponentName().getPackageName();
			} 
			else 
			{
				String packageName2 = GalveraNativeBridge.getString("package_name", "");
				if (packageName2.length() > 0) 
				{
					packageName = "/" + packageName2;
				}
			}
			
			if (DeviceInfo.isStandaloneApp() || packageName == null || packageName.length() == 0) 
			{
				packageName = "/com.galvera.everyplayapp";
			}
			
			String cacheDir2 = getExternalCacheRoot() + packageName;
			
			cacheDir = cacheDir2;
			ensureDir(cacheDir);
			
			new StringBuilder("cacheDir: ").append(cacheDir).toString();
		}

		// Running ensureDir on every call recreates the folder or its marker if either was deleted
		// after the path was cached.
		return ensureDir(cacheDir);
	}

	public static String getSessionsDir() 
	{
		Activity activity = GalveraActivityCallbacks.getCurrentActivity();
		
		String path = null;
		
		if (	activity != null && 
				activity.getApplicationContext() != null && 
				activity.getApplicationContext().getExternalCacheDir() != null)
		{
			path = activity.getApplicationContext().getExternalCacheDir().getPath();
		}
		
		// Without an external cache dir, the sessions stay under the cache dir.
		return ensureDir((path != null ? path : getCacheDir()) + "/sessions");
	}

	public static String getImagesDir() 
	{
		return ensureDir(getExternalCacheRoot() + "/images");
	}

	public static String getAnalyticsDir()
	{
		return ensureDir(getFilesDirPath() + "/" + folderName + "/analytics");
	}

	public static String getDriverDir()
	{
		// Uses a separate subfolder for each native architecture string from the bridge, or
		// unknown when the bridge has none.
		return ensureDir(getExternalCacheRoot() + "/driver/" + GalveraNativeBridge.getString("ndkArch", "unknown"));
	}
	
	// Creates the directory if needed and places a .nomedia marker in it
	private static String ensureDir(String path)
	{
		// The .nomedia file tells the Android media scanner to skip this folder's contents; the
		// path is returned even if writing the marker fails.
		createDir(path);

		File noMediaFile = toFile(path + "/.nomedia");
		if (!noMediaFile.exists()) writeFile(path + "/.nomedia", "");
	
		return path;
	}

	public static boolean createDir(String path) 
	{
		File file = toFile(path);
		// False both when the path already exists and when mkdirs fails, so false does not mean
		// the folder is missing.
		return (file.exists() ? false : file.mkdirs());
	}

	public static boolean fileExists(String path) 
	{
		return toFile(path).exists();
	}

	public static boolean renameFile(String fromPath, String toPath) throws IOException 
	{
		File file = new File(fromPath);
		File targetFile = new File(toPath);
		// Refuses to overwrite: an existing target raises IOException instead of being replaced,
		// and otherwise the result of renameTo is returned.
		if (targetFile.exists()) throw new IOException("file exists");
		return file.renameTo(targetFile);
	}

	public static boolean writeFile(String path, String content) 
	{
		File file = toFile(path);
		
		FileOutputStream fos = null;
		try 
		{
			// Truncates any existing file and encodes the text with the platform default charset;
			// any failure yields false.
			fos = new FileOutputStream(file);
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
			return true;
		} 
		catch (Exception e) 
		{
			new StringBuilder("Could not write file: ").append(e.getMessage()).toString();
			return false;
		}
	}

	public static String readFile(String path, boolean keepLineBreaks) 
	{
		File file = toFile(path);
		BufferedReader reader = null;
		String result = null;
		// A missing or unreadable file, or any read error, gives null. keepLineBreaks appends '\n'
		// after every line, so a file holding a\nb reads as ab without it and as a\nb\n with it.
		if (!file.exists() || !file.canRead()) return null;

		StringBuilder builder = new StringBuilder();

		try 
		{
			reader = new BufferedReader(new FileReader(file));
			String line = null;

			line = reader.readLine();
			while (line != null)
			{
				builder.append(line);
				if (keepLineBreaks) 
				{
					builder.append('\n');
				}
				
				line = reader.readLine();
			}

			result = builder.toString();
		}
		catch (Exception e)
		{
			new StringBuilder("Problem reading file: ").append(e.getMessage()).toString();
		} 
		finally 
		{
			try 
			{
				if (reader != null) reader.close();
			} 
			catch (IOException e) 
			{
			}
		}
		
		return result;
	}
	
	public static byte[] readBytes(String file2)
	{
		File file = toFile(file2);
		InputStream inputStream = null;
		ByteArrayOutputStream output = null;
		try
		{
			byte[] buffer = new byte[4096]; 
			output = new ByteArrayOutputStream();
			// If the file cannot be opened, output already exists, so an empty array is returned
			// rather than null.
			inputStream = new FileInputStream(file);
			int number = 0;
		    while ((number = inputStream.read(buffer)) != -1)
		    {
		        output.write(buffer, 0, number);
		    }
		}
		catch (IOException e)
		{
			// Read errors return whatever was read so far
		}
		finally
		{
		    try
		    {
		    	if(output != null) output.close();
		    } 
		    catch (IOException e) 
		    {
		    } 
		    try
		    {
		    	if(inputStream != null) inputStream.close();
		    } 
		    catch (IOException e) 
		    {
		    }
		}
		
		return output.toByteArray();
	}
	
	public static void computeChecksumAsync(String path, ChecksumListener smthg) 
	{
		Handler handler = Config.createMainHandler();
		// Run async
		handler.post(new ChecksumRunnable(path, smthg));
	}

	public static void deleteFile(String path)
	{
		deleteFileInternal(toFile(path));
	}
	
	private static void deleteFileInternal(File file)
	{
		if(file.exists() && file.delete()) 
		{
			new StringBuilder("Deleted: ").append(file.getAbsolutePath()).toString();
		}
	}

	public static void deleteDirectory(String path)
	{
		deleteRecursively(toFile(path));
	}
	

	public static void deleteRecursively(File file)
	{
		if (file.exists() && file.isDirectory()) 
		{
			// Children are removed first because File.delete fails on a non-empty directory; a
			// plain file skips the loop and is removed by the final delete.
			for (File child : file.listFiles()) 
			{
				if (child.isDirectory()) 
				{
					deleteRecursively(child);
				} 
				else 
				{
					deleteFileInternal(child);
				}
			}
		 }
		else
		{
			new StringBuilder("File: ").append(file.getAbsolutePath()).append(" doesn't exist or it's not a directory.").toString();
		}
		
		if(file.delete())
		{
			new StringBuilder("Deleted: ").append(file.getAbsolutePath()).toString();
		}
		else
		{
			new StringBuilder("Could not delete: ").append(file.getAbsolutePath()).toString();
		}
	}

	public static long getFileSize(String path)
	{
		File file = toFile(path);
		
 		// -1 marks a missing file, so it can be told apart from an existing empty file of length
 		// 0.
 		long size = -1L;
		if (file.exists()) 
		{
			size = file.length();
		}
			
		return size;
	}
	
	public static Date getLastModified(String path)
	{
		File file = new File(path);
		// lastModified is 0 for a missing file, which gives the epoch Date rather than null.
		return new Date(file.lastModified());
	}

	public static FileOutputStream openOutputStream(String path) 
	{
		File file = new File(path);
		try 
		{
			return new FileOutputStream(file);
		}
		catch (Exception e) 
		{
			new StringBuilder("Problems creating FOS: ").append(path).toString();
			// Callers get null on failure and must close any stream they receive.
			return null;
		}
	}
}
