package com.galvera.Galvera.communication.upload;

import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.RequestMethod;
import com.galvera.Galvera.core.UploadSessionData;
import com.galvera.Galvera.core.sessions.ClipSource;
import com.galvera.Galvera.core.sessions.Session;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an upload bundle. Each bundle has one session.
 * 
 */
public final class UploadSession {

    /**
     * Upload listeners to be used with this session.
     */
    ArrayList<UploadListener> listeners = new ArrayList<UploadListener>();

    /**
     * Related session.
     */
    public Session source;

    /**
     * List of items that this session uploads;
     */
    public ArrayList<UploadItem> items = new ArrayList<UploadItem>();

    /**
     * Current state of the upload session, used for resuming.
     */
    public UploadState state;

    /**
     * Session bundle data after upload started.
     */
    public UploadSessionData sessionData;

    /**
     * Constructs a new session.
     * 
     * @param source Session to be uploaded.
     */
    protected UploadSession(Session source) {

        this.source = source;
        // A new session starts in INTIAL; start() moves it to STARTED, and fromJson() overwrites
        // it with the stored status.
        this.state = UploadState.INTIAL;
    }

    /**
     * Calculates and returns how much data has been uploaded total.
     * 
     * @return Long value containing total count of bytes.
     */
    public final long getBytesCompleted() {

        // Items that have not yet reported progress add 0, so the sum is only what has been
        // reported so far.
        long bytes = 0;

        for (final UploadItem item : this.items) {
            bytes += item.bytesCompleted;
        }

        return bytes;
    }

    /**
     * Calculates and returns how much data should be uploaded.
     * 
     * @return Long value containing total count of bytes.
     */
    public final long getBytesTotal() {

        long bytes = 0;

        for (final UploadItem item : this.items) {
            bytes += item.bytesTotal;
        }

        return bytes;
    }

    /**
     * Calculates and returns the upload completion ratio.
     * 
     * @return Double value describing the ratio.
     */
    public final double getProgress() {

        // Bytes total is recomputed on each call by summing every item, so it follows items added
        // after start.
        final long bytesTotal = this.getBytesTotal();

        // With no items, or with items that have no known size, this returns 0 rather than
        // dividing by zero.
        if (bytesTotal == 0) {
            return 0;
        }

        // Example: 250 of 1000 bytes gives 0.25. The ratio can go above 1 if completed counts ever
        // exceed totals.
        return (double) this.getBytesCompleted() / (double) bytesTotal;
    }

    /**
     * Adds a new listener for the upload session.
     * 
     * @param listener Listener to be added.
     */
    public final void addListener(final UploadListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Resets the session data.
     */
    public final void reset() {

        // Listeners are cleared and items are detached from the forwarder, but the items
        // themselves, the state and the session data are kept.
        this.listeners.clear();

        for (final UploadItem item : this.items) {
            item.listener = null;
        }
    }

    private UploadListener defaultListener = null;

    /**
     * Lazily creates one forwarder, which is shared by every item of this session.
     */
    private UploadListener getDefaultListener() {
        if (this.defaultListener == null) {
            this.defaultListener = new SessionEventForwarder(this);
        }

        return this.defaultListener;
    }

    /**
     * Starts uploading the session. This will create the upload items in the bundle and send a
     * request to backend. It will fire the callbacks when session id is received.
     */
    public final void start() {

        // Listeners are told about the start before any items exist or any request is sent.
        this.state = UploadState.STARTED;

        for (final UploadListener listener : this.listeners) {
            listener.onUploadStarted(this);
        }

        final JSONObject json = new JSONObject();

        // Items are built only on a first start. Items restored by fromJson() or left from an
        // earlier start are reused, which keeps start() from adding duplicates.
        if (this.items.size() == 0) {
            final ClipSource videoClip = this.source.getVideoSource();
            final ClipSource otherClip = this.source.getOtherSource();

            if (videoClip != null) {

                // Add video clip.
                {
                    final UploadItem item = new UploadItem(this, videoClip);
                    item.listener = this.getDefaultListener();
                    this.items.add(item);
                }

                // Add thumbnail.
                {
                    // A thumbnail is added only when a video clip exists and the source holds at
                    // least one thumbnail.
                    if (this.source.getSources(ClipSource.THUMBNAIL).size() > 0) {
                        final UploadItem item = new UploadItem(this, ClipSource.THUMBNAIL);
                        item.listener = this.getDefaultListener();
                        this.items.add(item);
                    }
                }
            }

            if (otherClip != null) {
                final UploadItem item = new UploadItem(this, otherClip);
                item.listener = this.getDefaultListener();
                this.items.add(item);
            }
        }

        // If a put fails, the exception is swallowed and the partial JSON is still posted.
        try {
            json.put("id", this.source.getId());
            json.put("client_metadata", this.source.getClientMetadata());
            json.put("developer_metadata", this.source.getDeveloperMetadata());

            final JSONArray files = new JSONArray();
            for (final UploadItem item : this.items) {
                files.put(item.clipSource.getIdentifier());
            }
            json.put("files", files);
        } catch (final JSONException e) {}

        (new StringBuilder("Post session data ")).append(json.toString()).toString();
        // Items begin uploading only after this POST succeeds; see SessionPostCallback.onSuccess.
        ApiClient.request(RequestMethod.POST, "/sessions", json, new SessionPostCallback(this));
    }

    /**
     * Converts this session to json object.
     * 
     * @return A JSONObject representation of this session data.
     */
    public final JSONObject toJson() {

        final JSONObject json = new JSONObject();

        try {

            // An upload in progress is stored as resumed.

            switch (this.state) {
                // An upload in progress is stored as RESUMED, so after a restore it never looks as
                // if it is still running.
                case UPLOADING:
                    json.put("status", UploadState.RESUMED.name());
                    break;
                default:
                    json.put("status", this.state.name());
            }

            final JSONArray itemArray = new JSONArray();

            for (final UploadItem item : this.items) {
                itemArray.put(item.toJson());
            }

            json.put("upload_items", itemArray);
            if (this.sessionData != null) {
                json.put("upload_session_data", this.sessionData.toJson());
            }

        } catch (final JSONException e) {}

        return json;
    }

    /**
     * Takes a JSON representation of this session from storage and continues in a state where it
     * was last stored.
     * 
     * @param json Json object that has been stored for this session.
     */
    public final void fromJson(final JSONObject json) {
        try {
            // An unknown status makes valueOf throw an IllegalArgumentException, which the
            // JSONException catch does not handle.
            this.state = UploadState.valueOf(json.getString("status"));
            final JSONArray items = json.getJSONArray("upload_items");
            // Items are appended to any existing ones, so calling this twice duplicates the items.
            for (int i = 0; i < items.length(); i += 1) {
                final JSONObject item = items.getJSONObject(i);

                final UploadItem temp = new UploadItem(this, item);
                temp.listener = this.getDefaultListener();
                this.items.add(temp);
            }

            // If a JSON error occurs partway through, the items read before it stay added.
            if (json.has("upload_session_data")) {
                this.sessionData = new UploadSessionData(json.getJSONObject("upload_session_data"));
            }
        } catch (final JSONException ex) {

        }
    }
}
