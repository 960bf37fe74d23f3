package com.galvera.Galvera.view.videoplayer.controls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.http.ConnectionsListener;
import com.galvera.Galvera.data.Video;

/**
 * Adds each video from a downloaded JSON array to the list overlay.
 */
final class VideoListCallback implements ConnectionsListener {
    VideoListCallback(VideoListOverlay owner) {
        this.owner = owner;
    }

    final VideoListOverlay owner;

    @Override
    public void onFailure(Exception exception) {}

    @Override
    public void onSuccess(Object data) {
        JSONArray arr = (JSONArray) data;

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject item = arr.getJSONObject(i);
                VideoListOverlay.addVideo(owner, new Video(item));
                // Counts only items that parsed; a malformed item is skipped and does not stop the
                // loop.
                owner.loadedCount++;
            } catch (JSONException e) {}
        }

        // Refreshes once, after the whole batch is added.
        VideoListOverlay.refresh(owner);
    }

    @Override
    public void onProgress(long downloaded) {

    }
}
