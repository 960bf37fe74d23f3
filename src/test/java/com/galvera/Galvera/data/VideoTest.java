package com.galvera.Galvera.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.model.JsonListener;
import com.galvera.Galvera.model.JsonModel;

/**
 * The video and user models the player reads from the server's JSON.
 */
@RunWith(GalveraTestRunner.class)
public class VideoTest {

    private static JSONObject user(int id, String createdAt) throws JSONException {
        return new JSONObject().put("id", id).put("username", "ada").put("avatar_url", "https://cdn.example/a.png")
                .put("followings_count", 1).put("followers_count", 2).put("games_count", 0)
                .put("video_count", 4).put("video_likes_count", 5).put("created_at", createdAt);
    }

    private static JSONObject video(String cameraStatus) throws JSONException {
        return new JSONObject().put("id", 42).put("user_id", 7).put("title", "Level 3")
                .put("base_url", "https://cdn.example/v/").put("likes_count", 3).put("user_liked", false)
                .put("video_files", new JSONObject().put("hls", "42.m3u8").put("high", "42_hi.mp4"))
                .put("thumbnail_files", new JSONObject().put("medium", "42_m.jpg"))
                .put("camera_status", cameraStatus)
                .put("camera_files", new JSONObject().put("low", "42_cam.mp4"))
                .put("user", user(7, "2014-05-01T10:20:30.000Z"));
    }

    @Test
    public void filesAreFoundByQualityBelowTheBaseUrl() throws Exception {
        Video video = new Video(video("processing"));

        assertEquals(42, video.videoId);
        assertEquals("Level 3", video.title);
        assertEquals("https://cdn.example/v/42_hi.mp4", video.getVideoFileUrl(VideoQuality.HIGH));
        assertEquals("https://cdn.example/v/42.m3u8", video.getVideoFileUrl(VideoQuality.HLS));
        assertNull(video.getVideoFileUrl(VideoQuality.LOW));
        assertEquals("42_m.jpg", video.thumbnailFiles.get(ThumbnailSize.MEDIUM));
        assertEquals("ada", video.user.username);
        // camera files count only once the camera track is finished
        assertNull(video.cameraFiles);
        assertEquals("42_cam.mp4", new Video(video("Finished")).cameraFiles.get(VideoQuality.LOW));
    }

    @Test
    public void aVideoStillProcessingHasNoFilesYet() throws Exception {
        JSONObject json = video("processing");
        json.remove("video_files");
        json.remove("thumbnail_files");
        Video video = new Video(json);

        assertEquals(42, video.videoId);
        assertNull(video.getVideoFileUrl(VideoQuality.HIGH));
        assertTrue(video.thumbnailFiles.isEmpty());
    }

    @Test
    public void aLikeIsWrittenToTheJsonAndReportedToListeners() throws Exception {
        Video video = new Video(video("processing"));
        final List<String[]> changes = new ArrayList<String[]>();
        final List<JsonModel> models = new ArrayList<JsonModel>();
        video.addListener(new JsonListener() {
            public void onModelChanged(JsonModel model, String[] keys) {
                models.add(model);
                changes.add(keys);
            }
        });

        video.setLikesCount(9);
        video.setUserLiked(true);

        assertEquals(9, video.likesCount);
        assertTrue(video.userLiked);
        assertEquals(9, video.getJson().getInt("likes_count"));
        assertEquals(1, video.getJson().getInt("user_liked"));
        assertSame(video, models.get(0));
        assertArrayEquals(new String[] { "likes_count" }, changes.get(0));
        assertArrayEquals(new String[] { "user_liked" }, changes.get(1));
    }

    @Test
    public void aUserIsValidWithAnIdAboveOneAllCountsAndAParsableDate() throws Exception {
        assertTrue(new UserData(user(7, "2014-05-01T10:20:30.000Z")).isValid());
        assertFalse(new UserData(user(1, "2014-05-01T10:20:30.000Z")).isValid());
        // a date without the fraction part does not parse
        assertFalse(new UserData(user(7, "2014-05-01T10:20:30Z")).isValid());
        assertFalse(new UserData(user(7, "2014-05-01T10:20:30.000Z").put("video_count", JSONObject.NULL)).isValid());
    }
}
