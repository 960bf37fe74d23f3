/*
 * Click handler for one endscreen suggestion: when the endscreen's player is a VideoPlayerView, it
 * switches playback to the chosen video and then reports a cfVideoSelect analytics event with the
 * source index endscreen and the selected video id.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.view.View;

import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONObject;

final class VideoClickListener implements View.OnClickListener {
    /**
     * endscreen
     */
    final EndscreenView endscreen;

    final Video video;

    VideoClickListener(EndscreenView endscreen, Video video) {
        this.endscreen = endscreen;
        this.video = video;
    }

    public final void onClick(View view) {
        if (endscreen.playerView instanceof VideoPlayerView) {
            ((VideoPlayerView) endscreen.playerView).setVideo(video);
        }

        if (endscreen.playerView instanceof VideoPlayerView) {
            JSONObject eventData = new JSONObject();
            // A failure while building the event data is only logged; the event is still sent with
            // whatever fields were put.
            try {
                eventData.put("index", "endscreen");
                eventData.put("selectedVideoId", video.videoId);
            } catch (Exception ex) {
                GalveraLog.warning("Error genrating eventData");
            }
            EventAnalytics.trackPlayerEvent((VideoPlayerView) endscreen.playerView, "cfVideoSelect", eventData);
        }
    }
}
