/*
 * Each public level method normalizes its message and hands it to log. log checks the master
 * switch and that level's switch, then finds the first stack frame outside this class. It then
 * calls the matching android.util.Log method by name through reflection, using the tag and method
 * name the static map stores for that level. The flags are public and mutable, so other code can
 * silence levels at any time.
 */
package com.galvera.Galvera.device;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashMap;

import com.galvera.Galvera.device.GalveraLog.LogLevel;

/**
 * Level-gated logging to android.util.Log under the tag "Galvera". Each line is prefixed with
 * the calling class, method and line.
 */
public class DeviceLog
{
    /**
     * Master switch: when it is false, nothing is logged, whatever the per-level flags say.
     */
    public static boolean loggingEnabled = true;
    public static boolean errorEnabled = true; 
    public static boolean warningEnabled = true;
    public static boolean debugEnabled = true;
    public static boolean infoEnabled = true;
    private static long lastLogTime = 0;
    /**
     * Filled once at class load; a level with no entry here has its messages dropped without
     * output.
     */
    private static HashMap levelTargets = null;
    static
    {
        levelTargets = new HashMap();
        levelTargets.put(LogLevel.INFO, new LogMethod(LogLevel.INFO, "Galvera", "i"));
        levelTargets.put(LogLevel.DEBUG, new LogMethod(LogLevel.DEBUG, "Galvera", "d"));
        levelTargets.put(LogLevel.WARNING, new LogMethod(LogLevel.WARNING, "Galvera", "w"));
        levelTargets.put(LogLevel.ERROR, new LogMethod(LogLevel.ERROR, "Galvera", "e"));
    }
    public static void info(String message)
    {
        log(LogLevel.INFO, normalizeMessage(message));
    }

    public static void warning(String message)
    {
        log(LogLevel.WARNING, normalizeMessage(message));
    }

    public static void error(String message)
    {
        log(LogLevel.ERROR, normalizeMessage(message));
    }

    private static void log(LogLevel level, String message)
    {
        boolean allowedToLog = loggingEnabled;
        if(allowedToLog)
        {
            // A level with no case here keeps the master switch's value.
            switch(level)
            {
                case INFO:
                    allowedToLog = infoEnabled;
                    break;
                case DEBUG:
                    allowedToLog = debugEnabled;
                    break;
                case WARNING:
                    allowedToLog = warningEnabled;
                    break;
                case ERROR:
                    allowedToLog = errorEnabled;
                    break;
            }
        }
        if(allowedToLog)
        {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            
            // The caller is the first stack frame after the frames of this class
            boolean foundCaller = false;
            int i;
            StackTraceElement caller = null;
            // Example: for the frames getStackTrace, log, warning, Caller.run, the loop sets
            // foundCaller at log and stops at Caller.run. If no frame follows this class, i
            // reaches stack.length, caller stays null and the message is dropped.
            for(i = 0; i < stack.length; i++)
            {
                StackTraceElement element = stack[i];
                if(element.getClassName().equals(DeviceLog.class.getName()))
                {
                    foundCaller = true;
                }
                if(!element.getClassName().equals(DeviceLog.class.getName()) && foundCaller)
                {
                    break; 
                }
            }
            if(i < stack.length)
            {
                caller = stack[i];
            }
            LogRecord logRecord = null;
            LogMethod target = (LogMethod)levelTargets.get(level);
            if(target != null && caller != null)
            {
                logRecord = new LogRecord(target, message, caller);
            }
            if(logRecord != null && logRecord.logMethod != null)
            {                
                Method method = null;
                try
                {
                    // Looks up Log.i, Log.d, Log.w or Log.e taking (String, String), using the
                    // stored name. If the lookup fails, method stays null and nothing is written.
                    method = Log.class.getMethod(logRecord.logMethod.methodName, new Class[]{String.class, String.class});
                }
                catch(Exception e)
                {
                    // if this fails we handle it as null in if statement below
                }
                if(method != null)
                {
                    try
                    {
                        String className = "UnknownClass";
                        String methodName = "unknownMethod";
                        int lineNumber = -1;
                        if(logRecord.caller != null)
                        {
                            className = logRecord.caller.getClassName();
                            methodName = logRecord.caller.getMethodName();
                            lineNumber = logRecord.caller.getLineNumber();
                        }
                        String body = logRecord.message;
                        // Non-empty bodies get a " :: " separator; the public entry points have
                        // already replaced null or empty text through normalizeMessage.
                        if(body != null && body.length() > 0)
                        {
                            body = " :: " + body;
                        }
                        if(body == null)
                        {
                            body = "";
                        }
                        String line = " (line:" + lineNumber + ")";
                        // Produces a line such as Foo.bar() (line:42) :: started, logged under the
                        // LogMethod's tag; an exception from the call is swallowed.
                        method.invoke(null, new Object[]{logRecord.logMethod.tag, className + "." + methodName + "()" + line + body});
                    }
                    catch(Exception e)
                    {
                        // we cannot do anything about this
                    }
                }
            }
        }
    }
    
    /**
     * Null or empty messages are swapped for a fixed reminder text, so every logged line carries a
     * body.
     */
    private static String normalizeMessage(String message)
    {
        if(message == null || message.length() == 0)
        {
            message = "DO NOT USE EMPTY MESSAGES, use GalveraDeviceLog.entered() instead";
        }
        return message;
    }
}
