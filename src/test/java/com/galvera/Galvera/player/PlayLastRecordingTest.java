package com.galvera.Galvera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.recording.Mp4Files;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.GalveraVideoEditorActivity;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.apiserver.ApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Galvera.playLastRecording as a game calls it: the session player opens on the last session's
 * screen video, and nothing opens without a session.
 */
@RunWith(GalveraTestRunner.class)
public class PlayLastRecordingTest {

    private Activity game;
    private ApiServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        System.loadLibrary("galvera");
        server = new ApiServer().pointSdkAtMe().pointWebUrlAtMe();
        // The first use of Galvera in the JVM starts the SDK with these settings.
        server.putSetting("recording-enabled", true);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // A device lists its features; Robolectric's package manager lists none until told.
        for (String name : new String[] {PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_MICROPHONE}) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = name;
            shadowOf(game.getPackageManager()).addSystemAvailableFeature(feature);
        }
        Field instance = GalveraActivityCallbacks.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object callbacks = instance.get(null);
        IGalveraListener listener = (IGalveraListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IGalveraListener.class}, (proxy, method, args) -> null);
        GalveraActivityCallbacks.attach(game, listener);
        if (callbacks != null) {
            game.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks);
        }
        Galvera.configureGalvera("client", "secret", "https://game.example/redirect");
        forgetSessions();
    }

    /** The sessions an earlier test of this JVM left behind. */
    private static void forgetSessions() throws Exception {
        for (String name : new String[] {"currentSession", "fallbackSession"}) {
            Field field = SessionManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private ShadowActivity.IntentForResult started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(game).getNextStartedActivityForResult();
    }

    @Test
    public void withoutASessionNothingOpens() {
        Galvera.playLastRecording();
        assertNull(started());
    }

    @Test
    public void theSessionPlayerOpensOnTheRecordedScreenVideo() throws Exception {
        EditSession session = SessionManager.createSession();
        String screen = session.createItemPath(TrackType.SCREEN);
        new java.io.File(screen).getParentFile().mkdirs();
        Mp4Files.writeVideo(screen, 2);

        Galvera.playLastRecording();
        ShadowActivity.IntentForResult opened = started();
        assertNotNull(opened);
        assertEquals(GalveraVideoEditorActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(session.sessionId, opened.intent.getStringExtra("sessionId"));

        GalveraVideoEditorActivity editor = Robolectric.buildActivity(GalveraVideoEditorActivity.class, opened.intent).setup().get();
        SessionPlayerView player = editor.editorView;
        for (int i = 0; i < 250 && player.getCurrentVideoPath() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(screen, player.getCurrentVideoPath());
        assertEquals(PlayerState.INIT, player.getState());
    }
}
