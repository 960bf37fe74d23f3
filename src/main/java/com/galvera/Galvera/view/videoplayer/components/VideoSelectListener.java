/*
 * Handles a click on one related video in ErrorOverlay by asking the overlay to show that video.
 * When the player is a QualityVideoPlayerView, it then logs a cfVideoSelect event. The event
 * carries the overlay's channel name under "index" and the chosen video id. The event's video is
 * whatever the player reports after showVideo returns.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.view.View;
import android.view.View.OnClickListener;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;

import org.json.JSONObject;

final class VideoSelectListener implements OnClickListener {
   final Video video;
   final ErrorOverlay overlay;

   VideoSelectListener(ErrorOverlay overlay, Video video) {
      this.overlay = overlay;
      this.video = video;
   }

   public final void onClick(View view) {
      this.overlay.showVideo(this.video);
      if(this.overlay.playerView instanceof QualityVideoPlayerView) {
         JSONObject eventData = new JSONObject();

         // If building the data fails, the error is logged and the event is sent with only the
         // fields added before the failure.
         try {
            eventData.put("index", this.overlay.getChannelName());
            eventData.put("selectedVideoId", this.video.videoId);
         } catch (Exception e) {
            GalveraLog.error("Error genrating eventData");
         }

         EventAnalytics.trackPlayerEvent((QualityVideoPlayerView)this.overlay.playerView, ((QualityVideoPlayerView)this.overlay.playerView).getVideo(), "cfVideoSelect", eventData, "event/video");
      }
   }
}
