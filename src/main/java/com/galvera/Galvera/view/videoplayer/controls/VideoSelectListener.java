/*
 * Handles a click on a suggested video. It asks the owning ControlButtonLayer to show that video
 * and, when the owner's player is a VideoPlayerView, records a cfVideoSelect analytics event.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONObject;

final class VideoSelectListener implements View.OnClickListener {
    final ControlButtonLayer owner;
    final Video video;

    VideoSelectListener(ControlButtonLayer owner, Video video) {
        this.owner = owner;
        this.video = video;
    }

    @Override
    public final void onClick(View v) {
        ControlButtonLayer.showVideo(owner, video);
        if (owner.playerView instanceof VideoPlayerView) {
            JSONObject eventData = new JSONObject();
            try {
                // The index field carries the owner's component tag. A failed put is only logged,
                // so the event is still sent with whatever fields were set.
                eventData.put("index", owner.getComponentTag());
                eventData.put("selectedVideoId", video.videoId);
            } catch (Exception e) {
                GalveraLog.error("Error genrating eventData");
            }
            EventAnalytics.trackPlayerEvent((VideoPlayerView) owner.playerView, "cfVideoSelect",
                               eventData);
        }
    }
}
