/*
 * Writes log lines to Android's Log under one tag, gated by a master switch and a per-level
 * switch, all of them public, static and mutable. Each line is prefixed with the calling class,
 * method and line number, found by walking the current stack past this class's own frames. The
 * level selects a LogMethod from a static map, and its method name picks which Log method is
 * invoked by reflection with the tag and text.
 */
package com.galvera.Galvera.device;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

public class GalveraLog {

    /**
     * The master switch is checked first. When it is false, no per-level flag matters.
     */
    public static boolean enabled = true;
    public static boolean errorEnabled = true;
    public static boolean warningEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean infoEnabled = true;

    private static long lastTimestamp = 0;
    /**
     * Filled once in the static block below, with one entry for each level.
     */
    private static HashMap<LogLevel, LogMethod> levelTags = null;

    public static enum LogLevel {
        INFO, DEBUG, WARNING, ERROR
    }

    static {
        levelTags = new HashMap<LogLevel, LogMethod>();
        levelTags.put(LogLevel.INFO, new LogMethod(LogLevel.INFO, "Galvera", "i"));
        levelTags.put(LogLevel.DEBUG, new LogMethod(LogLevel.DEBUG, "Galvera", "d"));
        levelTags.put(LogLevel.WARNING, new LogMethod(LogLevel.WARNING, "Galvera", "w"));
        levelTags.put(LogLevel.ERROR, new LogMethod(LogLevel.ERROR, "Galvera", "e"));
    }

    public static void info(String message) {
        log(LogLevel.INFO, nonEmptyMessage(message));
    }

    public static void debug(String message) {
        log(LogLevel.DEBUG, nonEmptyMessage(message));
    }

    public static void warning(String message) {
        log(LogLevel.WARNING, nonEmptyMessage(message));
    }

    public static void error(String message) {
        log(LogLevel.ERROR, nonEmptyMessage(message));
    }

    /**
     * Work happens only when both the master switch and the level's flag are true. Any reflective
     * failure drops the message silently.
     */
    private static void log(LogLevel logLevel, String message) {
        boolean isEnabled = enabled;

        if (isEnabled == true) {
            switch (logLevel) {
                case INFO:
                    isEnabled = infoEnabled;
                    break;
                case DEBUG:
                    isEnabled = debugEnabled;
                    break;
                case ERROR:
                    isEnabled = errorEnabled;
                    break;
                case WARNING:
                    isEnabled = warningEnabled;
                    break;
                default:
                    break;
            }
        }

        if (isEnabled == true) {
            StackTraceElement stack[] = Thread.currentThread().getStackTrace();

            // skip past all frames of this class to reach the caller
            boolean inLogClass = false;
            // Frames of Thread come first, then this class's own frames, then the caller. The loop
            // stops at the first frame after a GalveraLog frame, so [Thread.getStackTrace,
            // GalveraLog.log, GalveraLog.warning, GalveraDevice.isRooted] stops at index 3.
            int frame = 0;
            for (; frame < stack.length; frame++) {
                boolean isLogClass = stack[frame].getClassName().equals(GalveraLog.class.getName());
                if (isLogClass) {
                    inLogClass = true;
                }
                if (!isLogClass && inLogClass) {
                    break;
                }
            }

            LogRecord logRecord = null;

            LogMethod logMethod = levelTags.get(logLevel);
            if (logMethod != null) {
                // If no frame follows the GalveraLog frames, no record is built and nothing is
                // logged.
                StackTraceElement caller = frame < stack.length ? stack[frame] : null;
                logRecord = caller == null ? null : new LogRecord(logMethod, message, caller);
            }

            if (logRecord != null && logRecord.logMethod != null) {
                Method logger = null;

                try {
                    // Finds the static Log method with a (String, String) signature, such as
                    // Log.w(tag, msg).
                    logger = Log.class.getMethod(logRecord.logMethod.methodName, new Class[] { String.class, String.class });
                } catch (Exception e) {
                }

                if (logger != null) {
                    try {
                        String clazz = "UnknownClass";
                        String method = "unknownMethod";
                        int line = -1;

                        if (logRecord.caller != null) {
                            clazz = logRecord.caller.getClassName();
                            method = logRecord.caller.getMethodName();
                            line = logRecord.caller.getLineNumber();
                        }

                        // The result looks like
                        // "com.galvera.Galvera.device.GalveraDevice.isRooted() (line:N) :: text".
                        String messageText = logRecord.message != null && logRecord.message.length() > 0 ? " :: " + logRecord.message : "";
                        String messageVar = (clazz + "." + method + "()") + " (line:" + line + ")" + messageText;
                        logger.invoke(null, new Object[] { logRecord.logMethod.tag, messageVar });
                    } catch (Exception ex) {
                    }
                }
            }
        }
    }

    /**
     * Replaces a null or empty message with a fixed placeholder, so every entry carries some text.
     */
    private static String nonEmptyMessage(String message) {
        if (message == null || message.length() == 0) {
            message = "DO NOT USE EMPTY MESSAGES, use GalveraDeviceLog.entered() instead";
        }

        return message;
    }
}
