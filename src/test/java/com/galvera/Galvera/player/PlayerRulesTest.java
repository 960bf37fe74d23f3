package com.galvera.Galvera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.VideoView;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;
import com.galvera.apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The player's rules: which sources load, which quality is played, when a layer shows.
 */
@RunWith(GalveraTestRunner.class)
public class PlayerRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        // The player's requests (suggestions, views, analytics) go to the stand-in server.
        server = new ApiServer().pointSdkAtMe().pointWebUrlAtMe();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static VideoView videoView(GalveraGenericVideoPlayerView player) {
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof VideoView) {
                return (VideoView) player.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void onlyRemoteUrlsAndExistingFilesAreLoaded() throws Exception {
        GalveraGenericVideoPlayerView player = new GalveraGenericVideoPlayerView(context);
        assertEquals(PlayerState.IDLE, player.getState());

        assertFalse(player.loadVideo(null, true, 0));
        assertFalse(player.loadVideo("/no/such/file.mp4", true, 0));
        assertEquals(PlayerState.IDLE, player.getState());

        java.io.File file = java.io.File.createTempFile("clip", ".mp4");
        assertTrue(player.loadVideo(file.getPath(), false, 0));
        assertEquals(PlayerState.INIT, player.getState());
        assertTrue(player.playVideo("https://cdn.example/v/1.mp4"));
        assertEquals("https://cdn.example/v/1.mp4", shadowOf(videoView(player)).getVideoPath());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aLayerIsShownOnlyInItsVisibleStates() {
        GalveraGenericVideoPlayerView player = new GalveraGenericVideoPlayerView(context);
        final View view = new View(context);
        PlayerComponent layer = new PlayerComponent(context) {
            public String getComponentTag() { return "probe"; }
            public View getView() { return view; }
        };
        layer.removeVisibleState(PlayerState.STARTED);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(player);
        player.addComponent(layer);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.getVisibility());

        player.playVideo("https://cdn.example/v/1.mp4");
        player.startPlayback();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, view.getVisibility());

        player.pausePlayback();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    private static JSONObject video(String status, JSONObject files) throws Exception {
        return new JSONObject().put("id", 5).put("status", status).put("base_url", "https://cdn.example/")
                .put("video_url", "https://cdn.example/5.m3u8").put("video_files", files)
                .put("thumbnail_files", new JSONObject());
    }

    @Test
    public void theSourceFallsBackFromTheChosenQuality() throws Exception {
        VideoPlayerView player = new VideoPlayerView(context);
        player.setVideo(new Video(video("finished", new JSONObject().put("high", "5_hi.mp4"))));
        assertEquals("https://cdn.example/5_hi.mp4", player.getCurrentVideoPath());

        player.setVideo(new Video(video("finished", new JSONObject().put("medium", "5_md.mp4"))));
        assertEquals("https://cdn.example/5_md.mp4", player.getCurrentVideoPath());

        player.setVideo(new Video(video("encoding", new JSONObject().put("low", "5_lo.mp4"))));
        assertEquals("https://cdn.example/5.m3u8", player.getCurrentVideoPath());
    }

    @Test
    public void aQualityWithoutAFileIsRefused() throws Exception {
        VideoPlayerView player = new VideoPlayerView(context);
        VideoQuality current = player.getQuality();
        VideoQuality other = current == VideoQuality.HIGH ? VideoQuality.LOW : VideoQuality.HIGH;
        String file = "5_" + current.name().toLowerCase() + ".mp4";
        player.setVideo(new Video(video("finished", new JSONObject().put(current.name().toLowerCase(), file))));

        player.setQuality(other);

        assertEquals(current, player.getQuality());
        assertEquals("https://cdn.example/" + file, player.getCurrentVideoPath());
    }
}
