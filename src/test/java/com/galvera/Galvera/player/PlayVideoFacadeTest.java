package com.galvera.Galvera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerActivity;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;
import com.galvera.apiserver.ApiServer;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Galvera.playVideo as a game calls it: the player activity opens over the game with the video.
 */
@RunWith(GalveraTestRunner.class)
public class PlayVideoFacadeTest {

    private ApiServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new ApiServer().pointSdkAtMe().pointWebUrlAtMe();
        // The first use of Galvera in the JVM starts the SDK with these settings.
        server.putSetting("recording-enabled", true);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The lifecycle callbacks register once per process; this test's application gets the
        // same instance, as the one application of a real game would have it.
        Field instance = GalveraActivityCallbacks.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object callbacks = instance.get(null);
        GalveraActivityCallbacks.attach(game, null);
        if (callbacks != null) {
            game.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks);
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent startedPlayer() throws InterruptedException {
        ShadowActivity shadow = shadowOf(game);
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 250 && started == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadow.getNextStartedActivityForResult();
            if (started == null) {
                Thread.sleep(20);
            }
        }
        assertNotNull(started);
        assertEquals(GalveraVideoPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    private static VideoPlayerView open(Intent intent) {
        GalveraVideoPlayerActivity player = Robolectric.buildActivity(GalveraVideoPlayerActivity.class, intent).setup().get();
        return VideoPlayerActivityTest.player(player);
    }

    @Test
    public void playVideoWithJsonOpensThePlayerOnThatVideo() throws Exception {
        Galvera.playVideo(VideoPlayerActivityTest.video(42, "Level 3 boss"));

        VideoPlayerView player = open(startedPlayer());

        assertEquals(42, player.getVideo().videoId);
        assertEquals(VideoPlayerActivityTest.url(42, player.getQuality()),
                shadowOf(VideoPlayerActivityTest.videoView(player)).getVideoPath());
        assertEquals(PlayerState.INIT, player.getState());
        assertEquals("Level 3 boss", ((TextView) player.findViewById(R.id.videoDescription)).getText().toString());
        assertEquals("by ada", ((TextView) player.findViewById(R.id.videoUploaderUsername)).getText().toString());
    }

    @Test
    public void playVideoWithAnIdOpensTheVideoTheServerAnswers() throws Exception {
        server.addVideo(VideoPlayerActivityTest.video(7, "From the server"));

        Galvera.playVideo(7);

        VideoPlayerView player = open(startedPlayer());
        assertEquals(1, server.requests("/api/videos/7").size());
        assertEquals(7, player.getVideo().videoId);
        assertEquals("From the server", ((TextView) player.findViewById(R.id.videoDescription)).getText().toString());
    }
}
