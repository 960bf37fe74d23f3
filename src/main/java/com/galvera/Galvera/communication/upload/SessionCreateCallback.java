/*
 * Handles the reply to creating an upload session. On success the JSON result becomes the
 * session's Resource, each listener learns of the session, and only then does each item start
 * sending. On failure each listener gets onUploadFailed and no item is started.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.data.Resource;
import com.galvera.Galvera.communication.http.ApiCallback;

import org.json.JSONObject;

final class SessionCreateCallback implements ApiCallback {
	final UploadSession session;

	SessionCreateCallback(UploadSession session) {
		this.session = session;
	}

	@Override
	public void onSuccess(Object result) {
		JSONObject data = (JSONObject) result;
		this.session.sessionData = new Resource(data);
		final int length = this.session.listeners.size();
		for (int i = 0; i < length; i++) {
			final UploadObserver listener = this.session.listeners.get(i);
			listener.onUploadSessionReceived(this.session);
		}
		for (UploadItem item : this.session.items) {
			item.sendChunk();
		}
	}

	@Override
	public void onFailure(Exception e) {
		for (UploadObserver listener : this.session.listeners) {
			listener.onUploadFailed(this.session, e);
		}
	}

	@Override
	public void onProgress(long bytes) {
	}
}
