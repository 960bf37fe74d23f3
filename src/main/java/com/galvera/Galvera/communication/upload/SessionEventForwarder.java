package com.galvera.Galvera.communication.upload;

/**
 * An object to forward upload item events to listeners of an upload session.
 */
final class SessionEventForwarder implements UploadListener {

    final UploadSession session;

    /**
     * Constructs a new forwarder for UploadItem callbacks.
     * 
     * @param session Related session.
     */
    SessionEventForwarder(final UploadSession session) {
        this.session = session;
    }

    public void onUploadStarted(final UploadSession session) {}

    public void onUploadSessionReceived(final UploadSession session) {}

    public void onUploadCompleted(final UploadSession session) {}

    /**
     * Completed fires for every item completion, including on a session with no items, where the
     * check is trivially true.
     */
    public void onItemUploadCompleted(final UploadItem item) {
        for (final UploadObserver listener : this.session.listeners) {
            listener.onItemUploadCompleted(item);
        }

        boolean completed = true;
        // Completion is judged from every item's state, so the session finishes only after the
        // last item reaches COMPLETED.
        for (final UploadItem temp : this.session.items) {
            completed = completed && temp.status == UploadSession.UploadStatus.COMPLETED;
        }

        if (completed) {
            for (final UploadObserver listener : this.session.listeners) {
                listener.onUploadCompleted(this.session);
            }
        }
    }

    public void onUploadProgress(final UploadSession session) {}

    /**
     * Every item progress event is also reported as session progress, so listeners can recompute
     * getProgress().
     */
    public void onItemUploadProgress(final UploadItem item) {
        for (final UploadObserver listener : this.session.listeners) {
            listener.onItemUploadProgress(item);
        }

        for (final UploadObserver listener : this.session.listeners) {
            listener.onUploadProgress(this.session);
        }
    }

    public void onUploadFailed(final UploadSession session, final Exception ex) {
    }

    /**
     * An item failure is forwarded only per item; onUploadFailed is never fired from here.
     */
    public void onItemUploadFailed(final UploadItem item, final Exception ex) {
        for (final UploadObserver listener : this.session.listeners) {
            listener.onItemUploadFailed(item, ex);
        }
    }
}
