/*
 * Builds analytics events from video player views and queues them with AnalyticsEventQueue under
 * an endpoint. The endpoint is event/video unless a caller of the four-argument trackVideoEvent
 * names another. Each event carries the type, duration, position, view and playerType, and app
 * video events also carry videoId and gameId.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONObject;

/**
 * Analytics tracker
 *
 */
public final class AnalyticsTracker {
    /**
     * Routes by the view's concrete class; a player of any other type produces no event.
     */
    public static void trackEvent(GalveraGenericVideoPlayerView video, String type) {
        if (video instanceof VideoPlayerView) {
            trackVideoEvent((VideoPlayerView) video, type, null);
        } else if (video instanceof SessionPlayerView) {
            trackEditorEvent((SessionPlayerView) video, type);
        } else {
            new StringBuilder("No analytics setup for player type ").append(video.toString()).toString();
        }
    }

    public static void trackVideoEvent(VideoPlayerView video, String type, JSONObject extraCustomData, String endpoint) {
        sendVideoEvent(video, type, extraCustomData, endpoint, video.getVideo());
    }

    public static void trackVideoEvent(VideoPlayerView view, String type, JSONObject extraCustomData) {
        sendVideoEvent(view, type, extraCustomData, "event/video", view.getVideo());
    }

    /**
     * extraCustomData goes to the AnalyticsEvent constructor before the standard fields are put.
     * gameId prefers video.gameId, falls back to video.game.id, and is -1 when neither is
     * positive; for example, gameId 0 with game.id 12 sends 12.
     */
    private static void sendVideoEvent(GalveraGenericVideoPlayerView view, String type, JSONObject extraCustomData, String endpoint, Video video) {
    	AnalyticsEvent data = new AnalyticsEvent(extraCustomData);

        if (type != null) {
            data.put("eventType", type);
        }
        // A null view still queues the event, carrying only eventType and any extra data.
        if (view != null) {
            int videoDuration = view.getDuration();
            int currentPosition = view.getCurrentPosition();
            data.put("videoDuration", videoDuration);
            data.put("currentVideoPosition", currentPosition);
            data.put("view", "player");
            data.put("playerType", "app");
            if (video != null) {
                int gameId = -1;
                if (video.gameId > 0) {
                    gameId = video.gameId;
                } else if (!(video.game == null || video.game.id <= 0)) {
                    gameId = video.game.id;
                }
                data.put("videoId", video.videoId);
                data.put("gameId", gameId);
            }
        }
        AnalyticsEventQueue.queueEvent(endpoint, data);
    }

    /**
     * Editor events take no extra data, are marked with view editor, and carry no video or game
     * ids.
     */
    public static void trackEditorEvent(SessionPlayerView view, String type) {
        AnalyticsEvent data = new AnalyticsEvent((JSONObject) null);

        if (type != null) {
            data.put("eventType", type);
        }
        if (view != null) {
            int videoDuration = view.getDuration();
            int currentPosition = view.getCurrentPosition();
            data.put("videoDuration", videoDuration);
            data.put("currentVideoPosition", currentPosition);
            data.put("view", "editor");
            data.put("playerType", "app");
        }
        AnalyticsEventQueue.queueEvent("event/video", data);
    }
}
