package com.galvera.Galvera.recording;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionListener;

import galvera.standin.NativeRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/**
 * What the tests share: the host activity with a listener that writes down what it hears, the
 * stand-in recorder loaded and initialized as GalveraCore does it, and waiting for other threads.
 */
final class Harness implements IGalveraListener, SessionListener {
    final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    final Activity activity;

    Harness() {
        System.loadLibrary("galvera");
        NativeRecorder.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(activity, this);
        DeviceInfo.sdkState = RuntimeState.INITIALIZED;
        GalveraNativeBridge.setBoolean("initialized", true);
        idle();
    }

    /** Ends a recording the test left running. */
    void close() {
        GalveraNativeBridge.callStaticVoidMethod(false, false, "stopRecording");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    boolean awaitHeard(final String event) throws Exception {
        return await(new Callable<Boolean>() {
            public Boolean call() {
                return heard.contains(event);
            }
        });
    }

    public void onGalveraShown() { heard.add("shown"); }
    public void onGalveraHidden() { heard.add("hidden"); }
    public void onGalveraReadyForRecording(int enabled) { heard.add("ready " + enabled); }
    public void onGalveraRecordingStarted() { heard.add("started"); }
    public void onGalveraRecordingStopped() { heard.add("stopped"); }
    public void onGalveraFaceCamSessionStarted() { heard.add("facecam started"); }
    public void onGalveraFaceCamRecordingPermission(int granted) { heard.add("facecam permission " + granted); }
    public void onGalveraFaceCamSessionStopped() { heard.add("facecam stopped"); }
    public void onGalveraUploadDidStart(int videoId) { heard.add("upload started " + videoId); }
    public void onGalveraUploadDidProgress(int videoId, double progress) { heard.add("upload progress " + videoId); }
    public void onGalveraUploadDidComplete(int videoId) { heard.add("upload complete " + videoId); }
    public void onGalveraThumbnailReadyAtFilePath(String filePath) { heard.add("thumbnail file " + filePath); }
    public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) { heard.add("thumbnail texture " + textureId + " " + portrait); }
    public void onGalveraAccountDidChange() { heard.add("account"); }

    public void onOpen(EditSession session) { heard.add("session open"); }
    public void onClose(EditSession session) { heard.add("session close"); }
    public void onUpdate(EditSession session) { heard.add("session update " + session.status); }
    public void onClean(EditSession session) { heard.add("session clean"); }
    public void onRecordingStarted(EditSession session) { heard.add("session recording started"); }
    public void onRecordingStopped(EditSession session) { heard.add("session recording stopped"); }
}
