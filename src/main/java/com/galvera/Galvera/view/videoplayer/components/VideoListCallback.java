package com.galvera.Galvera.view.videoplayer.components;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.http.ConnectionsListener;
import com.galvera.Galvera.data.Video;

/**
 * Fills the related videos overlay from a JSON array. Progress is ignored; a failed request adds
 * nothing and ends the loading.
 */
final class VideoListCallback implements ConnectionsListener {
   final ErrorOverlay overlay;

   VideoListCallback(ErrorOverlay overlay) {
      this.overlay = overlay;
   }

   public final void onProgress(long progress) {
   }

   public final void onFailure(Exception error) {
      this.overlay.finishLoadingRelated();
   }

   public final void onSuccess(Object result) {
      // result must be a JSONArray; anything else throws ClassCastException here.
      JSONArray videos = (JSONArray)result;
      VideoListCallback callback = this;
      int index = 0;

      while(index < videos.length()) {
         JSONObject json;
         try {
            json = videos.getJSONObject(index);
            Video video = new Video(json);
            callback.overlay.addRelatedVideo(video);
            // relatedOffset counts only videos actually added; skipped entries don't advance it.
            ++callback.overlay.relatedOffset;
         } catch (JSONException e) {
            // entries that cannot be parsed are skipped
         }

         ++index;
      }

      // Runs once after the loop, even when the array was empty or every entry failed.
      callback.overlay.finishLoadingRelated();
   }
}
