package com.galvera.Galvera.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.upload.GalveraUploadService;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.apiserver.ApiServer;
import com.galvera.example.ExampleGame;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Upload as a game asks for it through the facade: the session goes to the server, the upload
 * service sends the recording, and the game hears start and completion.
 */
@RunWith(GalveraTestRunner.class)
public class UploadTest {
    private ApiServer server;
    private Harness host;
    private EditSession session;
    private String sentFile;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer().pointSdkAtMe();
        server.putSetting("recording-enabled", true);
        host = new Harness();
        // a developer's build: the build-expiry check runs in force (its dialog shows)
        ExampleGame.signHostPackage();
        Galvera.initGalvera(host, host.activity);
        Galvera.startRecording();
        Galvera.stopRecording();
        assertTrue(host.awaitHeard("stopped"));
        session = SessionManager.getActiveSession();
        // the stand-in recorder names the screen files but writes no frames: give them a video
        if (session.getItems(TrackType.SCREEN).isEmpty()) {
            session.createItemPath(TrackType.SCREEN);
        }
        for (String path : session.getItems(TrackType.SCREEN)) {
            Mp4Files.writeVideo(path, 1);
        }
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    /** Plays the system's part: runs each upload service that the SDK started. */
    private Callable<Boolean> heardRunningServices(final String event) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (started != null) {
                    sentFile = started.getStringExtra("file");
                    Robolectric.buildService(GalveraUploadService.class, started).create().startCommand(0, 1);
                }
                return host.heard.contains(event);
            }
        };
    }

    @Test
    public void theRecordingReachesTheServerWholeAndTheGameHearsStartProgressAndComplete() throws Exception {
        // a slow link: the service reports progress while the server has not answered yet
        server.slowUploads(1000);
        Galvera.uploadWithClientData("{\"title\": \"my run\"}");
        assertTrue(Harness.await(heardRunningServices("upload complete 1")));

        int started = host.heard.indexOf("upload started 1");
        int progress = host.heard.indexOf("upload progress 1");
        assertTrue(started >= 0);
        assertTrue(started < progress);
        assertTrue(progress < host.heard.indexOf("upload complete 1"));
        assertTrue(sentFile.endsWith(".mp4"));
        assertArrayEquals(Files.readAllBytes(new File(sentFile).toPath()),
                server.uploaded(session.sessionId, TrackType.SCREEN.fileName));
        assertEquals(EditSession.SessionState.UPLOADED, session.status);
        assertEquals("my run", session.developerMetadata.getString("title"));
    }

    @Test
    public void aBadJsonStringOnlyWarnsAndASecondUploadOfAnUploadingSessionDoesNothing() throws Exception {
        Galvera.uploadWithClientData("{not json");
        Harness.idle();
        assertTrue(server.requests("/api/sessions").isEmpty());

        Galvera.uploadWithClientData("{}");
        assertEquals(EditSession.SessionState.UPLOADING, session.status);
        Galvera.uploadWithClientData("{}");
        assertTrue(Harness.await(heardRunningServices("upload complete 1")));
        int posts = 0;
        for (ApiServer.Request request : server.requests("/api/sessions")) {
            posts += request.method.equals("POST") ? 1 : 0;
        }
        assertEquals(1, posts);
    }

    @Test
    public void aServerErrorReportsFailure() throws Exception {
        server.fail("/api/sessions", 500, 1);
        Galvera.uploadWithClientData("{}");
        assertTrue(Harness.await(new Callable<Boolean>() {
            public Boolean call() {
                return session.status == EditSession.SessionState.ERROR;
            }
        }));
        assertFalse(host.heard.contains("upload started 1"));
    }
}
