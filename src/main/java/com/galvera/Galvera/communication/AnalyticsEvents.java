/*
 * Builds analytics events from a player view's playback state and queues them through
 * AnalyticsEventQueue. sendPlayerEvent picks a builder by the view's runtime type. Plain video
 * players include their Video and default to the "event/video" endpoint. Session players go to the
 * editor builder. Both builders add the event type when it is given, and add player fields only
 * when the view is non-null.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONObject;

public final class AnalyticsEvents {
	/**
	 * Editor and plain players go to separate builders. Any other type sends no event.
	 */
	public static void sendPlayerEvent(GalveraGenericVideoPlayerView videoPlayerView, String type) {
		// Checked before SessionPlayerView, so a view matching both types goes to the video
		// builder.
		if (videoPlayerView instanceof VideoPlayerView) {
			sendVideoEvent((VideoPlayerView) videoPlayerView, type, null);
		} else if (videoPlayerView instanceof SessionPlayerView) {
			sendEditorEvent((SessionPlayerView) videoPlayerView, type);
		} else {
			// A null view fails both instanceof checks and reaches this branch, where toString
			// throws NullPointerException.
			new StringBuilder("No analytics setup for player type ").append(videoPlayerView.toString());
		}
	}

	/**
	 * Lets the caller choose a queue endpoint other than "event/video". data may be null.
	 */
	public static void sendVideoEvent(VideoPlayerView videoPlayerView, String type, JSONObject data, String endpoint) {
		sendEvent(videoPlayerView, type, data, endpoint, videoPlayerView.getVideo());
	}

	public static void sendVideoEvent(VideoPlayerView videoPlayerView, String type, JSONObject data) {
		sendEvent(videoPlayerView, type, data, "event/video", videoPlayerView.getVideo());
	}

	/**
	 * Video and game ids are added only when a player view exists. gameId falls back from
	 * video.gameId to video.game.id, then to -1.
	 */
	private static void sendEvent(GalveraGenericVideoPlayerView playerView, String type, JSONObject innerData, String endpoint, Video video) {
		AnalyticsEvent event = new AnalyticsEvent(innerData);
		if (type != null) {
			event.put("eventType", type);
		}

		int duration = 0;
		int position = 0;
		if (playerView != null) {
			duration = playerView.getDuration();
			position = playerView.getCurrentPosition();

			event.put("videoDuration", duration);
			event.put("currentVideoPosition", position);
			event.put("view", "player");
			event.put("playerType", "app");

			if (video != null) {
				int gameId = -1;
				// For example, gameId 0 with game.id 12 gives 12, and both at 0 give -1.
				if (video.gameId > 0) {
					// Game ID stored on the video.
					gameId = video.gameId;
				} else if (video.game != null && video.game.id > 0) {
					// Game ID from the video's game.
					gameId = video.game.id;
				}
				event.put("videoId", video.videoId);
				event.put("gameId", gameId);
			}
		}

		// The event is queued even when playerView is null, and then it carries none of the player
		// fields.
		AnalyticsEventQueue.queueEvent(endpoint, event);
	}

	public static void sendEditorEvent(SessionPlayerView videoPlayerView, String type) {
		String eventHandle = "event/video";
		JSONObject eventData = null;
		// With no extra data, the event holds only the type and the player fields.
		sendEvent(eventHandle, type, eventData, videoPlayerView);
	}

	/**
	 * Same shape as the video event, but tagged with view "editor" and no video ids.
	 */
	private static void sendEvent(String eventHandle,
								  String eventType,
								  JSONObject eventData,
								  SessionPlayerView videoPlayerView) {
		AnalyticsEvent event = new AnalyticsEvent(eventData);
		if (eventType != null) {
			event.put("eventType", eventType);
		}

		int duration = 0;
		int position = 0;
		if (videoPlayerView != null) {
			duration = videoPlayerView.getDuration();
			position = videoPlayerView.getCurrentPosition();

			event.put("videoDuration", duration);
			event.put("currentVideoPosition", position);
			event.put("view", "editor");
			event.put("playerType", "app");
		}

		// Editor events share the video endpoint and differ only by the "view" value.
		AnalyticsEventQueue.queueEvent(eventHandle, event);
	}
}
