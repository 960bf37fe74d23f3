package com.galvera.Galvera.communication.upload;

/**
 * Callbacks for a whole session and for individual items. Item events from items reach these
 * through ForwardingUploadListener.
 */
public interface UploadListener extends UploadObserver {

	public void onUploadStarted(UploadSession uploadSession);

	public void onUploadSessionReceived(UploadSession uploadSession);

	public void onUploadCompleted(UploadSession uploadSession);

	public void onItemUploadCompleted(UploadItem item);

	public void onUploadProgress(UploadSession uploadSession);

	public void onItemUploadProgress(UploadItem item);

	public void onUploadFailed(UploadSession uploadSession, Exception e);

	public void onItemUploadFailed(UploadItem item, Exception e);

}
