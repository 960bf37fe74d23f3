/*
 * Reports upload lifecycle callbacks from sessions and their items. The session-started, progress
 * and completed callbacks read the server-assigned video id from the session JSON and dispatch the
 * matching UPLOAD_DID_* event to activity callbacks. Failures of a session or item are logged as
 * errors with the session id and the exception message.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadListener;
import com.galvera.Galvera.communication.upload.UploadSession;
import com.galvera.Galvera.device.GalveraLog;
final class UploadEventReporter implements UploadListener {
	final Object galvera;

	UploadEventReporter(Object galveraCore) {
		galvera = galveraCore;
	}

	@Override
	public final void onUploadStarted(UploadSession upload) {
		new StringBuilder("Upload started for session ").append(upload.sessionInfo.sessionId).toString();
	}

	@Override
	public final void onUploadSessionReceived(UploadSession upload) {
		try {
			// The id comes from the JSON path video.id, so {"video":{"id":42}} yields 42; a
			// missing "video" object or a non-numeric id throws, and the catch prints the trace
			// without dispatching.
			int videoId = upload.sessionData.getJson().getJSONObject("video").getInt("id");
			GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_START, videoId);
		} catch (Exception jse) {
			jse.printStackTrace();
		}
	}

	@Override
	public final void onUploadProgress(UploadSession upload) {
		try {
			int videoId = upload.sessionData.getJson().getJSONObject("video").getInt("id");
			// Progress is sent together with the video id, so listeners can tell concurrent
			// uploads apart; the same video.id lookup and catch apply.
			GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_PROGRESS, videoId, upload.getProgress());
		} catch (Exception jse) {
			jse.printStackTrace();
		}
	}

	@Override
	public final void onUploadFailed(UploadSession upload, Exception restException) {
		// restException must be non-null here, since its message is read to build the log line.
		GalveraLog.error(new StringBuilder("Upload failed for session ").append(upload.sessionInfo.sessionId).append(" ").append(restException.getMessage()).toString());
	}

	@Override
	public final void onUploadCompleted(UploadSession upload) {
		try {
			// Completion is dispatched only when video.id can be read; otherwise the stack trace
			// is printed and no completion event is sent.
			int videoId = upload.sessionData.getJson().getJSONObject("video").getInt("id");
			GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_COMPLETE, videoId);
		} catch (Exception jse) {
			jse.printStackTrace();
		}
	}

	@Override
	public final void onItemUploadProgress(UploadItem itemUpload) {
		new StringBuilder("Upload progress item ").append(itemUpload.fileType.name()).append(": ").append(itemUpload.totalBytes == 0 ? 0.0 : (double) itemUpload.completedBytes / (double) itemUpload.totalBytes).toString();
	}

	@Override
	public final void onItemUploadFailed(UploadItem itemUpload, Exception restException) {
		// The item's owning session supplies the session id, and the file type's fileName names
		// the part that failed.
		GalveraLog.error(new StringBuilder("Upload failed for session item ").append(itemUpload.session.sessionInfo.sessionId).append(" ").append(itemUpload.fileType.fileName).append(" ").append(restException.getMessage()).toString());
	}

	@Override
	public final void onItemUploadCompleted(UploadItem itemUpload) {
		new StringBuilder("Upload completed for session item ").append(itemUpload.session.sessionInfo.sessionId).append(" ").append(itemUpload.fileType.fileName).toString();
		itemUpload.metadata.toString();
	}
}
