/*
 * Holds one prefetched file, kept in the cache directory under its key as the file name, and tells
 * its registered listeners when the file is ready or has failed. It is the transfer listener for
 * its own download: a finished transfer hands an input stream to SaveTask, which copies it into
 * the file on a background thread, clears the loading flag and then notifies listeners. While
 * loading is set, or when the name resolves outside the cache directory, createResponse gives no
 * response; otherwise it serves the file to a WebView.
 */
package com.galvera.Galvera.communication.prefetch;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.WebResourceResponse;

import com.galvera.Galvera.utils.Features;
import com.galvera.Galvera.communication.http.TransferListener;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.core.ApiConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CachedResource implements TransferListener {
	/**
	 * Guarded by synchronizing on the list itself; notifications walk over copies so listeners can
	 * remove themselves meanwhile.
	 */
	ArrayList<PrefetchListener> listeners = new ArrayList<PrefetchListener>();
	String fileName, mimeType, url, remoteMd5;

	/**
	 * Set while a download runs; createResponse returns null until SaveTask clears it after a
	 * complete write.
	 */
	boolean loading = false;

	private File file;

	protected CachedResource() {}

	public final void removeListener(PrefetchListener listener) {
		synchronized (listeners) {
			this.listeners.remove(listener);
		}
	}

	public final String getPath() {
		return Features.getCacheDirectory() + "/" + fileName;
	}

	/**
	 * Built once from fileName on the first call and reused afterwards.
	 */
	public final File getFile() {
		if (file == null) {
			file = new File(getPath());
		}
		return file;
	}

	/**
	 * Compares canonical paths, so names with ".." segments or links that lead out of the cache
	 * directory fail, and the length check also rejects a name that resolves to the directory
	 * itself. Any IOException counts as outside.
	 */
	private boolean isInCacheDirectory() {
		try {
			String base = new File(Features.getCacheDirectory() + "/").getCanonicalPath();
			String target = getFile().getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix) && target.length() > prefix.length();
		} catch (IOException e) {
			return false;
		}
	}

	protected final void notifyReady() {
		synchronized (listeners) {
			// listeners may remove themselves while being notified
			for (PrefetchListener listener : new ArrayList<PrefetchListener>(listeners)) {
				listener.onReady(this);
			}
		}
	}

	private void notifyFailed(Exception exception) {
		synchronized (listeners) {
			for (PrefetchListener listener : new ArrayList<PrefetchListener>(listeners)) {
				listener.onFailed(this, exception);
			}
		}
	}

	/**
	 * Gives null while loading, when the path lies outside the cache directory, or when the file
	 * cannot be opened, since FileInputStream throws before the response is built.
	 */
	public final WebResourceResponse createResponse() {
		if (this.loading)
			return null;

		if (!isInCacheDirectory())
			return null;

		WebResourceResponse response = null;
		try {
			response = new WebResourceResponse(this.mimeType, "UTF-8", new FileInputStream(getFile()));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// setResponseHeaders is looked up by reflection
				Method method = null;
				try {
					method = WebResourceResponse.class.getMethod("setResponseHeaders", Map.class);
				} catch (Exception e) {
				}
				HashMap<String, String> map = new HashMap<String, String>();
				// Lets pages from any origin read the cached body.
				map.put("Access-Control-Allow-Origin", "*");
				try {
					method.invoke(response, map);
				} catch (Exception e) {
					GalveraLog.error("Could not set headers for webresource");
					e.printStackTrace();
				}
			}
			new StringBuilder("Using WebResourceResponse for ").append(
					this.fileName).toString();
		} catch (FileNotFoundException e) {
		}
		return response;
	}

	@Override
	public final void onError(Exception exception) {
		GalveraLog.info("Prefetch for " + this.fileName
				+ " received an error " + exception.getMessage());
		notifyFailed(exception);
	}

	final class SaveTask extends AsyncTask<Void, Void, Void> {
		private InputStream stream;

		public SaveTask(InputStream stream) {
			this.stream = stream;
		}

		/**
		 * Copies in 1024-byte chunks; a failure part way through leaves loading set and reports
		 * the IOException instead of ready. Both streams are closed in every case.
		 */
		private Void saveToFile() {
			new StringBuilder("Prefetch data received for ").append(
					CachedResource.this.fileName).append(" saving to ").append(
					CachedResource.this.getFile().getAbsolutePath());
			OutputStream os = null;
			try {
				if (!CachedResource.this.isInCacheDirectory()) {
					notifyFailed(new IOException("Invalid cache file name: " + CachedResource.this.fileName));
					return null;
				}
				os = new FileOutputStream(CachedResource.this.getFile());
				byte[] buffer = new byte[1024];
				int len;
				while ((len = this.stream.read(buffer)) != -1) {
					os.write(buffer, 0, len);
				}
				// Cleared before notifying so listeners that call createResponse at once get the
				// file.
				CachedResource.this.loading = false;
				notifyReady();
			} catch (IOException e) {
				notifyFailed(e);
			} finally {
				if (this.stream != null) {
					try {
						this.stream.close();
					} catch (IOException ignored) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException ignored) {
					}
				}
			}
			return null;
		}

		protected final Void doInBackground(Void[] params) {
			return saveToFile();
		}
	}

	@Override
	public final void onProgress(long l) {}

	@Override
	public final void onComplete(Object o) {
		final InputStream stream = (InputStream) o;
		ApiConfig.getHandler().post(new Runnable() {
			@Override
			public final void run() {
				new SaveTask(stream).execute(new Void[0]);
			}
		});
	}
}
