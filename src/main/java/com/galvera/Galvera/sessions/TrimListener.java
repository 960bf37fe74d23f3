/*
 * Receives a trim's result: the written path, or a failure without its cause.
 */
package com.galvera.Galvera.sessions;

public interface TrimListener {
    void onTrimSaved(String outputPath);
    void onTrimFailed();
}
