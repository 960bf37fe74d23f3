package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.Communication;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.videoplayer.PlaybackVideoPlayerView;

import org.json.JSONObject;

/**
 * Click handler for one entry in the video list overlay.
 */
final class VideoSelectListener implements View.OnClickListener {
    final VideoListOverlay owner;
    final Video video;

    VideoSelectListener(VideoListOverlay owner, Video video) {
        this.owner = owner;
        this.video = video;
    }

    @Override
    public final void onClick(View v) {
        // The video is selected before the event is sent, for any player type.
        VideoListOverlay.selectVideo(owner, video);
        // The cfVideoSelect event is sent only from a playback player; "index" carries the overlay
        // tag.
        if (owner.player instanceof PlaybackVideoPlayerView) {
            JSONObject eventData = new JSONObject();
            try {
                eventData.put("index", owner.getTag());
                eventData.put("selectedVideoId", video.videoId);
            } catch (Exception e) {
                GalveraLog.error("Error genrating eventData");
            }
            Communication.sendEvent((PlaybackVideoPlayerView) owner.player, "cfVideoSelect",
                               eventData);
        }
    }
}
