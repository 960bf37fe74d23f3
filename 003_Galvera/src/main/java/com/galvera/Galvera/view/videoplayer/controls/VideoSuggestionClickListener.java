package com.galvera.Galvera.view.videoplayer.controls;

import android.view.View;

import com.galvera.Galvera.communication.PlayerEventBridge;
import com.galvera.Galvera.model.Video;
import com.galvera.Galvera.util.GalveraLog;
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

		if (endscreen.playerView instanceof VideoPlayerView) {
			JSONObject jsonobject = new JSONObject();
			try {
				jsonobject.put("index", endscreen.getComponentTag());
				jsonobject.put("selectedVideoId", video.id);
			} catch (Exception exception) {
				GalveraLog.error("Error genrating eventData");
			}

			PlayerEventBridge.sendEventWithData(
					(VideoPlayerView) endscreen.playerView,
					"cfVideoSelect", jsonobject);
		}
	}
}
