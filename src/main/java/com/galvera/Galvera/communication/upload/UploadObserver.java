/*
 * Callbacks for upload progress at two levels, session and item; in the code here, UploadItem
 * raises the item events through itemObserver.
 */
package com.galvera.Galvera.communication.upload;

public interface UploadObserver {
	void onUploadStarted(UploadSession session);
	void onUploadSessionReceived(UploadSession session);
	void onUploadCompleted(UploadSession session);
	void onItemUploadCompleted(UploadItem item);
	void onUploadProgress(UploadSession session);
	void onItemUploadProgress(UploadItem item);
	void onUploadFailed(UploadSession session, Exception e);
	void onItemUploadFailed(UploadItem item, Exception e);
}
