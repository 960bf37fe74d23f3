/*
 * Reports the outcome of merging one track type: the output path or the exception.
 */
package com.galvera.Galvera.sessions;
import com.galvera.Galvera.session.TrackType;

public interface MergeListener {
    void onMergeComplete(TrackType source, String outputPath);

    void onMergeFailed(TrackType source, Exception exception);
}
