package com.galvera.Galvera.communication.http;

/**
 * Result of one request made through HttpHelper. The sub-interface a handler implements decides
 * which result type HttpAsyncTask hands to onSuccess.
 */
public interface ResponseHandler {
    void onSuccess(Object result);

    void onFailure(Exception e);

    /**
     * Bytes of the request body written so far (see ProgressOutputStream).
     */
    void onProgress(long bytes);
}
