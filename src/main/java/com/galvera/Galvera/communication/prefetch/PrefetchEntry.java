/*
 * Represents one prefetched file keyed by name. It locates that file under the prefetch directory,
 * serves it to a WebView once it is no longer pending, and acts as the HTTP callback for its
 * download. A successful response hands the stream to PrefetchStarter on the main thread, which
 * starts a FileWriteTask; ready or error outcomes then reach the registered PrefetchListeners.
 */
package com.galvera.Galvera.communication.prefetch;

import android.webkit.WebResourceResponse;

import com.galvera.Galvera.communication.http.PrefetchResourceCallback;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

public final class PrefetchEntry implements PrefetchResourceCallback {
	String mimeType;
	String fileName;
	String etag;
	String url;
	boolean pending;
	ArrayList<PrefetchListener> listeners = new ArrayList<PrefetchListener>();
	private File file;

	protected PrefetchEntry() { }

	public void removeListener(PrefetchListener listener) {
		listeners.remove(listener);
	}

	public String getPath() {
		return FileStorage.getPrefetchDir() + "/" + this.fileName;
	}

	public File getFile() {
		if (this.file == null) {
			this.file = new File(getPath());
		}
		return this.file;
	}

	protected void notifyReady() {
		// A copy is iterated because SelfRemovingListener removes itself from listeners during
		// this callback.
		for (PrefetchListener listener : new ArrayList<PrefetchListener>(listeners)) {
			listener.onEntryReady(this);
		}
	}

	private void notifyError(Exception exception) {
		for (PrefetchListener listener : new ArrayList<PrefetchListener>(listeners)) {
			listener.onEntryError(this, exception);
		}
	}

	public WebResourceResponse createWebResponse() {
		if (this.pending) {
			return null;
		}
		WebResourceResponse response = null;
		try {
			// A missing file yields a null response, the same as a pending entry.
			response = new WebResourceResponse(this.mimeType, "UTF-8", new FileInputStream(this.getFile()));
		} catch (FileNotFoundException e) { }
		return response;
	}

	public void onFailure(Exception exception) {
		GalveraLog.debug("Prefetch for " + this.fileName + " received an error " + exception.getMessage());
		notifyError(exception);
	}

	public void onProgress(long progress) { }

	public void onSuccess(Object data) {
		InputStream input = (InputStream)data;
		// Posted to the main thread because AsyncTask must be executed from that thread.
		Config.createMainHandler().post(new PrefetchStarter(this, input));
	}

}
