package com.galvera.Galvera.communication.prefetch;

import org.json.JSONArray;

/**
 * ManifestCallback is a callback interface
 * used by ManifestResponseHandler to notify
 * when a Manifest is loaded, or when an error occurs
 */
public interface ManifestCallback {
	/**
	 * Receives one JSON result per settled file, with "updated", "file", "base" and, on error,
	 * "error".
	 */
	public void onManifestLoaded(JSONArray updateResults);
	public void onManifestError(Exception e);
}
