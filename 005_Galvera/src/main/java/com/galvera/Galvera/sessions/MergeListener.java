package com.galvera.Galvera.sessions;

/**
 * Callbacks of VideoMergeTask, made on the UI thread.
 */
public interface MergeListener {
    void onMergeComplete(ClipSource source, String outputPath);

    void onMergeFailed(ClipSource source, Exception exception);
}
