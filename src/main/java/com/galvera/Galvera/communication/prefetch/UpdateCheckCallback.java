/*
 * Decides for each manifest file whether to download it. When the etag computed for the local file
 * equals the manifest's md5, ignoring case, it records an unchanged result and finishes the entry
 * at once. Otherwise it attaches an UpdateResultListener and fetches the entry's URL with the
 * entry as the response handler.
 */
package com.galvera.Galvera.communication.prefetch;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ResponseHandler;
import com.galvera.Galvera.data.StringCallback;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateCheckCallback implements StringCallback {
	final String md5;
	final PrefetchEntry entry;
	final JSONObject fileInfo;
	final String base;
	final JSONArray results;
	final ManifestCallback callback;

	UpdateCheckCallback(
			String md5, 
			PrefetchEntry entry, 
			JSONObject file, 
			String base, 
			JSONArray results, 
			ManifestCallback callback) {
		this.md5 = md5;
		this.entry = entry;
		this.fileInfo = file;
		this.base = base;
		this.results = results;
		this.callback = callback;
	}

	public void onResult(String path, String etag) {
		// If etag provided and etags match md5 sums we dont have to update
		if (etag != null && md5.equalsIgnoreCase(etag)) {
			try {
				JSONObject result = new JSONObject();
				result.put("updated", false);
				result.put("file", this.fileInfo);
				result.put("base", this.base);
				this.results.put(result);
			} catch (Exception e) { }
			// Reached even if building the result failed, so the count below is still lowered.
			entry.pending = false;
			entry.notifyReady();
			PrefetchManager.pendingCount--;
			if (PrefetchManager.pendingCount == 0 && callback != null) {
				this.callback.onManifestLoaded(this.results);
			}
		}
		else {
			// Set listener with self-releasing semantics
			entry.listeners.add(
					new SelfRemovingListener(
							entry, 
							new UpdateResultListener(this))
					);
			// Pending stays set while the GET runs; FileWriteTask clears it once the file is written.
			HttpHelper.executeWithEntity(HttpMethod.GET, this.entry.url, (HttpEntity)null, (ResponseHandler)this.entry);
		}
	}
}
