/*
 * Builds analytics events from a video player view's current state and queues them through
 * AnalyticsEventQueue. trackEvent picks the path by view type. A VideoPlayerView goes through the
 * trackPlayerEvent overloads into sendPlayerEvent, which tags the event "player" and adds video
 * and game ids. A SessionPlayerView goes to trackEditorEvent, which tags it "editor" and adds no
 * ids. Both paths read duration and position from the view when the call is made, so each event
 * records playback at that moment.
 */
package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONObject;

public final class EventAnalytics
{

    public static void trackEvent(GalveraGenericVideoPlayerView playerView, String eventType)
    {
        // The type checks run in order, and a view of any other type queues nothing.
        if(playerView instanceof VideoPlayerView)
            trackPlayerEvent((VideoPlayerView)playerView, eventType, null);
        else
        if(playerView instanceof SessionPlayerView)
            trackEditorEvent((SessionPlayerView)playerView, eventType);
        else
            (new StringBuilder("No analytics setup for player type ")).append(playerView.toString()).toString();
    }

    
    /**
     * path is the queue endpoint. The video is taken from the view at call time.
     */
    public static void trackPlayerEvent(VideoPlayerView playerView, String eventType, JSONObject data, String path)
    {
        sendPlayerEvent(playerView, eventType, data, path, playerView.getVideo());
    }

    
    /**
     * Uses the default queue path "event/video", the same path that trackEditorEvent uses.
     */
    public static void trackPlayerEvent(VideoPlayerView playerView, String eventType, JSONObject data)
    {
        trackPlayerEvent(playerView, eventType, data, "event/video");
    }

    
    /**
     * Same event for player views that hold their own video (not a VideoPlayerView).
     */
    public static void trackPlayerEvent(GalveraGenericVideoPlayerView playerView, Video video, String eventType, JSONObject data, String path)
    {
        sendPlayerEvent(playerView, eventType, data, path, video);
    }

    
    /**
     * data is the base event. Each field is added only when its source is present: no view
     * means no timing or ids, and no video means no ids.
     */
    private static void sendPlayerEvent(GalveraGenericVideoPlayerView playerView, String eventType, JSONObject data, String path, Video video)
    {
        AnalyticsEvent event = new AnalyticsEvent(data);
        if(eventType != null)
            event.put("eventType", eventType);
        // Without a view, only eventType is added to the base data: no timing, view tag or ids.
        if(playerView != null)
        {
            int duration = playerView.getDuration();
            int position = playerView.getCurrentPosition();
            event.put("videoDuration", Integer.valueOf(duration));
            event.put("currentVideoPosition", Integer.valueOf(position));
            event.put("view", "player");
            event.put("playerType", "app");
            if(video != null)
            {
                // The gameId field prefers video.gameId, then video.game.id, and falls back to -1.
                // For example, gameId 0 with game.id 12 sends 12, and if both are zero or below,
                // -1 is sent.
                int gameId = -1;
                if(video.gameId > 0)
                    gameId = video.gameId;
                else
                if(video.game != null && video.game.id > 0)
                    gameId = video.game.id;
                event.put("videoId", Integer.valueOf(video.videoId));
                event.put("gameId", Integer.valueOf(gameId));
            }
        }
        AnalyticsEventQueue.queueEvent(path, event);
    }

    
    public static void trackEditorEvent(GalveraGenericVideoPlayerView playerView, String eventType)
    {
        // Editor events start from no caller data, so they hold only the fields added below.
        AnalyticsEvent event = new AnalyticsEvent((JSONObject) null);
        if(eventType != null)
            event.put("eventType", eventType);
        if(playerView != null)
        {
            int duration = playerView.getDuration();
            int position = playerView.getCurrentPosition();
            event.put("videoDuration", Integer.valueOf(duration));
            event.put("currentVideoPosition", Integer.valueOf(position));
            event.put("view", "editor");
            event.put("playerType", "app");
        }
        // The event is queued even when eventType and the view are both null, in which case no
        // fields have been added.
        AnalyticsEventQueue.queueEvent("event/video", event);
    }
}
