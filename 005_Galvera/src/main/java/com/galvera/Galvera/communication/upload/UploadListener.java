package com.galvera.Galvera.communication.upload;

/**
 * An interface to implement for listening to upload session events.
 */
public interface UploadListener {
    /**
     * Fired when upload starts.
     * 
     * @param session Session which started the upload.
     */
    void onUploadStarted(UploadSession session);

    /**
     * Fired when the server returns session data.
     * 
     * @param session Session for which the data are sent from server.
     */
    void onUploadSessionReceived(UploadSession session);

    /**
     * Fired when all items in an upload complete.
     * 
     * @param session Session which has finished.
     */
    void onUploadCompleted(UploadSession session);

    /**
     * Fired when an item has finished it's upload.
     * 
     * @param item Item which has finished its upload.
     */
    void onItemUploadCompleted(UploadItem item);

    /**
     * Fired periodically to get progress update for upload bundle operations.
     * 
     * @param source Source which is being uploaded.
     */
    void onUploadProgress(UploadSession source);

    /**
     * Fired periodically to get progress update for file upload operations.
     * 
     * @param item Track currently handling upload operation.
     */
    void onItemUploadProgress(UploadItem item);

    /**
     * Fired at the moment upload to backend error occurs.
     * 
     * @param session Session which has failed uploading.
     * @param ex Exception describing the failure.
     */
    void onUploadFailed(UploadSession session, Exception ex);

    /**
     * Fired when file cannot be uploaded due to an error.
     * 
     * @param item File upload item which has failed.
     * @param ex Exception describing the failure. Can be null as there might not be an exception
     *            linked.
     */
    void onItemUploadFailed(UploadItem item, Exception ex);
}
