/*
 * Handles the reply to the session-creation POST made in UploadSession.start. On success it stores
 * the JSON as the session's data, tells each listener the session arrived, then calls resumeUpload
 * on each item; on failure it only notifies listeners.
 */
package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.data.Resource;

import java.util.Iterator;

import org.json.JSONObject;

final class SessionCreateCallback implements ApiCallback {
	final UploadSession session;

	SessionCreateCallback(UploadSession session) {
		this.session = session;
	}

	/**
	 * Listeners are told before any item resumes, so sessionData is already set when they run.
	 */
	public final void onSuccess(Object responseJson) {
		final JSONObject json = (JSONObject) responseJson;
		session.sessionData = new Resource(json);
		Iterator i = session.listeners.iterator();
		while (i.hasNext()) {
			UploadListener listener = (UploadListener) i.next();
			listener.onUploadSessionReceived(session);
		}
		for (Iterator i2 = session.items.iterator(); i2.hasNext();) {
			UploadItem item = (UploadItem) i2.next();
			item.resumeUpload();
		}
	}

	public final void onFailure(Exception e) {
		Iterator i = session.listeners.iterator();
		while (i.hasNext()) {
			UploadListener listener = (UploadListener) i.next();
			listener.onUploadFailed(session, e);
		}
	}

	@Override
	public void onBytes(long bytesWritten) {
	}
}
