/*
 * Loads one image in the background, using the cached copy when it is still current and the
 * network otherwise, then hands the bitmap to an ImageCallback in onPostExecute. doInBackground
 * reads the URL and file name, and when a cached copy exists it sends a HEAD request to compare
 * dates. downloadFile reads the whole body into memory, using Basic credentials taken from the
 * URL, decodes it and writes the bytes to the cache. onPostExecute reports success and clears the
 * fields, so each task serves one load.
 */
package com.galvera.Galvera.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.device.GalveraLog;
final class ImageDownloadTask extends AsyncTask
{
	private String						url				= null;
	/**
	 * Only its last path segment is used, as the name inside FileStorage.getImagesDir();
	 * "a/b/c.png" is cached as c.png.
	 */
	private String						filePath		= null;
	/**
	 * Set by decoding the cached file or by downloadFile.
	 */
	private Bitmap						bitmap			= null;
	private ImageCallback				callback		= null;
	private HttpURLConnection			connection		= null;
	@SuppressWarnings("unused")
	private boolean						cancelled		= false;

	public ImageDownloadTask(final ImageCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected final void onCancelled()
	{
		this.cancelled = true;
	}

	/**
	 * Returns null if the URL is malformed or cannot be opened. The request goes out when a header
	 * is first read.
	 */
	private HttpURLConnection openHeadConnection(final String url)
	{
		HttpURLConnection headCon = null;
		try
		{
			// Redirect following is process-wide and affects every HttpURLConnection; the URL's
			// credentials go to this connection only.
			HttpURLConnection.setFollowRedirects(true);
			final URL imgUrl = new URL(url);
			headCon = (HttpURLConnection) imgUrl.openConnection();
			addCredentials(headCon, ImageLoader.parseUrlCredentials(url));
			headCon.setRequestMethod("HEAD");
		}
		catch (final Exception e)
		{
			new StringBuilder().append("Error opening head connection: ")
					.append(e.getMessage()).toString();
		}

		return headCon;
	}

	/**
	 * A null list, as parseUrlCredentials returns for URLs without user info, sends no header.
	 * Otherwise "user:pass" goes out Base64-encoded without line breaks.
	 */
	private static void addCredentials(final HttpURLConnection con, final ArrayList credentials)
	{
		if (credentials != null)
		{
			final String auth = credentials.get(0) + ":" + credentials.get(1);
			con.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
		}
	}

	private static boolean isNotModified(final HttpURLConnection headCon)
	{
		try
		{
			if (headCon.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED)
			{
				return true;
			}
		}
		catch (final Exception e)
		{
			new StringBuilder().append(
					"Error getting remote file changed status: ")
					.append(e.getMessage()).toString();
		}

		return false;
	}

	/**
	 * getLastModified gives 0 when the header is missing. That result and any error map to null,
	 * meaning the remote date is unknown.
	 */
	private static Date getLastModified(final HttpURLConnection headCon)
	{
		Date lastModified = null;
		long lastModifiedLong = -1;
		try
		{
			lastModifiedLong = headCon.getLastModified();
		}
		catch (final Exception e)
		{
			new StringBuilder().append("Error fetching last-modified info: ")
					.append(e.getMessage()).toString();
		}

		if (lastModifiedLong > 0)
		{
			lastModified = new Date(lastModifiedLong);
		}
		return lastModified;
	}

	/**
	 * Returns true once the body has been read, even if decoding gave a null bitmap. It returns
	 * false for a malformed URL or a failed read or write.
	 */
	private boolean downloadFile(final String fileUrl, final String filePath)
	{
		System.currentTimeMillis();

		InputStream input = null;
		URL imgUrl = null;

		try
		{
			imgUrl = new URL(fileUrl);
		}
		catch (final Exception e2)
		{
			GalveraLog.error(new StringBuilder().append("Problems with url: ")
					.append(e2.getMessage()).toString());
			this.onCancelled();
			return false;
		}

		try
		{
			this.connection = (HttpURLConnection) imgUrl.openConnection();
			addCredentials(this.connection, ImageLoader.parseUrlCredentials(fileUrl));
			this.connection.setUseCaches(false);
			this.connection.setConnectTimeout(10000);
			this.connection.setReadTimeout(10000);
			this.connection.connect();
		}
		catch (final Exception e2)
		{
			GalveraLog.error(new StringBuilder().append("Problems opening connection: ")
					.append(e2.getMessage()).toString());
		}

		if (this.connection != null)
		{
			try
			{
				// The data is read through this.connection, so the timeouts above apply to it.
				input = new BufferedInputStream(this.connection.getInputStream());
			}
			catch (final Exception e2)
			{
				GalveraLog.error(new StringBuilder().append("Problems opening stream: ")
						.append(e2.getMessage()).toString());
			}

			final ByteArrayOutputStream output = new ByteArrayOutputStream();

			this.onCancelled();

			// Reads in 1024-byte chunks, publishing an empty progress event per chunk, and buffers
			// everything before decoding.
			final byte[] data = new byte[1024];
			int count = 0;
			try
			{
				while ((count = input.read(data)) != -1)
				{
					this.publishProgress(new Void[0]);
					output.write(data, 0, count);
				}

				this.bitmap = BitmapFactory
						.decodeStream(new ByteArrayInputStream(output
								.toByteArray()));

				// Without a file name, the image is decoded but not cached.
				if (filePath != null)
				{
					final OutputStream outputStream = FileStorage.openOutputStream(
							FileStorage.getImagesDir() + "/" + new File(filePath).getName()
							);
					outputStream.write(output.toByteArray());
					outputStream.flush();
					outputStream.close();
				}
			}
			catch (final Exception e)
			{
				GalveraLog.error(new StringBuilder()
						.append("Problems downloading file: ")
						.append(e.getMessage()).toString());
				return false;
			}

			try
			{
				output.flush();
				output.close();
				input.close();
			}
			catch (final Exception e2)
			{
				new StringBuilder().append("Problems closing connection: ")
						.append(e2.getMessage()).toString();
			}

			System.currentTimeMillis();
			return true;
		}
		return false;
	}

	@Override
	protected final void onPostExecute(final Object result)
	{
		final Boolean loaded = (Boolean) result;
		if (loaded && this.callback != null)
		{
			this.callback.onImageLoaded(this.url, this.bitmap);
		}
		this.url = null;
		this.callback = null;
		this.connection = null;
		this.callback = null;
	}

	@Override
	protected final Object doInBackground(
	final Object[] params)
	{
		// DownloadStarter passes the arguments as a String[] (the task is a raw AsyncTask, so
		// separate String arguments would arrive as an Object[]), so this cast holds.
		final String[] urls = (String[]) params;
		if (urls != null)
		{
			if (urls.length > 0)
			{
				this.url = urls[0];
			}
			if (urls.length > 1)
			{
				this.filePath = urls[1];
			}
		}

		final boolean areCachesAvailable = filePath != null
				&& FileStorage.exists(FileStorage.getImagesDir() + "/"
				+ new File(this.filePath).getName());
		if (areCachesAvailable
				&& FileStorage.exists(FileStorage.getImagesDir() + "/"
				+ new File(this.filePath).getName()))
		{
			// Check changed
			final HttpURLConnection headCon = this.openHeadConnection(url);
			final Date remoteLastModifiedInfo = getLastModified(headCon);
			final boolean remoteNotModified = isNotModified(headCon);
			final Date localLastModifiedInfo = FileStorage
					.getLastModified(FileStorage.getImagesDir() + "/"
					+ new File(this.filePath).getName());
			// The cached file is used only if it is non-empty, the HEAD answer was not 304, and
			// the local date exists and is not before the remote one, or the remote date is
			// unknown. For example, a remote date one hour after the local file's leads to a fresh
			// download.
			if (FileStorage.getFileSize(FileStorage.getImagesDir() + "/"
					+ new File(this.filePath).getName()) > 0
					&& remoteNotModified == false && localLastModifiedInfo != null
					&& (remoteLastModifiedInfo == null || !localLastModifiedInfo
					.before(remoteLastModifiedInfo)))
			{
				this.bitmap = BitmapFactory.decodeFile(FileStorage.getImagesDir()
						+ "/" + new File(this.filePath).getName());
				return true;
			}
		}
		// Reached when there is no cached copy or it failed the check.
		if (this.downloadFile(this.url, this.filePath))
		{
			return true;
		}
		return false;
	}
}
