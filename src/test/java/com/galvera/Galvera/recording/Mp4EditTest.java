package com.galvera.Galvera.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.MergeCallback;
import com.galvera.Galvera.session.MergeTask;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.TrimCallback;
import com.galvera.Galvera.session.TrimTask;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Trimming and merging the mp4 files of a session. */
@RunWith(GalveraTestRunner.class)
public class Mp4EditTest implements TrimCallback, MergeCallback {
    private Harness host;
    private EditSession session;
    private volatile String result;
    private volatile boolean failed;

    @Before
    public void setUp() {
        host = new Harness();
        session = SessionManager.createSession();
    }

    @After
    public void tearDown() {
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 0);
        host.close();
    }

    public void onSuccess(TrackType type, String file) {
        result = file;
    }

    public void onError() {
        failed = true;
    }

    public void onError(TrackType type, Exception e) {
        failed = true;
    }

    private void awaitResult() throws Exception {
        assertTrue(Harness.await(new Callable<Boolean>() {
            public Boolean call() {
                return result != null || failed;
            }
        }));
    }

    @Test
    public void trimKeepsTheRangeBetweenSyncFrames() throws Exception {
        Mp4Files.writeVideo(session.createItemPath(TrackType.SCREEN), 10);
        new TrimTask(session, TrackType.SCREEN, TrackType.SCREEN_TRIMMED, 2.0, 6.0, this).execute();
        awaitResult();
        assertEquals(session.getItems(TrackType.SCREEN_TRIMMED).get(0), result);
        assertEquals(4.0, Mp4Files.duration(result), 0.001);
    }

    @Test
    public void mergeAppendsTheRecordedParts() throws Exception {
        Mp4Files.writeVideo(session.createItemPath(TrackType.SCREEN), 3);
        Mp4Files.writeVideo(session.createItemPath(TrackType.SCREEN), 2);
        new MergeTask(session, TrackType.SCREEN, this).execute();
        awaitResult();
        assertTrue(result.endsWith("/" + TrackType.SCREEN.getMergedFileName()));
        assertEquals(5.0, Mp4Files.duration(result), 0.001);
    }

    @Test
    public void mergingAgainAfterAPartIsRemovedLeavesNoBytesOfTheLongerMerge() throws Exception {
        Mp4Files.writeVideo(session.createItemPath(TrackType.SCREEN), 3);
        Mp4Files.writeVideo(session.createItemPath(TrackType.SCREEN), 2);
        new MergeTask(session, TrackType.SCREEN, this).execute();
        awaitResult();
        long length = new File(result).length();
        String part = session.createItemPath(TrackType.SCREEN);
        Mp4Files.writeVideo(part, 4);
        result = null;
        new MergeTask(session, TrackType.SCREEN, this).execute();
        awaitResult();
        assertEquals(9.0, Mp4Files.duration(result), 0.001);
        session.removeItem(TrackType.SCREEN, part);
        result = null;
        new MergeTask(session, TrackType.SCREEN, this).execute();
        awaitResult();
        assertEquals(length, new File(result).length());
    }

    @Test
    public void requestedRecordingIsCutToTheMaximumLength() throws Exception {
        GalveraNativeBridge.setInt("maxRecordingSecondsLength", 5);
        String path = session.createItemPath(TrackType.SCREEN);
        Mp4Files.writeVideo(path, 10);
        session.requestItem(TrackType.SCREEN, this);
        awaitResult();
        assertEquals(path, result);
        // the last five seconds, from the sync frame at 5 s up to the last sync frame at 9 s
        assertEquals(4.0, Mp4Files.duration(result), 0.001);
    }

    @Test
    public void trimOfAMissingFileFails() throws Exception {
        session.createItemPath(TrackType.SCREEN);
        new TrimTask(session, TrackType.SCREEN, TrackType.SCREEN_TRIMMED, 1.0, 2.0, this).execute();
        awaitResult();
        assertTrue(failed);
    }
}
