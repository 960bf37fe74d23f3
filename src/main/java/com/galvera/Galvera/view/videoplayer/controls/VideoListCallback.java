package com.galvera.Galvera.view.videoplayer.controls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.http.ConnectionsListener;
import com.galvera.Galvera.data.Video;

/**
 * Adds each video from a downloaded JSON array to the end screen.
 */
final class VideoListCallback implements ConnectionsListener {
    VideoListCallback(ControlButtonLayer owner) {
        this.owner = owner;
    }

    final ControlButtonLayer owner;

    @Override
    public void onFailure(Exception exception) {
        ControlButtonLayer.clearSuggestionsLoading(owner);
    }

    @Override
    public void onSuccess(Object data) {
        JSONArray arr = (JSONArray) data;

        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject item = arr.getJSONObject(i);
                ControlButtonLayer.addSuggestedVideo(owner, new Video(item));
                // Counts only items that parsed; a malformed item is skipped and does not stop the
                // loop.
                owner.suggestionIndex++;
            } catch (JSONException e) {}
        }

        // The next request is allowed once the whole batch is added.
        ControlButtonLayer.clearSuggestionsLoading(owner);
    }

    @Override
    public void onProgress(long downloaded) {

    }
}
