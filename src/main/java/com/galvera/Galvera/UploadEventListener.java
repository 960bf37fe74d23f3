/*
 * Turns upload lifecycle callbacks into app-wide events. When a session is received, makes
 * progress or completes, the video id is read from the session JSON. It is then dispatched through
 * GalveraActivityCallbacks as UPLOAD_DID_START, UPLOAD_DID_PROGRESS (with the progress value) or
 * UPLOAD_DID_COMPLETE. Session and item failures are logged as errors with the session id. Upload
 * start, item progress and item completion only format messages.
 */
package com.galvera.Galvera;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadListener;
import com.galvera.Galvera.communication.upload.UploadSession;
import com.galvera.Galvera.device.GalveraLog;
final class UploadEventListener implements UploadListener {
	final GalveraCore host;
	UploadEventListener (GalveraCore host) {
		this.host = host;
	}
	
	@Override
    public void onUploadStarted(UploadSession session) {
		// message is built but not logged
		new StringBuilder("Upload started for session ").append(session.sessionInfo.sessionId).toString();
	}
	@Override
    public void onUploadSessionReceived(UploadSession session) {
		try {
			// The id is read from video.id in the session JSON. If either key is missing or has
			// the wrong type, the JSON exception is printed and no event is dispatched; the
			// progress and completion handlers below behave the same way.
			int videoId = session.sessionData.getJson().getJSONObject("video").getInt("id");
			GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_START, videoId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
    public void onUploadProgress(UploadSession session) {
		try {
			int videoId = session.sessionData.getJson().getJSONObject("video").getInt("id");
			GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_PROGRESS, videoId, session.getProgress());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
    public void onUploadFailed(UploadSession session, Exception e) {
		// String concatenation prints a null exception message as the text "null".
		GalveraLog.error("Upload failed for session " + session.sessionInfo.sessionId + " " + e.getMessage());
	}
	@Override
    public void onUploadCompleted(UploadSession session) {
		try {
			int videoId = session.sessionData.getJson().getJSONObject("video").getInt("id");
			GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_COMPLETE, videoId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
    public void onItemUploadProgress(UploadItem item) {
		// message is built but not logged
		new StringBuilder("Upload progress item ").append(item.fileType.name()).append(": ")
				.append(item.totalBytes == 0 ? 0.0 : (double) item.completedBytes / item.totalBytes).toString();
	}
	@Override
    public void onItemUploadFailed (UploadItem item, Exception e) {
		GalveraLog.error("Upload failed for session item " + item.session.sessionInfo.sessionId + " " + item.fileType.fileName + " " + e.getMessage());
	}
	@Override
    public void onItemUploadCompleted(UploadItem item) {
		// messages are built but not logged
		new StringBuilder("Upload completed for session item ").append(item.session.sessionInfo.sessionId).append(" ")
				.append(item.fileType.fileName).toString();
		item.metadata.toString();
	}
}
