/*
 * Stores the manifest on PrefetchManager, sets pendingCount to the number of listed files, and,
 * for each file inside the prefetch directory, prepares its PrefetchEntry and starts an md5 check
 * through EtagCallback and UpdateCheckCallback. Every path a file can take lowers pendingCount by
 * one. The step that brings it to zero hands the shared results array to the ManifestCallback,
 * which may be null.
 */
package com.galvera.Galvera.communication.prefetch;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.data.FileStorage;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ManifestResponseHandler implements ApiCallback {
	final ManifestCallback callback;

	ManifestResponseHandler(ManifestCallback callback) {
		this.callback = callback;
	}

	/**
	 * Both paths are canonicalized so '..' segments resolve, and the base gets a trailing
	 * separator; with base '/p', name '../x' becomes '/x' and name '../p2/a' becomes '/p2/a', and
	 * both fail the '/p/' prefix test.
	 */
	private static boolean isInsideBaseDir(String name) {
		try {
			File base = new File(FileStorage.getPrefetchDir() + "/").getCanonicalFile();
			File target = new File(FileStorage.getPrefetchDir() + "/" + name).getCanonicalFile();
			String basePath = base.getPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return target.getPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public void onProgress(long progress) { }
	
	@Override
	public void onFailure(Exception exception) {
		if (callback != null) {
			this.callback.onManifestError(exception);
		}
	}
	
	@Override
	public void onSuccess(Object data) {
		JSONObject jsonObject = (JSONObject)data;
		
		// Save manifest as is
		PrefetchManager.manifest = jsonObject;
		
		JSONObject file;
		JSONArray updateResults = null;
		ManifestCallback mCallback = this.callback;
		try {
			String b = PrefetchManager.manifest.getString("b");
			updateResults = new JSONArray();
			JSONArray matches = null;
			matches = PrefetchManager.manifest.getJSONArray("f");
			PrefetchManager.pendingCount = matches.length();
			// With no files, nothing would ever lower the count, so completion is reported here.
			if (matches.length() == 0 && mCallback != null) {
				mCallback.onManifestLoaded(updateResults);
			}
			for (int i = 0; i < matches.length(); i++) {
				file = matches.getJSONObject(i);
				String name = file.getString("k");
				String url = file.getString("f");
				String mimeType = file.getString("mt");
				String md5 = file.getString("md5");
				if (!isInsideBaseDir(name)) {
					PrefetchManager.pendingCount--;
					if (PrefetchManager.pendingCount == 0 && mCallback != null) {
						mCallback.onManifestLoaded(updateResults);
					}
					continue;
				}
				// Relative URLs are joined to the manifest's "b" value by plain concatenation.
				if (!url.startsWith("http:") && !url.startsWith("https")) {
					url = b + url;
				}
				String content = name + " = " + url;
				PrefetchEntry entry = PrefetchManager.getOrCreateEntry(name);
				// While pending, createWebResponse returns null for this entry.
				entry.pending = true;
				entry.mimeType = mimeType;
				entry.url = url;
				UpdateCheckCallback updateCallback = new UpdateCheckCallback(
						md5, 
						entry, 
						file, 
						b, 
						updateResults, 
						mCallback);
				EtagCallback etagCallback = new EtagCallback(entry, updateCallback);
				FileStorage.computeMd5(entry.getPath(), etagCallback);
			}
		} catch (JSONException e) {
			// A missing or mistyped key ends the loop, but files whose checks already started
			// still finish them.
			if (mCallback != null) {
				mCallback.onManifestError(e);
			}
		}
	}
}
