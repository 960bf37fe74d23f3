package com.galvera.Galvera.communication.upload;

/**
 * An interface used to recieve most critical events when processing upload requests.
 */
public interface UploadCallback {

    /**
     * Updates progress as bytes are uploaded.
     * 
     * @param bytes Total bytes uploaded so far.
     */
    void onProgress(long bytes);

    /**
     * To be notified when parts of the file are merged and ready to be uploaded.
     * 
     * @param count Total parts.
     * @param path Absolute file path.
     */
    void onFileReady(int count, String path);

    /**
     * Will be called if files cannot be merges due to errors.
     * 
     * @param why Exception describing the error.
     */
    void onFailure(Exception why);
}
