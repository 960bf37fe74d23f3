/*
 * Hashes a file with MD5 on an AsyncTask worker thread, then passes the path and the lowercase hex
 * hash to a ChecksumListener from onPostExecute on the UI thread. The hash is null when the file
 * is missing, when MD5 is unavailable or when any read fails. Instances are built through the
 * package-level constructor, whose byte argument is ignored.
 */
package com.galvera.Galvera.util;

import android.os.AsyncTask;

import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.model.Features.ChecksumListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5Task extends AsyncTask
{
	private ChecksumListener callback;
	private String path;
	
	private Md5Task(String path, ChecksumListener callback) 
	{
		this.path = path;
		this.callback = callback;
	}
	
	private String computeMd5()
	{
		File file = new File(path);
		if (!file.exists()) return null;

		MessageDigest digest;
		try 
		{
			digest = MessageDigest.getInstance("MD5");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			return null;
		}

		FileInputStream fis = null;
		try 
		{
			fis = new FileInputStream(file);

			byte[] buff = new byte[1024];

			int count = 0;
			// Reads until read returns -1; a zero-length read adds nothing to the digest.
			while (count != -1) 
			{
				count = fis.read(buff);
				if (count > 0) 
				{
					digest.update(buff, 0, count);
				}
			}

		} 
		catch (Exception e) 
		{
			return null;
		}
		finally
		{
			try 
			{
				if(fis != null) fis.close();
			} 
			catch (IOException e) 
			{
				GalveraLog.warning(new StringBuilder("IOException: ").append(e.getMessage()).toString());
			}
		}

		byte[] result = digest.digest();
		StringBuilder hexString = new StringBuilder(2 * result.length);

		for (byte b : result)
		{
			// Masking with 0xFF prevents sign extension, and %02x pads each byte to two digits.
			// Byte -1 gives ff and byte 5 gives 05, so the 16-byte MD5 becomes 32 characters.
			hexString.append(String.format("%02x", b & 0xFF));
		}

		return hexString.toString();
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		String hash = (String)result;
		callback.onHashComputed(path, hash);
	}
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		return computeMd5();
	}

	// Constructor reachable from outside this class; the last argument is unused
	Md5Task(String path, ChecksumListener callback, byte unused)
	{
		this(path, callback);
	}
}
