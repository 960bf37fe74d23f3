package com.galvera.Galvera.session;

/**
 * The kinds of file a session keeps. Item files are named after the constant ("screen-trimmed-2.mp4");
 * a type that can be recorded in several parts is merged into one file named fileName.
 */
public enum TrackType {
    SCREEN("screen", "mp4", true),
    SCREEN_TRIMMED("screen_trimmed", "mp4", false),
    SCREEN_TRIM_TMP("screen_trim_tmp", "mp4", false),
    CAMERA("camera", "mp4", true),
    CAMERA_TRIMMED("camera_trimmed", "mp4", false),
    MICROPHONE("microphone", "m4a", true),
    MICROPHONE_TRIMMED("microphone_trimmed", "m4a", false),
    MICROPHONE_TRIM_TMP("microphone_trim_tmp", "m4a", false),
    THUMBNAIL("thumbnail", "jpg", false);

    public final String uploadKey;
    public final String extension;
    public final String fileName;
    public final boolean requiresMerge;

    TrackType(String uploadKey, String extension, boolean requiresMerge) {
        this.uploadKey = uploadKey;
        this.extension = extension;
        this.fileName = uploadKey + "." + extension;
        this.requiresMerge = requiresMerge;
    }

    public final String getMergedFileName() {
        return fileName;
    }
}
