package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.view.View;

import com.galvera.Galvera.communication.Messenger;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.device.GalveraLog;
import org.json.JSONObject;

/**
 * Invisible layer that reports when playback starts and toggles the bottom bar's action button.
 */
final class PlaybackEventsHandler extends PlayerLayer {
  
  final QualityVideoPlayerView owner;  
  
  PlaybackEventsHandler(QualityVideoPlayerView owner, Context context) {
    super(context);    
    this.owner = owner;
  }
    
  @Override
  public void onPlayerStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState newState) {
    if (newState == PlayerState.INIT) {
      Messenger.sendEvent((QualityVideoPlayerView) attachedPlayer, "playVideo", null); 
      
      // The button stays disabled from INIT until STARTED. Both changes are posted to the config
      // handler because they touch views.
      Config.getHandler().post(new DisableBottomBarTask(this));
      
    } else if (newState == PlayerState.STARTED) {
      JSONObject data = new JSONObject();
      
      // The view is posted at most once per video, because played stays true until setVideo
      // switches to a different id.
      if (owner.video != null && !owner.played) {
        try {
          // If the put fails, the request is still sent, with an empty body.
          data.put("video_id", owner.video.id);
        } catch (Exception ex) {
          GalveraLog.debug("Could not generate video data");
        }
        
        owner.played = true;
        String url = Config.getString("kGalveraBaseWebUrlKey") + "/view";
        
        ApiClient.request(HttpMethod.POST, url, data, new ApiRequestCallback(this));        
      } else {
        new StringBuilder("Something was wrong: ").append(owner.video).append(", ").append(owner.played).toString();
      }
      
      Config.getHandler().post(new EnableBottomBarTask(this));
            
    }
  }

  @Override
  public View getView() {    
    return null;
  }

  @Override
  public String getTrackName() {   
    return "events";
  }

}
