package com.galvera.Galvera.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.IGalveraListener;

/**
 * The holder of the current activity and the game's listener: events reach the listener, a
 * ready-for-recording state waits for it.
 */
@RunWith(GalveraTestRunner.class)
public class GalveraActivityCallbacksTest {

    /** Writes down each call it hears. */
    static final class Recorder implements IGalveraListener {
        final List<String> calls = new ArrayList<String>();
        public void onGalveraShown() { calls.add("shown"); }
        public void onGalveraHidden() { calls.add("hidden"); }
        public void onGalveraReadyForRecording(int enabled) { calls.add("ready " + enabled); }
        public void onGalveraRecordingStarted() { calls.add("started"); }
        public void onGalveraRecordingStopped() { calls.add("stopped"); }
        public void onGalveraFaceCamSessionStarted() { calls.add("facecam started"); }
        public void onGalveraFaceCamRecordingPermission(int granted) { calls.add("facecam permission " + granted); }
        public void onGalveraFaceCamSessionStopped() { calls.add("facecam stopped"); }
        public void onGalveraUploadDidStart(int videoId) { calls.add("upload " + videoId); }
        public void onGalveraUploadDidProgress(int videoId, double progress) { calls.add("progress " + videoId + " " + progress); }
        public void onGalveraUploadDidComplete(int videoId) { calls.add("complete " + videoId); }
        public void onGalveraThumbnailReadyAtFilePath(String filePath) { calls.add("thumbnail " + filePath); }
        public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) { calls.add("texture " + textureId + " " + portrait); }
        public void onGalveraAccountDidChange() { calls.add("account"); }
    }

    @Test
    public void aStateQueuedBeforeTheListenerReachesItOnAttach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(activity, null);
        GalveraActivityCallbacks.deliverOrQueue(0);
        // only the latest queued state is kept
        GalveraActivityCallbacks.deliverOrQueue(1);

        Recorder listener = new Recorder();
        GalveraActivityCallbacks.attach(activity, listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(activity, GalveraActivityCallbacks.getCurrentActivity());
        assertEquals(Arrays.asList("ready 1"), listener.calls);
    }

    @Test
    public void eventsReachTheListenerWithTheirArgumentsOfTheRightType() {
        Recorder listener = new Recorder();
        GalveraActivityCallbacks.attach(Robolectric.buildActivity(Activity.class).setup().get(), listener);

        GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_START, 7);
        GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_PROGRESS, 7, 0.5d);
        // a progress that is not a Double is skipped
        GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_PROGRESS, 7, 0.75f);
        GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_COMPLETE, 7);
        GalveraActivityCallbacks.dispatchEvent(GalveraEvent.THUMBNAIL_READY_AT_FILE_PATH, "/t.jpg");
        GalveraActivityCallbacks.dispatchEvent(GalveraEvent.THUMBNAIL_READY_AT_TEXTUREID, 3, 1);
        GalveraActivityCallbacks.dispatchEvent(GalveraEvent.FACECAM_RECORDING_PERMISSION, 1);
        GalveraActivityCallbacks.dispatchEvent(GalveraEvent.ACCOUNT_DID_CHANGE);

        assertEquals(Arrays.asList("upload 7", "progress 7 0.5", "complete 7", "thumbnail /t.jpg",
                "texture 3 1", "facecam permission 1", "account"), listener.calls);
    }
}
