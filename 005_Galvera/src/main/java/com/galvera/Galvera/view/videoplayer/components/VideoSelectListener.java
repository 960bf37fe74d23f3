package com.galvera.Galvera.view.videoplayer.components;

import android.view.View;
import android.view.View.OnClickListener;

import com.galvera.Galvera.communication.EventBridge;
import com.galvera.Galvera.data.VideoInfo;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;

import org.json.JSONObject;

/**
 * Click handler for one related video. It selects the video in the overlay and, for a
 * QualityVideoPlayerView, reports the choice.
 */
final class VideoSelectListener implements OnClickListener {
   final VideoInfo video;
   final RelatedVideosOverlay overlay;

   VideoSelectListener(RelatedVideosOverlay overlay, VideoInfo video) {
      this.overlay = overlay;
      this.video = video;
   }

   public final void onClick(View view) {
      this.overlay.selectVideo(this.video);
      // Only QualityVideoPlayerView players receive "cfVideoSelect"; other players just switch
      // video.
      if(this.overlay.playerView instanceof QualityVideoPlayerView) {
         JSONObject eventData = new JSONObject();

         try {
            eventData.put("index", this.overlay.getName());
            eventData.put("selectedVideoId", this.video.id);
         } catch (Exception e) {
            GalveraLog.error("Error genrating eventData");
         }

         EventBridge.sendEvent((QualityVideoPlayerView)this.overlay.playerView, "cfVideoSelect", eventData);
      }
   }
}
