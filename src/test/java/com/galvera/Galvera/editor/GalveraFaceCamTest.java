package com.galvera.Galvera.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.hardware.Camera;
import android.media.AudioManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraFaceCamColor;
import com.galvera.Galvera.GalveraFaceCamPreviewOrigin;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.recording.Mp4Files;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;
import com.galvera.Galvera.view.videoplayer.controls.FacecamLayer;
import com.galvera.apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * The FaceCam API of the facade (Galvera.FaceCam) as a game calls it.
 */
@RunWith(GalveraTestRunner.class)
public class GalveraFaceCamTest {

    /** Records the FaceCam callbacks the game hears. */
    static final class Events implements IGalveraListener {
        final List<String> heard = new ArrayList<String>();
        public void onGalveraShown() {}
        public void onGalveraHidden() {}
        public void onGalveraReadyForRecording(int enabled) {}
        public void onGalveraRecordingStarted() {}
        public void onGalveraRecordingStopped() {}
        public void onGalveraFaceCamSessionStarted() { heard.add("started"); }
        public void onGalveraFaceCamRecordingPermission(int granted) { heard.add("permission " + granted); }
        public void onGalveraFaceCamSessionStopped() { heard.add("stopped"); }
        public void onGalveraUploadDidStart(int videoId) {}
        public void onGalveraUploadDidProgress(int videoId, double progress) {}
        public void onGalveraUploadDidComplete(int videoId) {}
        public void onGalveraThumbnailReadyAtFilePath(String filePath) {}
        public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) {}
        public void onGalveraAccountDidChange() {}
    }

    private final Events events = new Events();
    private Activity game;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // the facade starts the SDK on its first use: it asks this server for its settings
        server = new ApiServer().pointSdkAtMe();
        server.putSetting("recording-enabled", true);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(game, events);
        Application app = RuntimeEnvironment.getApplication();
        addFeature(app, PackageManager.FEATURE_MICROPHONE);
        addFeature(app, PackageManager.FEATURE_CAMERA_FRONT);
        Galvera.configureGalvera("client", "secret", "https://game.example/redirect");
        // the facade loads the native recorder; then the SDK has finished its start and the
        // recorder is ready
        assertNotNull(Galvera.FaceCam);
        DeviceInfo.sdkState = RuntimeState.INITIALIZED;
        GalveraNativeBridge.onGalveraReadyForRecording(1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addFeature(Application app, String name) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
    }

    @After
    public void tearDown() {
        Galvera.FaceCam.stopSession();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Runs the main looper until the game heard {@code event} (the permission check runs on its own thread). */
    private void waitFor(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!events.heard.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSessionStartsAndStopsWithTheListenerTold() throws InterruptedException {
        Galvera.FaceCam.setAudioOnly(true);
        Galvera.FaceCam.requestRecordingPermission();
        waitFor("permission 1");
        assertTrue(Galvera.FaceCam.isRecordingPermissionGranted());

        Galvera.FaceCam.startSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Galvera.FaceCam.isSessionRunning());
        assertTrue(events.heard.contains("started"));

        // audio only: the game's recording gets the microphone track
        Galvera.startRecording();
        Galvera.stopRecording();
        assertEquals(1, SessionManager.getActiveSession().getItems(TrackType.MICROPHONE).size());
        assertEquals(0, SessionManager.getActiveSession().getItems(TrackType.CAMERA).size());

        Galvera.FaceCam.stopSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Galvera.FaceCam.isSessionRunning());
        assertTrue(events.heard.contains("stopped"));
    }

    @Test
    public void aCameraSessionPreviewsTheFrontCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        Galvera.FaceCam.setAudioOnly(false);
        Galvera.FaceCam.requestRecordingPermission();
        waitFor("permission 1");

        Galvera.FaceCam.startSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Galvera.FaceCam.isSessionRunning());
        assertTrue(events.heard.contains("started"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // the game records: FaceCam records the player's camera into that recording's session
        Galvera.startRecording();
        Galvera.stopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        EditSession recorded = SessionManager.getActiveSession();
        assertEquals(1, recorded.getItems(TrackType.CAMERA).size());
        // the files that the screen recorder and the camera's MediaRecorder write on a device
        Mp4Files.writeVideo(recorded.createItemPath(TrackType.SCREEN), 2);
        Mp4Files.writeVideo(recorded.getItems(TrackType.CAMERA).get(0), 2);

        // the editor that playLastRecording opens shows the camera commentary
        Galvera.playLastRecording();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(game).getNextStartedActivity();
        GalveraVideoEditorActivity editor = Robolectric.buildActivity(GalveraVideoEditorActivity.class, opened).setup().get();
        for (int i = 0; i < 250 && !(editor.editorView.getComponent("facecam") instanceof FacecamLayer); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(editor.editorView.getComponent("facecam") instanceof FacecamLayer);

        Galvera.FaceCam.stopSession();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Galvera.FaceCam.isSessionRunning());
        assertTrue(events.heard.contains("stopped"));
        ShadowCamera.clearCameraInfo();
    }

    @Test
    public void thePermissionCallbackReportsTheMicrophonePermission() throws InterruptedException {
        // the app's manifest asks for RECORD_AUDIO and CAMERA: without them they are denied
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] requested = info.requestedPermissions;
        info.requestedPermissions = new String[] { Manifest.permission.INTERNET };
        try {
            // a FaceCam that was not granted before (the facade's one is shared by all tests)
            FaceCam faceCam = new FaceCam();
            faceCam.initializeAsync();
            waitFor("permission 0");
            assertTrue(events.heard.contains("permission 0"));
            assertFalse(faceCam.isReady());
            assertFalse(Galvera.FaceCam.isAudioRecordingSupported());
            assertFalse(Galvera.FaceCam.isVideoRecordingSupported());
        } finally {
            info.requestedPermissions = requested;
        }
        assertTrue(Galvera.FaceCam.isAudioRecordingSupported());
        assertTrue(Galvera.FaceCam.isVideoRecordingSupported());
    }

    @Test
    public void audioLevelsAndHeadphones() {
        Galvera.FaceCam.setMonitorAudioLevels(true);
        assertTrue(Galvera.FaceCam.getMonitorAudioLevels());
        // nothing is being recorded: the levels read as silence
        assertEquals(-100f, Galvera.FaceCam.getAudioPeakLevel(), 0f);
        assertEquals(-100f, Galvera.FaceCam.getAudioPowerLevel(), 0f);
        Galvera.FaceCam.setMonitorAudioLevels(false);
        assertFalse(Galvera.FaceCam.getMonitorAudioLevels());

        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setWiredHeadsetOn(false);
        assertFalse(Galvera.FaceCam.isHeadphonesPluggedIn());
        audio.setWiredHeadsetOn(true);
        assertTrue(Galvera.FaceCam.isHeadphonesPluggedIn());
    }

    @Test
    public void previewSettingsReadBackWhatWasSet() {
        Galvera.FaceCam.setPreviewSideWidth(300);
        Galvera.FaceCam.setPreviewBorderWidth(5);
        Galvera.FaceCam.setPreviewPositionX(40);
        Galvera.FaceCam.setPreviewPositionY(80);
        Galvera.FaceCam.setPreviewOrigin(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT);
        Galvera.FaceCam.setPreviewBorderColor(new GalveraFaceCamColor(0.25f, 0.5f, 0.75f, 1f));
        Galvera.FaceCam.setPreviewVisible(false);

        assertEquals(300, Galvera.FaceCam.getPreviewSideWidth());
        assertEquals(5, Galvera.FaceCam.getPreviewBorderWidth());
        assertEquals(40, Galvera.FaceCam.getPreviewPositionX());
        assertEquals(80, Galvera.FaceCam.getPreviewPositionY());
        assertEquals(GalveraFaceCamPreviewOrigin.BOTTOM_RIGHT, Galvera.FaceCam.getPreviewOrigin());
        GalveraFaceCamColor color = Galvera.FaceCam.getPreviewBorderColor();
        assertEquals(0.25f, color.r, 0f);
        assertEquals(0.5f, color.g, 0f);
        assertEquals(0.75f, color.b, 0f);
        assertEquals(1f, color.a, 0f);
        assertFalse(Galvera.FaceCam.getPreviewVisible());

        Galvera.FaceCam.setPreviewOrigin(GalveraFaceCamPreviewOrigin.TOP_RIGHT);
        assertEquals(GalveraFaceCamPreviewOrigin.TOP_RIGHT, Galvera.FaceCam.getPreviewOrigin());
    }
}
