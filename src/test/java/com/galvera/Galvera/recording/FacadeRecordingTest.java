package com.galvera.Galvera.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.apiserver.ApiServer;
import com.galvera.example.ExampleGame;

import galvera.standin.NativeRecorder;

import java.io.File;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Recording as a game calls it through the facade; the game's listener hears the recorder. */
@RunWith(GalveraTestRunner.class)
public class FacadeRecordingTest {
    private ApiServer server;
    private Harness host;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer().pointSdkAtMe();
        server.putSetting("recording-enabled", true);
        host = new Harness();
        // a developer's build: the build-expiry check runs in force (its dialog shows)
        ExampleGame.signHostPackage();
        Galvera.initGalvera(host, host.activity);
        Harness.idle();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private static Callable<Boolean> recording(final boolean expected) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Galvera.isRecording() == expected;
            }
        };
    }

    @Test
    public void theGameHearsRecordingStartAndStop() throws Exception {
        Galvera.startRecording();
        assertTrue(Galvera.isRecording());
        assertTrue(host.awaitHeard("started"));

        Galvera.pauseRecording();
        assertTrue(Galvera.isPaused());
        Galvera.resumeRecording();
        assertFalse(Galvera.isPaused());

        Galvera.stopRecording();
        assertFalse(Galvera.isRecording());
        assertTrue(host.awaitHeard("stopped"));
    }

    @Test
    public void autoRecordingTakesNegativeValuesAsNoDelayAndOneSecond() throws Exception {
        long called = System.currentTimeMillis();
        Galvera.autoRecordForSeconds(-5, -2);
        assertTrue(Harness.await(recording(true)));
        assertTrue(Harness.await(recording(false)));
        long millis = System.currentTimeMillis() - called;
        assertTrue("stopped after " + millis + " ms", millis >= 1000 && millis < 4000);
    }

    @Test
    public void thumbnailsReachTheGame() throws Exception {
        Galvera.setThumbnailTargetTextureId(7);
        Galvera.setThumbnailTargetTextureWidth(180);
        Galvera.setThumbnailTargetTextureHeight(320);
        Galvera.takeThumbnail();
        Harness.idle();
        assertTrue(host.heard.contains("thumbnail texture 7 1"));

        Galvera.setThumbnailTargetTextureId(0);
        Galvera.setThumbnailWidth(64);
        Galvera.startRecording();
        Galvera.takeThumbnail();
        Harness.idle();
        String path = SessionManager.getActiveSession().getItems(TrackType.THUMBNAIL).get(0);
        assertTrue(host.heard.contains("thumbnail file " + path));
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void recordingSettingsReachTheRecorder() {
        Galvera.setTargetFPS(25);
        Galvera.setMotionFactor(3);
        Galvera.setMaxRecordingMinutesLength(2);
        Galvera.setLowMemoryDevice(1);
        Galvera.setDisableSingleCoreDevices(1);
        Galvera.setAudioResamplerQuality(4);
        assertEquals(25, NativeRecorder.key("targetFPS"));
        assertEquals(3, NativeRecorder.key("motionFactor"));
        assertEquals(2, NativeRecorder.key("maxRecordingMinutesLength"));
        assertEquals(1, NativeRecorder.key("lowMemoryDevice"));
        assertEquals(1, NativeRecorder.key("disableSingleCoreDevices"));
        assertEquals(4, NativeRecorder.key("audioResamplerQuality"));

        // the resampler quality cannot change while recording
        Galvera.setDisableSingleCoreDevices(0);
        Galvera.startRecording();
        assertTrue(Galvera.isRecording());
        Galvera.setAudioResamplerQuality(1);
        assertEquals(4, NativeRecorder.key("audioResamplerQuality"));
    }
}
