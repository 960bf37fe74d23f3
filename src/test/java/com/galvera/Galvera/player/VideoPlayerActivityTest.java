package com.galvera.Galvera.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.apiserver.ApiServer;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.view.videoplayer.GalveraVideoPlayerActivity;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The player activity opened with a video's JSON (the "videoData" extra Galvera.playVideo sends):
 * its controls, layers and the result it returns.
 */
@RunWith(GalveraTestRunner.class)
public class VideoPlayerActivityTest {

    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = new ApiServer().pointSdkAtMe().pointWebUrlAtMe();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static JSONObject video(int id, String title) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("status", "finished")
                .put("base_url", "https://cdn.example/v/")
                .put("video_files", new JSONObject().put("low", id + "_lo.mp4").put("high", id + "_hi.mp4"))
                .put("thumbnail_files", new JSONObject().put("medium", id + "_m.jpg"))
                .put("user", new JSONObject().put("id", 7).put("username", "ada"));
    }

    static String url(int id, VideoQuality quality) {
        return "https://cdn.example/v/" + id + (quality == VideoQuality.HIGH ? "_hi.mp4" : "_lo.mp4");
    }

    static ActivityController<GalveraVideoPlayerActivity> open(JSONObject video) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GalveraVideoPlayerActivity.class);
        intent.putExtra("videoData", video.toString());
        return Robolectric.buildActivity(GalveraVideoPlayerActivity.class, intent).setup();
    }

    static VideoPlayerView player(GalveraVideoPlayerActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (VideoPlayerView) content.getChildAt(0);
    }

    static VideoView videoView(VideoPlayerView player) {
        for (int i = 0; i < player.getChildCount(); i++) {
            if (player.getChildAt(i) instanceof VideoView) {
                return (VideoView) player.getChildAt(i);
            }
        }
        return null;
    }

    /** What the media framework does once the source is ready. */
    static void prepare(VideoPlayerView player) {
        ShadowVideoView video = shadowOf(videoView(player));
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void playAndPauseButtonsDriveTheStateMachine() throws Exception {
        VideoPlayerView player = player(open(video(42, "t")).get());
        prepare(player);
        assertEquals(PlayerState.STARTED, player.getState());
        assertEquals(ShadowVideoView.START, shadowOf(videoView(player)).getCurrentVideoState());

        player.findViewById(R.id.galveraControlPauseButton).performClick();
        assertEquals(PlayerState.PAUSED, player.getState());
        assertEquals(ShadowVideoView.PAUSE, shadowOf(videoView(player)).getCurrentVideoState());

        player.findViewById(R.id.galveraControlPlayButton).performClick();
        assertEquals(PlayerState.STARTED, player.getState());
    }

    @Test
    public void qualityButtonSwitchesTheSource() throws Exception {
        VideoPlayerView player = player(open(video(42, "t")).get());
        prepare(player);
        VideoQuality before = player.getQuality();

        player.findViewById(R.id.videoQualityButtonBarButton).performClick();

        assertNotEquals(before, player.getQuality());
        assertEquals(url(42, player.getQuality()), shadowOf(videoView(player)).getVideoPath());
        assertEquals(PlayerState.INIT, player.getState());

        player.findViewById(R.id.videoQualityButtonBarButton).performClick();
        assertEquals(before, player.getQuality());
    }

    @Test
    public void aSourceThatFailsShowsTheErrorLayer() throws Exception {
        VideoPlayerView player = player(open(video(42, "t")).get());
        View error = player.getComponent("errorindicator").getView();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, error.getVisibility());

        shadowOf(videoView(player)).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(PlayerState.ERROR, player.getState());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, player.getComponent("playpausebutton").getView().getVisibility());
    }

    @Test
    public void endScreenListsTheSuggestedVideosWhenPlaybackCompletes() throws Exception {
        server.addVideo(video(42, "t"));
        server.addVideo(video(43, "a"));
        server.addVideo(video(44, "b"));
        VideoPlayerView player = player(open(video(42, "t")).get());
        LinearLayout list = player.getComponent("endscreen").getView().findViewById(R.id.endscreenVideoContainer);
        for (int i = 0; i < 250 && list.getChildCount() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals("42", server.requests("/api/search").get(0).query.get("id"));
        assertEquals(2, list.getChildCount());

        prepare(player);
        shadowOf(videoView(player)).getOnCompletionListener().onCompletion(new MediaPlayer());
        ShadowLooper.idleMainLooper();
        assertEquals(PlayerState.COMPLETED, player.getState());
        assertEquals(View.VISIBLE, player.getComponent("endscreen").getView().getVisibility());

        list.getChildAt(1).performClick();
        assertEquals(44, player.getVideo().videoId);
        assertEquals(url(44, player.getQuality()), shadowOf(videoView(player)).getVideoPath());
    }

    @Test
    public void videoChangesAreReturnedAsTheActivityResult() throws Exception {
        GalveraVideoPlayerActivity activity = open(video(42, "t")).get();
        player(activity).getVideo().setUserLiked(true);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(GalveraVideoPlayerActivity.MSG_VIDEO_DATA, shadowOf(activity).getResultCode());
        Bundle data = result.getBundleExtra("data");
        assertEquals(1, new JSONObject(data.getString("data")).getInt("user_liked"));
    }

    @Test
    public void invalidVideoDataClosesThePlayer() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GalveraVideoPlayerActivity.class);
        intent.putExtra("videoData", "{not json");
        GalveraVideoPlayerActivity activity = Robolectric.buildActivity(GalveraVideoPlayerActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPlayerOpenedWithoutVideoDataCanBeLeftAndClosed() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GalveraVideoPlayerActivity.class);
        ActivityController<GalveraVideoPlayerActivity> controller = Robolectric.buildActivity(GalveraVideoPlayerActivity.class, intent).setup();
        controller.get().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();
        assertTrue(controller.get().isDestroyed());
    }
}
