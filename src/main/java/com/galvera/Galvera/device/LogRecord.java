/*
 * Holds one log entry, built by GalveraLog for a single call: the level's LogMethod, the message
 * text and the caller's stack frame.
 */
package com.galvera.Galvera.device;

public final class LogRecord {

    LogMethod logMethod = null;
    String message = null;

    StackTraceElement caller = null;

    public LogRecord(LogMethod logMethod, String message, StackTraceElement caller) {
        this.logMethod = logMethod;
        this.message = message;
        this.caller = caller;
    }
}
