package com.galvera.Galvera.communication.upload;

/**
 * Represents States of an upload task.
 */
public enum UploadState {
    /**
     * Declaration order matters to any code that relies on ordinal(). The stored status uses
     * name(), so renaming a constant breaks saved sessions.
     */
    INTIAL, STARTED, UPLOADING, RESUMED, COMPLETED, FAILED
}
