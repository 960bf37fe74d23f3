/*
 * Pairs a log level with its tag and the name of the android.util.Log method to call. GalveraLog
 * reads the tag and method name through package access.
 */
package com.galvera.Galvera.device;

public final class LogMethod {

    private GalveraLog.LogLevel level = null;
    String methodName = null;

    String tag = null;

    public LogMethod(GalveraLog.LogLevel level, String tag, String methodName) {
        this.level = level;
        this.tag = tag;
        this.methodName = methodName;
    }
}
