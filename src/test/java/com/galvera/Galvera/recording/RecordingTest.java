package com.galvera.Galvera.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;

import galvera.standin.NativeRecorder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Recording through the native bridge, with the stand-in recorder behind it. */
@RunWith(GalveraTestRunner.class)
public class RecordingTest {
    private Harness host;

    @Before
    public void setUp() {
        host = new Harness();
        SessionManager.addListener(host);
    }

    @After
    public void tearDown() {
        host.close();
        SessionManager.removeListener(host);
    }

    private static boolean isRecording() {
        return GalveraNativeBridge.callStaticBooleanMethod(false, "isRecording");
    }

    @Test
    public void aStoppedRecordingIsKeptOnDiskAndReloaded() throws Exception {
        assertTrue(host.heard.contains("ready 1"));

        GalveraNativeBridge.callStaticVoidMethod(true, true, "startRecording");
        assertTrue(isRecording());
        EditSession session = SessionManager.getCurrentSession();
        assertNotNull(session);
        assertEquals(EditSession.SessionState.RECORDING, session.status);
        assertTrue(host.awaitHeard("session recording started"));

        GalveraNativeBridge.callStaticVoidMethod(true, false, "stopRecording");
        assertFalse(isRecording());
        assertEquals(EditSession.SessionState.STOPPED, session.status);
        assertTrue(host.awaitHeard("session recording stopped"));
        assertTrue(host.awaitHeard("session update STOPPED"));

        String directory = FileStorage.getSessionsDir() + "/" + session.sessionId;
        assertTrue(new File(directory + "/data.json").exists());
        SessionManager.loadSessionsFromDisk();
        EditSession reloaded = SessionManager.getSession(session.sessionId);
        assertNotSame(session, reloaded);
        assertEquals(EditSession.SessionState.STOPPED, reloaded.status);
        assertTrue(new File(directory).isDirectory());
    }

    @Test
    public void aNewRecordingDeletesThePreviousSessionUnlessItPersists() throws Exception {
        String[] directories = new String[4];
        for (int i = 0; i < 4; i++) {
            if (i == 3) {
                SessionManager.getActiveSession().persist = true;
            }
            GalveraNativeBridge.callStaticVoidMethod(true, true, "startRecording");
            GalveraNativeBridge.callStaticVoidMethod(true, false, "stopRecording");
            directories[i] = SessionManager.getActiveSession().getDirectory();
            // the session's encoder has finished writing before the next recording starts
            final int stopped = i + 1;
            assertTrue(Harness.await(() -> Collections.frequency(host.heard, "session recording stopped") >= stopped));
        }
        assertFalse(new File(directories[0]).exists());
        assertFalse(new File(directories[1]).exists());
        assertTrue(new File(directories[2]).isDirectory());
        assertTrue(new File(directories[3]).isDirectory());
    }

    @Test
    public void callsWaitForTheRecorderToBeInitialized() {
        DeviceInfo.sdkState = RuntimeState.LOADED;
        GalveraNativeBridge.callStaticVoidMethod(true, false, "startRecording");
        DeviceInfo.sdkState = RuntimeState.INITIALIZED;
        assertFalse(isRecording());

        // before the library is loaded a stored value stays on the Java side
        DeviceInfo.sdkState = RuntimeState.UNINITIALIZED;
        GalveraNativeBridge.setInt("targetFPS", 12);
        DeviceInfo.sdkState = RuntimeState.INITIALIZED;
        assertEquals(12, GalveraNativeBridge.getInt("targetFPS", 0));
        assertNull(NativeRecorder.key("targetFPS"));
    }

    @Test
    public void framesAfterTheSessionIsClosedAreIgnored() {
        assertTrue(GalveraNativeBridge.isReadyForRecording());
        SessionManager.createSession();
        GalveraNativeBridge.closeSession();
        assertNull(SessionManager.getCurrentSession());
        assertNull(GalveraNativeBridge.nextFrame(0));
        GalveraNativeBridge.markFrame(0, 1000, 16);
    }

    @Test
    public void aSessionThatCannotBeRestoredIsCleanedOnLoad() {
        File directory = new File(FileStorage.getSessionsDir(), "broken-session");
        directory.mkdirs();
        FileStorage.writeText(directory + "/data.json", "{\"created\": \"yesterday\"}");
        SessionManager.loadSessionsFromDisk();
        assertNull(SessionManager.getSession("broken-session"));
        assertFalse(directory.exists());
    }

    @Test
    public void withoutAnActivityTheFoldersStayUnderTheCache() throws Exception {
        Field current = GalveraActivityCallbacks.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        Object before = current.get(null);
        current.set(null, null);
        try {
            assertEquals(FileStorage.getCacheDir() + "/sessions", FileStorage.getSessionsDir());
            assertEquals(FileStorage.getCacheDir() + "/galvera/analytics", FileStorage.getAnalyticsDir());
            assertTrue(new File(FileStorage.getSessionsDir()).isDirectory());
        } finally {
            current.set(null, before);
        }
    }
}
