/*
 * Turns a downloaded entry's outcome into a result object in the owner's shared results array. It
 * then lowers PrefetchManager.pendingCount and reports the array when the count reaches zero.
 */
package com.galvera.Galvera.communication.prefetch;

import org.json.JSONObject;

final class UpdateResultListener implements PrefetchListener {
	final UpdateCheckCallback owner;

	UpdateResultListener(UpdateCheckCallback owner) {
		this.owner = owner;
	}

	public void onEntryReady(PrefetchEntry entry) {
		try {
			JSONObject result = new JSONObject();
			result.put("updated", true);
			result.put("file", owner.fileInfo);
			result.put("base", owner.base);
			owner.results.put(result);
		} catch (Exception e) { }
		// This runs even when building the result failed, keeping the count in step with the
		// manifest's files.
		PrefetchManager.pendingCount--;
		if (PrefetchManager.pendingCount == 0 && owner.callback != null) {
			owner.callback.onManifestLoaded(owner.results);
		}
	}

	public void onEntryError(PrefetchEntry entry, Exception error) {
		try {
			JSONObject result = new JSONObject();
			// Falls back to the cause's message. If both are null, JSONObject.put with a null
			// value removes the key, so the result has no "error" field.
			String msg = error.getMessage();
			if (msg == null && error.getCause() != null) {
				msg = error.getCause().getMessage();
			}
			result.put("error", msg);
			result.put("updated", false);
			result.put("file", this.owner.fileInfo);
			result.put("base", this.owner.base);
			this.owner.results.put(result);
		} catch (Exception e) { }
		PrefetchManager.pendingCount--;
		if (PrefetchManager.pendingCount == 0 && this.owner.callback != null) {
			this.owner.callback.onManifestLoaded(this.owner.results);
		}
	}
}
