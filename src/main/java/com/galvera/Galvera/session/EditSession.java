/*
 * Represents one recording session kept in its own directory under the sessions root, holding file
 * lists per track type, two metadata objects, an upload session and a status. The constructor
 * restores state from data.json, discards sessions that were mid-upload or failed to restore, and
 * writes data.json back. startRecording and stopRecording drive a TrackMuxer registered per
 * revision. requestItem produces one file per track type by merging segments through MergeTask and
 * trimming to a maximum length through TrimTask, then answers the queued MergeCallbacks. Upload
 * and encoding events update status, save data.json and notify SessionListeners.
 */
package com.galvera.Galvera.session;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.communication.EncodingListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.communication.DeviceSettings;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.communication.upload.UploadObserver;
import com.galvera.Galvera.communication.upload.UploadSession;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.encoding.TrackMuxer;
import com.galvera.Galvera.data.FileStorage;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EditSession implements EncodingListener, UploadObserver {

    /**
     * Shared by all instances; it gives each new session a revision and is bumped again on each
     * stop, so the next startRecording registers a new muxer.
     */
    private static int sessionCounter = 0;
    public TrackMuxer encoder;
    public JSONObject clientMetadata;
    public JSONObject developerMetadata;
    public UploadSession upload;
    public SessionState status;
    ArrayList<SessionListener> listeners;
    public HashMap<TrackType, ArrayList<String>> items;
    public String sessionId;
    /**
     * Key under which the muxer is registered; sessions built from an id alone keep 0.
     */
    public int revision;
    /**
     * Set while an upload runs and cleared when it completes; discard leaves a session with
     * persist set untouched.
     */
    public boolean persist;
    Date createdAt;
    private Exception uploadError;
    private boolean restoring;
    /**
     * Next numeric suffix for each type's file names; createLimitedItemPath does not lower it when
     * it drops an old file.
     */
    private HashMap<TrackType, Integer> fileCounts;
    /**
     * Set once discard deletes the directory; persist then writes nothing.
     */
    boolean cleaned;
    /**
     * Callbacks waiting for a type's merged and trimmed file; flushCallbacks or the merge error
     * handler empties them.
     */
    private HashMap<TrackType, ArrayList<MergeCallback>> pendingCallbacks;
    /**
     * True while a merge for the type runs, so later requests only queue their callback.
     */
    private HashMap<TrackType, Boolean> pendingFlags;

    /**
     * Length kept by the last SCREEN trim; other types reuse it to cut the same tail, and it stays
     * -1 until a screen trim has been computed.
     */
    private double trimmedSeconds = -1.0;

    /**
     * The revision is assigned after the delegated constructor has already restored state and
     * written data.json.
     */
    public EditSession() {
        this(UUID.randomUUID().toString());
        this.revision = sessionCounter++;
    }

    public EditSession(String id) {
        this.listeners = new ArrayList<SessionListener>();
        this.sessionId = id;
        this.createdAt = new Date();
        this.fileCounts = new HashMap<TrackType, Integer>();
        this.items = new HashMap<TrackType, ArrayList<String>>();
        this.pendingCallbacks = new HashMap<TrackType, ArrayList<MergeCallback>>();
        this.pendingFlags = new HashMap<TrackType, Boolean>();
        // Each session gets its own upload session and listens to it for the upload callbacks
        // below.
        this.upload = UploadManager.createSession(this);
        this.upload.addListener(this);
        this.status = SessionState.OPEN;
        this.clientMetadata = new JSONObject();
        this.developerMetadata = new JSONObject();

        this.restoring = false;

        // A new id has no data.json yet, so nothing is restored and only the persist() at the end
        // writes the file.
        FileStorage.makeDirs(getDirectory());
        String json = FileStorage.readText(getDirectory() + "/data.json", false);
        if (json != null) {
            try {
                JSONObject model = new JSONObject(json);
                restoreFromJson(model);
            } catch (JSONException e) {
                GalveraLog.info("Failed to deserialize session " + sessionId + ". " +
                        e.getMessage());
            }
        }

        // A session read back while its upload was running, or one whose data.json failed to
        // restore, is discarded here. With persist cleared, discard() deletes the directory and
        // sets cleaned, so the persist() below writes nothing. This runs while listeners is still
        // empty, so no onClean reaches anyone.
        if (persist) {
            persist = false;
            discard();
        } else if (restoring) {
            discard();
        }

        // A new session, a restored one, or one whose data.json failed to parse as JSON reaches
        // disk here.
        persist();
    }

    public final boolean isCleaned() {
        return cleaned;
    }

    public final Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Prefers the trimmed screen file, then the raw screen files; null when neither type holds
     * items.
     */
    public final TrackType getPlayableType() {
        if (items.containsKey(TrackType.SCREEN_TRIMMED)
                && getItems(TrackType.SCREEN_TRIMMED).size() > 0) {
            return TrackType.SCREEN_TRIMMED;
        } else if (items.containsKey(TrackType.SCREEN)
                && getItems(TrackType.SCREEN).size() > 0) {
            return TrackType.SCREEN;
        } else {
            return null;
        }
    }

    /**
     * A muxer is registered at most once per revision, and its block-time and items-per-session
     * settings are read only then. Recording starts only from OPEN or STOPPED.
     */
    public final void startRecording() {
        // get is checked first, so a muxer already registered for this revision is neither
        // registered again nor assigned, and encoder keeps its previous value.
        if (TrackMuxer.get(revision) == null && TrackMuxer.register(revision)) {
            encoder = TrackMuxer.get(revision);
            if (encoder != null) {
                encoder.fileStore = this;
                encoder.setListener(this);
                encoder.startTimeUs = GalveraNativeBridge.getLong("continuous-max-record-block-time", 0L);
                encoder.segmentIndex = GalveraNativeBridge.getInt("continuous-max-items-per-session", 0);
            }
        }
        if (status != SessionState.OPEN && status != SessionState.STOPPED) {
            GalveraLog.info("Can't start recording while session status is " +
                    status.name().toLowerCase());
        } else if (encoder != null) {
            // Output always goes to the SCREEN track type.
            encoder.sink = TrackType.SCREEN;
            encoder.createTracks();
            // running is set before the worker starts, so its first pass does not take the
            // stopped branch
            encoder.changing = false;
            encoder.running = true;
            status = SessionState.RECORDING;
            // the muxer worker thread is started only once
            if (encoder.worker == null) {
                encoder.worker = encoder.new EncodeLoop(encoder);
                if (encoder.thread == null) {
                    encoder.thread = new Thread(encoder.worker);
                }
                encoder.thread.start();
            }
        } else {
            GalveraLog.error("Encoder is NULL");
        }
    }

    /**
     * Bumps revision from the shared counter so the next start registers a new muxer; encoder
     * itself is cleared later in onEncodingComplete. The success marker is written only when
     * screen-0.mp4 exists and is larger than 100 bytes.
     */
    public final void stopRecording() {
        if (status != SessionState.RECORDING) {
            GalveraLog.info("Can\'t stop recording while session status is " +
                    status.name().toLowerCase());
            return;
        }
        revision = sessionCounter++;
        if (encoder != null) {
            // Ask the running encoder loop to stop
            if (encoder.worker != null) {
                encoder.worker.state = TrackMuxer.DrainMode.MODE_THIRD;
            }
        } else {
            GalveraLog.error("Encoder is NULL");
        }
        status = SessionState.STOPPED;
        String tracksFilepath = getDirectory() + "/screen-0.mp4";
        if (FileStorage.exists(tracksFilepath) && (FileStorage.getFileSize(tracksFilepath) > 100L)) {
            DeviceSettings.writeSuccessMarker();
        }
    }

    /**
     * The merged result replaces clientMetadata rather than changing it in place.
     */
    public final void mergeClientMetadata(JSONObject model) {
        clientMetadata = Utils.merge(new JSONObject[]{clientMetadata, model});
    }

    public final void mergeDeveloperData(JSONObject model) {
        developerMetadata = Utils.merge(new JSONObject[]{developerMetadata, model});
    }

    public final String createItemPath(TrackType type) {
        return createLimitedItemPath(type, 0);
    }

    /**
     * Builds the file name from the type name with underscores turned into dashes, the type's
     * counter and its extension, lower-cased in the English locale. For example, SCREEN_TRIMMED
     * with counter 2 and extension mp4 gives screen-trimmed-2.mp4. Any file already at that path
     * is deleted first.
     */
    public final String createLimitedItemPath(TrackType type, int limit) {
        ArrayList<String> files;
        if (!items.containsKey(type)) {
            files = new ArrayList<String>();
            items.put(type, files);
        } else {
            files = items.get(type);
        }

        int count = 0;
        if (fileCounts.containsKey(type)) {
            count = fileCounts.get(type);
        }
        // The size is taken before the new path is added. With limit 3 and 4 files already listed,
        // the new path makes 5 and the oldest is removed, leaving 4.
        int filesCount = files.size();
        String directory = getDirectory();
        int suffix = count;
        TrackType fileType = type;
        String key = fileType.name().replaceAll("_", "-");
        String filename = (key + "-" + suffix + "." + fileType.extension)
                .toLowerCase(Locale.ENGLISH);
        String filepath = directory + "/" + filename;
        FileStorage.deleteFile(filepath);
        files.add(filepath);
        // The counter moves back only through clearItems or removeItem.
        fileCounts.put(type, count + 1);

        // Remove old session files to keep the number of items on disk to a minimum.
        new StringBuilder("Limit: ").append(limit).append(" filesCount: ").append(filesCount);
        if (limit > 0 && filesCount > limit) {
            FileStorage.deleteFile(files.get(0));
            files.remove(0);
        }

        return filepath;
    }

    /**
     * An absent type yields a new empty list that is not stored, so adding to it changes nothing.
     */
    public final ArrayList<String> getItems(TrackType type) {
        if (items.containsKey(type)) {
            return items.get(type);
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Clears the in-progress flag and hands the final path to each queued callback for the type,
     * then empties the queue so each callback fires once.
     */
    private void flushCallbacks(TrackType type_, String path_) {
        pendingFlags.put(type_, false);
        if (pendingCallbacks.containsKey(type_)) {
            ArrayList<MergeCallback> callbacks = pendingCallbacks.get(type_);
            for (MergeCallback callback : callbacks) {
                callback.onSuccess(type_, path_);
            }
            callbacks.clear();
        }
    }

    /**
     * When maxRecordingSecondsLength is positive and the file is mp4 or m4a, reads the movie
     * duration and moves the start so only the last maxRecordingSecondsLength seconds remain;
     * otherwise callbacks get the path unchanged. For example, a 90 s SCREEN file with a 60 s
     * limit starts at 30 s and sets trimmedSeconds to 60.
     */
    private void trimRecording(final TrackType type_, final String path_) {
        int trimmedLength = 0;
        final TrackType fileType_ = type_;
        TrackType trimFileType =
                type_;
        final String outputPath = path_;
        int maxRecordingSecondsLength =
                GalveraNativeBridge.getInt("maxRecordingSecondsLength", 0);
        if (maxRecordingSecondsLength > 0 && path_ != null) {
            if (trimFileType.extension.equals("mp4") || trimFileType.extension.equals("m4a")) {
                if (fileType_.extension.equals("m4a")) {
                    trimFileType = TrackType.MICROPHONE_TRIM_TMP;
                } else {
                    trimFileType = TrackType.SCREEN_TRIM_TMP;
                }


                IsoFile mp4 = null;
                try {
                    mp4 = new IsoFile(outputPath);
                } catch (IOException e) {
                    // Unreadable movie: it is left untrimmed
                }
                if (mp4 != null && mp4.getMovieBox() != null && mp4.getMovieBox().getMovieHeaderBox() != null) {
                    MovieHeaderBox mvhd = mp4.getMovieBox().getMovieHeaderBox();
                    double duration_seconds = (double) mvhd.getDuration() /
                            mvhd.getTimescale();
                    try {
                        mp4.close();
                    } catch (IOException e) {
                        // Close failures are ignored
                    }
                    double trim_seconds_start = Math.max(duration_seconds -
                            maxRecordingSecondsLength, 0.0);
                    // A non-SCREEN type reuses trimmedSeconds when it is below the limit. With
                    // trimmedSeconds 45, an 80 s file and a 60 s limit, the start becomes 35,
                    // keeping the same 45 s tail. While trimmedSeconds is still -1, the start
                    // exceeds the duration, the end goes negative and no trim runs.
                    if (type_ == TrackType.SCREEN) {
                        trimmedSeconds = duration_seconds - trim_seconds_start;
                    } else if (trimmedSeconds < maxRecordingSecondsLength) {
                        trim_seconds_start = duration_seconds - trimmedSeconds;
                    }
                    double trim_seconds_end = duration_seconds - trim_seconds_start;
                    // Trims only when there is something to cut and something left. A 50 s file
                    // under a 60 s limit gives start 0 and end 50, and since 50 is not below 50,
                    // no task runs.
                    if (trim_seconds_end > 0.0 && duration_seconds > trim_seconds_end) {
                        new TrimTask(this, type_, trimFileType, trim_seconds_start,
                                duration_seconds, new TrimCallback() {

                            @Override
                            public final void onSuccess(
                                    TrackType type_, String trimPath_) {
                                // On success the temporary file is renamed over the original and
                                // removed from the list of the type TrimTask reports. If the
                                // rename fails or throws, callbacks get the temporary path
                                // instead, and a null trimPath_ leaves the original path in place.
                                String resultPath = outputPath;
                                try {
                                    if (trimPath_ != null) {
                                        FileStorage.deleteFile(outputPath);
                                        if (FileStorage.renameFile(trimPath_, outputPath)) {
                                            removeItem(type_, trimPath_);
                                        } else {
                                            resultPath = trimPath_;
                                        }
                                    }
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                    resultPath = trimPath_;
                                }
                                flushCallbacks(fileType_, resultPath);
                            }

                            @Override
                            public final void onError() {
                                flushCallbacks(fileType_, outputPath);
                            }
                        }).execute();
                        trimmedLength = 1;
                    }
                }
            }
        }

        // trimmedLength is 1 only when an asynchronous trim owns the flush; otherwise callbacks
        // fire here synchronously.
        if (trimmedLength == 0) {
            flushCallbacks(fileType_, outputPath);
        }
    }

    /**
     * Queues the callback, then starts work only when no merge for the type is in progress. A type
     * with one file, or one that needs no merge, goes straight to trimming its first item, so it
     * must hold at least one item. Otherwise an existing merged file is reused, or MergeTask
     * builds one.
     */
    public final void requestItem(final TrackType type_, final MergeCallback callback) {
        ArrayList callbacks;
        if (!pendingCallbacks.containsKey(type_)) {
            callbacks = new ArrayList();
            pendingCallbacks.put(type_, callbacks);
        } else {
            callbacks = pendingCallbacks.get(type_);
        }
        callbacks.add(callback);
        // A missing flag counts as idle.
        if (!pendingFlags.containsKey(type_) || !pendingFlags.get(type_)) {
            if (getItems(type_).size() == 1 || !type_.requiresMerge) {
                trimRecording(type_, getItems(type_).get(0));
            } else {
                String outputPath = getDirectory() + "/" + type_.getMergedFileName();
                if (FileStorage.newFile(outputPath).exists()) {
                    trimRecording(type_, outputPath);
                } else {
                    pendingFlags.put(type_, true);
                    new MergeTask(this, type_, new MergeCallback() {

                        @Override
                        public final void onError(TrackType type_, Exception e) {
                            pendingFlags.put(type_, false);
                            if (pendingCallbacks.containsKey(type_)) {
                                ArrayList<MergeCallback> callbacks = pendingCallbacks.get(type_);
                                for (MergeCallback callback : callbacks) {
                                    callback.onError(type_, e);
                                }
                                callbacks.clear();
                            }
                        }

                        @Override
                        public final void onSuccess(TrackType type_, String path_) {
                            pendingFlags.put(type_, false);
                            // importItem clears the segments and renames the merged file into
                            // suffix 0, so the list then holds only the merged path before
                            // trimming.
                            String path_sub = importItem(type_, path_);
                            trimRecording(type_, path_sub);
                        }

                    }).execute();
                }
            }
        }
    }

    /**
     * Deletes each file and resets the counter, so the next created path reuses suffix 0.
     */
    public final void clearItems(TrackType type) {
        ArrayList<String> list;
        for (String path : (list = getItems(type))) {
            FileStorage.deleteFile(path);
        }
        list.clear();
        fileCounts.put(type, 0);
    }

    /**
     * Only paths present in the list are deleted, and the counter drops by one;
     * createLimitedItemPath deletes any file at a reused name before handing it out.
     */
    public final void removeItem(TrackType type, String path) {
        ArrayList<String> list;
        int index;
        if ((index = (list = getItems(type)).indexOf(path)) >= 0) {
            FileStorage.deleteFile(path);
            list.remove(path);
            fileCounts.put(type, (fileCounts.get(type) - 1));
        }
    }

    /**
     * A failed rename is only printed, and the new path is still returned.
     */
    private String importItem(TrackType type, String path) {
        clearItems(type);
        String filepath = createLimitedItemPath(type, 0);
        try {
            FileStorage.renameFile(path, filepath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filepath;
    }

    public final void addListener(SessionListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    private void notifyUpdate() {
        for (SessionListener listener : listeners) {
            listener.onUpdate(this);
        }
    }

    private void notifyClean() {
        for (SessionListener listener : listeners) {
            listener.onClean(this);
        }
    }

    /**
     * A second close does nothing. A running recording is stopped first, and listeners get onClose
     * after status is CLOSED; for registered sessions this includes the manager's own listener.
     */
    public final void close() {
        if (status == SessionState.CLOSED) {
            return;
        }

        if (status == SessionState.RECORDING) {
            stopRecording();
        }

        status = SessionState.CLOSED;
        for (SessionListener cb : listeners) {
            cb.onClose(this);
        }
    }

    /**
     * Overwrites data.json with toJson output; skipped once cleaned.
     */
    public final void persist() {
        if (cleaned) {
            return;
        }

        JSONObject model = toJson();
        String json = model.toString();
        FileStorage.writeText(getDirectory() + "/data.json", json);
    }

    public final String getDirectory() {
        return SessionManager.getSessionsDirectory() + "/" + sessionId;
    }

    /**
     * Item paths are stored as bare file names, and restoreFromJson joins them with the current
     * directory again. A JSONException leaves a partly filled object.
     */
    private JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("id", sessionId);
            result.put("created", createdAt.getTime());
            result.put("persist", persist);
            result.put("status", status.name());
            result.put("client_metadata", clientMetadata);
            result.put("developer_metadata", developerMetadata);
            JSONObject uploads = upload.toJson();
            result.put("upload", uploads);
            JSONObject items = new JSONObject();
            for (TrackType type : this.items.keySet()) {
                JSONArray type_items = new JSONArray();
                for (String path : getItems(type)) {
                    String path_sub = path.substring(path.lastIndexOf("/") + 1);
                    type_items.put(path_sub);
                }
                items.put(type.name(), type_items);
            }
            result.put("items", items);
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * restoring stays set only when parsing fails. On failure, any fields already read stay in
     * place and persist is cleared, so the constructor discards the session.
     */
    private void restoreFromJson(JSONObject model) {
        restoring = true;
        try {
            createdAt.setTime(model.getLong("created"));
            persist = model.getBoolean("persist");
            status = SessionState.valueOf(model.getString("status"));
            clientMetadata = model.getJSONObject("client_metadata");
            developerMetadata = model.getJSONObject("developer_metadata");
            JSONObject uploadModel = model.getJSONObject("upload");
            upload.restore(uploadModel);
            JSONObject resources = model.getJSONObject("items");
            Iterator<String> keys = resources.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                TrackType type = TrackType.valueOf(key);
                ArrayList<String> items = new ArrayList<String>();
                JSONArray itemPaths = resources.getJSONArray(key);
                for (int i = 0; i < itemPaths.length(); i++) {
                    String path = itemPaths.getString(i);
                    // Only the part after the last slash is kept, so full paths and bare names
                    // restore alike.
                    String path_back = path.substring(path.lastIndexOf("/") +
                            1);
                    items.add(getDirectory() + "/" + path_back);
                }
                this.items.put(type, items);
            }
            restoring = false;
        } catch (JSONException e) {
            GalveraLog.info("Failed to deserialize " + sessionId + " from storage");
            e.printStackTrace();
            persist = false;
        }
    }

    /**
     * Builds the outward view: the id, an uploading flag and a data object with progress as a
     * rounded percentage, byte counts, metadata and per-item upload state keyed by each item's
     * upload key. A progress of 0.456 gives upload_percentage 46. Any exception returns the object
     * as far as it was built.
     */
    public final JSONObject toPublicJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", sessionId);

            JSONObject data = new JSONObject();
            data.put("date", createdAt.getTime());
            data.put("persist", persist);
            data.put("upload_status", upload.status.name().toLowerCase());
            data.put("upload_percentage", Math.round(upload.getProgress() * 100.0));
            data.put("upload_bytes_completed", upload.getCompletedBytes());
            data.put("upload_bytes_total", upload.getTotalBytes());
            if (status == SessionState.ERROR) {
                data.put("upload_error", uploadError.toString());
            }
            if (upload.sessionData != null) {
                data.put("video", upload.sessionData.getJson());
            }
            if (developerMetadata != null) {
                data.put("developer_metadata", developerMetadata);
            }
            if (clientMetadata != null) {
                data.put("client_metadata", clientMetadata);
            }

            JSONObject uploadMetadata = new JSONObject();
            // Walks a shallow clone of the upload's item list.
            for (UploadItem item : ((ArrayList<UploadItem>) upload.items.clone())) {
                JSONObject itemMeta = new JSONObject();
                itemMeta.put("upload_bytes_completed", item.completedBytes);
                itemMeta.put("upload_bytes_total", item.totalBytes);
                if (item.metadata != null) {
                    itemMeta.put("upload_response", item.metadata);
                }
                itemMeta.put("upload_status", item.status.name().toLowerCase());
                uploadMetadata.put(item.fileType.uploadKey, itemMeta);
            }
            data.put("upload_metadata", uploadMetadata);

            object.put("data", data);
            object.put("uploading", status == SessionState.UPLOADING);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * An OPEN session is closed first, so listeners see onClose. A session with persist set is
     * left alone. Otherwise its directory is deleted, upload listeners are dropped, cleaned is set
     * and onClean is sent, and then all listeners are removed, so no later event reaches anyone.
     */
    public final void discard() {
        if (status == SessionState.OPEN) {
            close();
        }
        if (!persist) {
            StringBuilder sb = new StringBuilder("Cleaning ");
            sb.append(sessionId).append(" files from storage");
            FileStorage.deleteRecursively(getDirectory());
            upload.clearListeners();
            cleaned = true;
            notifyClean();
            listeners.clear();
        }
    }

    /**
     * With persist set while uploading, discard keeps the files. A session reloaded in this state
     * is discarded by the constructor.
     */
    @Override
    public final void onUploadStarted(UploadSession session) {
        status = SessionState.UPLOADING;
        persist = true;
        persist();
        notifyUpdate();
    }

    /**
     * Completion clears persist, so a later discard deletes the session's files.
     */
    @Override
    public final void onUploadCompleted(UploadSession session) {
        status = SessionState.UPLOADED;
        persist = false;
        persist();
        notifyUpdate();
    }

    @Override
    public final void onUploadProgress(UploadSession session) {
        notifyUpdate();
    }

    /**
     * The stored error feeds upload_error in toPublicJson once status is ERROR.
     */
    @Override
    public final void onUploadFailed(UploadSession session, Exception e) {
        uploadError = e;
        status = SessionState.ERROR;
        notifyUpdate();
    }

    @Override
    public final void onUploadSessionReceived(UploadSession session) {
        notifyUpdate();
    }

    @Override
    public final void onItemUploadCompleted(UploadItem item) {
        notifyUpdate();
    }

    @Override
    public final void onItemUploadProgress(UploadItem item) {
        notifyUpdate();
    }

    @Override
    public final void onItemUploadFailed(UploadItem item, Exception e) {
        uploadError = e;
        notifyUpdate();
    }

    /**
     * Detaches the finished muxer, unregisters it by its trackIndex, and clears encoder only when
     * it is this session's own muxer. onRecordingStopped is skipped when keep-current-session is
     * set; data.json and update listeners are refreshed either way.
     */
    @Override
    public final void onEncodingComplete(TrackMuxer object) {
        if (object != null) {
            object.setListener(null);
            TrackMuxer.unregister(object.trackIndex);
            if (object == encoder) {
                encoder = null;
            }
        }
        GalveraNativeBridge.setBoolean("encoding", false);
        if (!GalveraNativeBridge.getBoolean("keep-current-session", false)) {
            for (SessionListener listener : listeners) {
                listener.onRecordingStopped(this);
            }
        }
        persist();
        notifyUpdate();
    }

    /**
     * Sets encoding back to true and sends onRecordingStarted unless had-keep-current-session is
     * set, then saves and notifies.
     */
    @Override
    public final void onEncodingCancelled() {
        GalveraNativeBridge.setBoolean("encoding", true);
        if (!GalveraNativeBridge.getBoolean("had-keep-current-session", false)) {
            for (SessionListener listener : listeners) {
                listener.onRecordingStarted(this);
            }
        }
        persist();
        notifyUpdate();
    }

    /**
     * Only OPEN and STOPPED allow a recording to start, and only ERROR makes toPublicJson include
     * upload_error.
     */
    public enum SessionState {
        OPEN, RECORDING, STOPPED, CLOSED, UPLOADING, UPLOADED, ERROR
    }
}
