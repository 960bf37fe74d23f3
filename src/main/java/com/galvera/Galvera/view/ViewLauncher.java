/*
 * Every entry point wraps its arguments in an OpenTask subclass and posts it to the main looper.
 * Callers on any thread therefore return at once, and the screen opens later on the UI thread.
 */
package com.galvera.Galvera.view;

import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.communication.ActivityResultListener;

import org.json.JSONObject;

/**
 * Acts like a proxy for opening different internal webviews
 */
public final class ViewLauncher
{

    public static void openUrl(String url, OpenType openType, boolean showToolbar, boolean fullscreen, ActivityResultListener callback)
    {
        // Defaults: request id -1, close text Cancel and no end_prefix.
        openUrlWithOptions(url, -1, "Cancel", openType, showToolbar, fullscreen, null, callback);
    }

    public static void openUrlWithOptions(String url, int requestId, String closeButtonText, OpenType openType, boolean showToolbar, boolean fullscreen, String end_prefix, ActivityResultListener callback)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new BrowserOpenTask(url, requestId, closeButtonText, openType, showToolbar, fullscreen, end_prefix, callback));
    }

    public static void openVideoEditor(String sessionId, OpenType openType, ActivityResultListener callback)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        // The editor task itself turns CURRENT_ACTIVITY into NEW_ACTIVITY.
        handler.post(new VideoEditorOpenTask(sessionId, openType, callback));
    }

    public static void openVideoPlayer(JSONObject videoData, OpenType openType, ActivityResultListener callback)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new VideoPlayerOpenTask(videoData, openType, callback));
    }

    /**
     * Opens the sharing modal; when bit 1 of the flags is set, editing is turned off.
     */
    public static void openSharingModal(OpenType openType, ActivityResultListener callback, int flags)
    {
        String modalPath = "/sharing_modal";
        // Tests the lowest bit: flags 1 or 3 append ?edit=false, flags 2 does not. The full flags
        // value still goes to the task unchanged.
        if ((flags & 1) == 1)
        {
            modalPath += "?edit=false";
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SharingModalOpenTask(modalPath, openType, callback, flags));
    }

    public static void openSocial(String path, OpenType openType, ActivityResultListener callback)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new SocialOpenTask(path, openType, callback));
    }
}
