package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.data.Resource;

import org.json.JSONObject;

/**
 * An object to handle callbacks for post requests targeted to create a session.
 */
final class SessionPostCallback implements ApiCallback {

    final UploadSession session;

    /**
     * Constructs a new callback handler for session creation requests.
     * 
     * @param session Session that has been created before the request.
     */
    SessionPostCallback(final UploadSession session) {
        this.session = session;
    }

    /**
     * If post fails, notify any listeners.
     * 
     * @param ex Exception that has caused the failure.
     */
    public final void onFailure(final Exception ex) {
        // Forward data to any listeners.
        for (final UploadObserver listener : this.session.listeners) {
            listener.onUploadFailed(this.session, ex);
        }
    }

    /**
     * Don't handle progress for post requests.
     * 
     * @param bytes Bytes read so far.
     */
    public final void onProgress(final long bytes) {
    }

    /**
     * If post succeeds, store the returned session data and start uploading the items.
     * 
     * @param data JSONObject describing the session.
     */
    public final void onSuccess(final Object data) {
        // The response is assumed to be a JSONObject. Any other type throws a ClassCastException.
        final JSONObject json = (JSONObject) data;

        // Session data must be stored before the items start, because the item targets may depend
        // on it.
        this.session.sessionData = new Resource(json);

        for (final UploadObserver listener : this.session.listeners) {
            listener.onUploadSessionReceived(this.session);
        }
        // Every item is started, including items restored as completed.
        for (final UploadItem item : this.session.items) {
            item.sendChunk();
        }
    }
}
