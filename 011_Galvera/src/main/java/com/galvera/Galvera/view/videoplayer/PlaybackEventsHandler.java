/*
 * Player component without a view that reacts to a video player's state changes. On INIT it tracks
 * a playVideo analytics event and posts a task that disables the bottom bar button. On STARTED it
 * may send a view request to the web API, then posts a task that re-enables the button. The
 * owner's playbackLogged flag is set here, so later STARTED transitions for the same owner do not
 * send the request again.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

final class PlaybackEventsHandler extends PlayerComponent {
  
  final VideoPlayerView owner;  
  
  PlaybackEventsHandler(VideoPlayerView owner, Context context) {
    super(context);    
    this.owner = owner;
  }
    
  @Override
  public void onStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState newState) {
    if (newState == PlayerState.INIT) {
      EventAnalytics.trackPlayerEvent((VideoPlayerView) this.playerView, "playVideo", null); 
      
      Config.createMainHandler().post(new DisableBottomBarTask(new PlaybackEventsComponent(owner, this)));
      
    } else if (newState == PlayerState.STARTED) {
      JSONObject data = new JSONObject();
      
      if (owner.video != null && !owner.playbackLogged) {
        try {
          data.put("video_id", owner.video.videoId);
        } catch (Exception ex) {
          GalveraLog.debug("Could not generate video data");
        }
        
        owner.playbackLogged = true;
        // The endpoint is the configured base web URL with /view appended. If the put above
        // throws, the request is still sent, with an empty JSON object as body.
        String url = Config.getConfigValue("kGalveraBaseWebUrlKey") + "/view";
        
        HttpHelper.executeJson(HttpMethod.POST, url, data, new ApiRequestCallback(this));        
      } else {
        new StringBuilder("Something was wrong: ").append(owner.video).append(", ").append(owner.playbackLogged).toString();
      }
      
      Config.createMainHandler().post(new EnableBottomBarTask(new PlaybackEventsComponent(owner, this)));
            
    }
  }

  @Override
  public View getView() {    
    return null;
  }

  @Override
  public String getComponentTag() {   
    return "events";
  }

}
