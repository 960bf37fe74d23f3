/*
 * Handles a tap on one end-screen suggestion tile. The end screen and the tile's video are fixed
 * at construction. A click switches the player to that video through ControlButtonLayer.showVideo,
 * then reports the choice to analytics.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONObject;

final class VideoSuggestionClickListener implements View.OnClickListener {
	final Video video;
	final ControlButtonLayer endscreen;

	VideoSuggestionClickListener(ControlButtonLayer ecvideoendscreen, Video recordingvideo) {
		endscreen = ecvideoendscreen;
		video = recordingvideo;
	}

	/**
	 * The player switches first, then cfVideoSelect is reported with the component tag under
	 * "index" and the chosen video id.
	 */
	public final void onClick(View view) {
		ControlButtonLayer.showVideo(endscreen, video);

		// showVideo already ignores other player types. This check also skips the event and keeps
		// the cast below from failing.
		if (endscreen.playerView instanceof VideoPlayerView) {
			JSONObject data = new JSONObject();
			try {
				data.put("index", endscreen.getComponentTag());
				data.put("selectedVideoId", video.videoId);
			} catch (Exception exception) {
				GalveraLog.error("Error genrating eventData");
			}

			EventAnalytics.trackPlayerEvent(
					(VideoPlayerView) endscreen.playerView,
					"cfVideoSelect", data);
		}
	}
}
