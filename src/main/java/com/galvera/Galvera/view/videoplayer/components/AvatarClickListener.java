/*
 * Handles taps on the uploader avatar in the header that QualityControl builds, reading that
 * control's video and playerView fields. Once video data has arrived, it logs a playerUserProfile
 * event carrying the user id, but only when the player is a QualityVideoPlayerView. It then opens
 * that user's social profile with a ProfileResultCallback bound to the same control. Before data
 * arrives, a tap does nothing.
 */
package com.galvera.Galvera.view.videoplayer.components;

import org.json.JSONException;
import org.json.JSONObject;

import android.view.View;
import android.view.View.OnClickListener;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.videoplayer.QualityVideoPlayerView;

final class AvatarClickListener implements OnClickListener {
   final QualityControl control;

   AvatarClickListener(QualityControl control) {
      this.control = control;
   }

   public final void onClick(View view) {
      if(this.control.video != null) {
         if(this.control.playerView instanceof QualityVideoPlayerView) {
            JSONObject eventData = new JSONObject();

            // If put throws, the event is still tracked, just with empty data.
            try {
               eventData.put("user_id", this.control.video.userId);
            } catch (JSONException e) {
               ;
            }

            EventAnalytics.trackPlayerEvent((QualityVideoPlayerView)this.control.playerView, this.control.video, "playerUserProfile", eventData, "event/player");
         }

         ViewLauncher.openSocial("/users/" + this.control.video.userId, OpenType.OLD_OR_NEW_ACTIVITY, new ProfileResultCallback(this.control));
      }
   }
}
