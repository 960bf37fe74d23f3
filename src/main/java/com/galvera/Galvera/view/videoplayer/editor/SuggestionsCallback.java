/*
 * Handles the suggested-videos response requested in EndscreenView.onVideoChanged. The response is
 * cast to a JSON array, and each element becomes an inflated entry with its thumbnail loaded
 * asynchronously. Each entry gets a click listener that switches the player to that video. Entries
 * are appended to the endscreen's container and counted in suggestionCount.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.http.ConnectionsListener;
import com.galvera.Galvera.imageloader.ImageLoader;
import com.galvera.Galvera.data.ThumbnailSize;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.GalveraImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the endscreen with suggestions; progress is ignored, and a failed request
 * leaves the list empty.
 */
final class SuggestionsCallback implements ConnectionsListener {
        final EndscreenView endscreen;

        SuggestionsCallback(EndscreenView endscreen) {
            this.endscreen = endscreen;
        }

        @Override
        public final void onProgress (long id) {

        }

        @Override
        public final void onFailure (Exception exception) {
            endscreen.loadingSuggestions = false;
        }

        @Override
        public final void onSuccess (Object response) {
            // The response must be a JSONArray; any other type makes this cast throw.
            JSONArray videoArray = (JSONArray) response;
            for (int i = 0; i < videoArray.length(); i++) {
                // A JSONException while reading one element skips just that entry; later elements
                // are still added.
                try {
                    JSONObject videoObj = videoArray.getJSONObject(i);
                    final Video video = new Video(videoObj);
                    final RelativeLayout videoElement = (RelativeLayout) endscreen.inflate(R.layout.galvera_video_endscreen_video);

                    final GalveraImageView thumb = (GalveraImageView) videoElement.findViewById(R.id.endscreenThumb);

                    ThumbnailSize thumbType = ThumbnailSize.MEDIUM;
                    // Uses the MEDIUM thumbnail, built from baseUrl plus its file name; when there
                    // is none, thumbUrl is null and is passed to the loader as it is.
                    String thumbUrl = video.thumbnailFiles != null && video.thumbnailFiles.containsKey(thumbType) ? video.baseUrl + video.thumbnailFiles.get(thumbType) : null;

                    ImageLoader.loadImage(thumbUrl, new ThumbLoadCallback(endscreen, thumb));

                    videoElement.setOnClickListener(new VideoClickListener(endscreen, video));
                    endscreen.videoContainer.addView(videoElement);
                    endscreen.suggestionCount++;

                } catch (JSONException jsonExc) {
                    // ignore
                }
            }

            endscreen.loadingSuggestions = false;
        };
    }
