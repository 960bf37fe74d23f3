package com.galvera.Galvera.view.videoplayer.editor;

import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.api.RequestCallback;
import com.galvera.Galvera.images.ImageLoader;
import com.galvera.Galvera.data.VideoMetadata;
import com.galvera.Galvera.view.GalveraImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the endscreen with suggestions; errors and progress are ignored, so a failed request
 * leaves the list empty.
 */
final class SuggestionsCallback implements RequestCallback {
        final EndscreenView endscreen;

        SuggestionsCallback(EndscreenView endscreen) {
            this.endscreen = endscreen;
        }

        @Override
        public final void onProgress (long id) {

        }

        @Override
        public final void onError (Exception exception) {

        }

        @Override
        public final void onSuccess (Object obj) {
            // The response is expected to be a JSON array of video objects.
            JSONArray videoArray = (JSONArray) obj;
            for (int i = 0; i < videoArray.length(); i++) {
                try {
                    JSONObject videoObj = videoArray.getJSONObject(i);
                    final VideoMetadata video = new VideoMetadata(videoObj);
                    final RelativeLayout videoElement = (RelativeLayout) endscreen.inflateLayout(R.layout.galvera_video_endscreen_video);

                    final GalveraImageView thumb = (GalveraImageView) videoElement.findViewById(R.id.endscreenThumb);

                    VideoMetadata.ThumbnailSize thumbType = VideoMetadata.ThumbnailSize.MEDIUM;
                    // Uses the MEDIUM thumbnail, with its path taken relative to baseUrl; if there
                    // are no thumbnails, or no MEDIUM one, the URL is null.
                    String thumbUrl = video.thumbnails != null && video.thumbnails.containsKey(thumbType) ? video.baseUrl + video.thumbnails.get(thumbType) : null;

                    ImageLoader.loadImage(thumbUrl, null, new ThumbLoadCallback(endscreen, thumb));

                    videoElement.setOnClickListener(new VideoClickListener(endscreen, video));
                    endscreen.videoContainer.addView(videoElement);
                    endscreen.suggestionCount++;

                } catch (JSONException jsonExc) {
                    // ignore
                }
            }

            // Cleared only after every entry is handled, so a later request can start.
            endscreen.loadingSuggestions = false;
        };
    }
