/*
 * Sits between each UploadItem and its session's listeners. Item progress, failure and completion
 * events go to every session listener, and the session-level callbacks it receives do nothing. On
 * progress it also sends a session-wide progress event. On completion it checks every item and
 * announces session completion once all are COMPLETED.
 */
package com.galvera.Galvera.communication.upload;

import java.util.Iterator;

import com.galvera.Galvera.communication.upload.UploadSession.UploadStatus;

final class ForwardingUploadListener implements UploadListener {
	final UploadSession session;

	ForwardingUploadListener(UploadSession session) {
		this.session = session;
	}

	public final void onUploadStarted(UploadSession session) {
	}

	public final void onUploadSessionReceived(UploadSession session) {
	}

	public final void onUploadProgress(UploadSession session) {
	}

	/**
	 * The item event goes to all listeners first, then the session event, so listeners already
	 * have the item's new count when they read getProgress.
	 */
	public final void onItemUploadProgress(UploadItem item) {
		Iterator i = session.listeners.iterator();
		while (i.hasNext()) {
			UploadListener listener = (UploadListener) i.next();
			listener.onItemUploadProgress(item);
		}
		i = session.listeners.iterator();
		while (i.hasNext()) {
			UploadListener listener = (UploadListener) i.next();
			listener.onUploadProgress(session);
		}
	}

	public final void onUploadFailed(UploadSession session, Exception e) {
	}

	public final void onItemUploadFailed(UploadItem item, Exception e) {
		Iterator i = session.listeners.iterator();
		while (i.hasNext()) {
			UploadListener listener = (UploadListener) i.next();
			listener.onItemUploadFailed(item, e);
		}
	}

	public final void onUploadCompleted(UploadSession session) {
	}

	public final void onItemUploadCompleted(UploadItem item) {
		Iterator i = session.listeners.iterator();
		while (i.hasNext()) {
			UploadListener listener = (UploadListener) i.next();
			listener.onItemUploadCompleted(item);
		}
		boolean completed = true;

		// With items COMPLETED, COMPLETED, UPLOADING the flag ends false and onUploadCompleted is
		// not sent.
		for (Iterator j = session.items.iterator(); j.hasNext();) {
			UploadItem item1 = (UploadItem) j.next();
			if (item1.status != UploadStatus.COMPLETED) {
				completed = false;
			}
		}

		if (completed) {
			Iterator k = session.listeners.iterator();
			while (k.hasNext()) {
				UploadListener listener = (UploadListener) k.next();
				listener.onUploadCompleted(session);
			}
		}

	}

}
