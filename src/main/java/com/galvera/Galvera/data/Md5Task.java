package com.galvera.Galvera.data;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import com.galvera.Galvera.device.GalveraLog;
/**
 * 
 * AsyncTask that handles computation of MD5 digest for a given file path.
 * 
 */
final class Md5Task extends AsyncTask {
	private StringCallback callback = null;
	private String path = "";

	/**
	 * Constructs this md5 task
	 * 
	 * @param path
	 *            Path of the file being processed.
	 * @param callback
	 *            StringCallback that will be called when the result of the run
	 *            has arrived.
	 */
	Md5Task(String path, StringCallback callback) {
		this.callback = callback;
		this.path = path;

	}

	
	/**
	 * Returns null when the file is missing, MD5 is unavailable, or reading fails. Otherwise it
	 * returns 32 lowercase hex characters.
	 */
	private String computeMd5() {
		Date start2 = new Date();
		String md5 = null;
		File f = new File(this.path);
		if (!f.exists()) {
			return md5;
		}
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		InputStream is = null;
		try {
			is = new FileInputStream(f);

			byte[] buffer = new byte[1024];
			int read = 0;
			// A zero-byte read adds nothing. Only -1 ends the loop.
			while (read != -1) {
				read = is.read(buffer);
				if (read > 0) {
					digest.update(buffer, 0, read);
				}
			}
		} catch (Exception ex) {
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex2) {
				GalveraLog.warning("IOException: " + ex2.getMessage());
			}
		}
		byte[] md5bytes = digest.digest();
		StringBuilder sb = new StringBuilder(2 * md5bytes.length);

		for (byte b : md5bytes) {
			// The mask keeps negative bytes positive. For example, byte -1 becomes 255 and prints
			// as "ff", always two digits.
			sb.append(String.format("%02x", (b & 0xff)));
		}
		return sb.toString();

	}

	@Override
	protected final void onPostExecute(Object result) {
		String md5 = (String) result;
		this.callback.onResult(this.path, md5);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return computeMd5();
	}
}
