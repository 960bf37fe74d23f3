package com.galvera.Galvera.communication;

import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import org.json.JSONObject;

/**
 * Builds analytics events from video views and queues them under an endpoint path.
 */
public final class EventAnalytics
{

    /**
     * Full player views get video and game ids; editor views get only timing. Any other view type
     * sends nothing.
     */
    public static void trackEvent(GalveraGenericVideoPlayerView playerView, String s)
    {
        if(playerView instanceof VideoPlayerView)
            trackPlayerEvent((VideoPlayerView)playerView, s, null);
        else
        if(playerView instanceof SessionPlayerView)
            trackEditorEvent((SessionPlayerView)playerView, s);
        else
            (new StringBuilder("No analytics setup for player type ")).append(playerView.toString()).toString();
    }

    
    /**
     * s1 is the queue endpoint path. The video is taken from the view at call time.
     */
    public static void trackPlayerEvent(VideoPlayerView videoplayerview, String s, JSONObject jsonobject, String s1)
    {
        sendPlayerEvent(videoplayerview, s, jsonobject, s1, videoplayerview.getVideo());
    }

    
    public static void trackPlayerEvent(VideoPlayerView videoplayerview, String s, JSONObject jsonobject)
    {
        trackPlayerEvent(videoplayerview, s, jsonobject, "event/video");
    }

    
    /**
     * Same event for player views that hold their own video (not a VideoPlayerView).
     */
    public static void trackPlayerEvent(GalveraGenericVideoPlayerView playerView, Video video, String s, JSONObject jsonobject, String s1)
    {
        sendPlayerEvent(playerView, s, jsonobject, s1, video);
    }

    
    /**
     * jsonobject is the base event. Each field is added only when its source is present: no view
     * means no timing or ids, and no video means no ids.
     */
    private static void sendPlayerEvent(GalveraGenericVideoPlayerView playerView, String s, JSONObject jsonobject, String s1, Video video)
    {
        AnalyticsEvent analyticsevent = new AnalyticsEvent(jsonobject);
        if(s != null)
            analyticsevent.put("eventType", s);
        if(playerView != null)
        {
            int i = playerView.getDuration();
            int j = playerView.getCurrentPosition();
            analyticsevent.put("videoDuration", Integer.valueOf(i));
            analyticsevent.put("currentVideoPosition", Integer.valueOf(j));
            analyticsevent.put("view", "player");
            analyticsevent.put("playerType", "app");
            if(video != null)
            {
                // The video's own gameId is preferred, then its game's id. If neither is positive,
                // -1 is sent.
                int k = -1;
                if(video.gameId > 0)
                    k = video.gameId;
                else
                if(video.game != null && video.game.id > 0)
                    k = video.game.id;
                analyticsevent.put("videoId", Integer.valueOf(video.videoId));
                analyticsevent.put("gameId", Integer.valueOf(k));
            }
        }
        AnalyticsEventQueue.queueEvent(s1, analyticsevent);
    }

    
    /**
     * Always queued to "event/video" with view "editor". No video or game id is sent.
     */
    public static void trackEditorEvent(GalveraGenericVideoPlayerView simpleplayerview, String s)
    {
        String s1 = "event/video";
        String s2 = s;
        GalveraGenericVideoPlayerView l = simpleplayerview;
        AnalyticsEvent analyticsevent = new AnalyticsEvent((JSONObject) null);
        if(s2 != null)
            analyticsevent.put("eventType", s2);
        if(l != null)
        {
            int i = l.getDuration();
            int j = l.getCurrentPosition();
            analyticsevent.put("videoDuration", Integer.valueOf(i));
            analyticsevent.put("currentVideoPosition", Integer.valueOf(j));
            analyticsevent.put("view", "editor");
            analyticsevent.put("playerType", "app");
        }
        AnalyticsEventQueue.queueEvent(s1, analyticsevent);
    }
}
