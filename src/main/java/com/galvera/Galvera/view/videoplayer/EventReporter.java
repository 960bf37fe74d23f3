/*
 * Reports playback events for a PlaybackVideoPlayerView by reacting to player state changes. On
 * INIT it records a playVideo analytics event. On the first STARTED for a video it posts a view
 * record to the web API. It shares the playStarted flag with the player, which clears it in
 * setVideo when a different video is set, so one view is posted per video.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.Config;

import org.json.JSONObject;

final class EventReporter extends PlayerComponent {
    EventReporter(PlaybackVideoPlayerView videoPlayer, Context context) {
        super(context);
        this.videoPlayer = videoPlayer;
    }

    final PlaybackVideoPlayerView videoPlayer;

    @Override
    public final String getComponentTag() { return "events"; }

    @Override
    public final View getView() {
        return null;
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
        if (state == PlayerState.INIT) {
            EventAnalytics.trackPlayerEvent((PlaybackVideoPlayerView) this.playerView, videoPlayer.video, "playVideo", null, "event/video");
            Config.createMainHandler().post(new BottomBarDimTask(this));
        } else if (state == PlayerState.STARTED) {
            JSONObject jsonObject = new JSONObject();
            // A resume after a pause reaches STARTED again, and the playStarted check stops that
            // from posting a second view for the same video. With no video set, nothing is posted.
            if (videoPlayer.video != null && !videoPlayer.playStarted) {
                try {
                    jsonObject.put("video_id", videoPlayer.video.videoId);
                } catch (Exception e) {
                    GalveraLog.warning("Could not generate video data");
                }

                // The flag is set before the request is sent and whatever its outcome, so a failed
                // request is not repeated on the next STARTED.
                videoPlayer.playStarted = true;

                HttpHelper.executeJson(HttpMethod.POST,
                                       Config.getConfigValue("kGalveraBaseWebUrlKey") + "/view", jsonObject,
                                       new ApiCallback(this));
            } else {
                new StringBuilder("Something was wrong: ").append(videoPlayer.video).append(", ").append(videoPlayer.playStarted)
                .toString();
            }
            // This runs for every STARTED, whether or not a view was posted.
            Config.createMainHandler().post(new BottomBarEnableTask(this));
        }
    }
}
