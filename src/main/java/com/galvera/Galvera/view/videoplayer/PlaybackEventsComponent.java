/*
 * Player component with no view that turns state changes into analytics, view logging and
 * quality-button toggling. On INIT it records a playVideo event and posts DisableBottomBarTask. On
 * STARTED it logs a view to the server and posts EnableBottomBarTask. The view is logged once per
 * video through the player's playbackLogged flag, which setVideo clears when the video id changes.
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

final class PlaybackEventsComponent extends PlayerComponent {
  
  final VideoPlayerView player;
  
  PlaybackEventsComponent(VideoPlayerView player, Context context) {
    super(context);
    this.player = player;
  }

  @Override
  public void onStateChanged(GalveraGenericVideoPlayerView v,
      PlayerState state) {
    
    // When the player initializes, send the playVideo event and disable the quality button
    if (state == PlayerState.INIT) {
      EventAnalytics.trackPlayerEvent((VideoPlayerView) playerView, "playVideo", null);

      // Posted to the main handler so the button is changed through that handler, not inside the
      // state callback.
      Config.createMainHandler().post(new DisableBottomBarTask(this));
    }

    if (state == PlayerState.STARTED) {
      startVideoLcommLog(this);

      Config.createMainHandler().post(new EnableBottomBarTask(this));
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
  
  /**
   * Returns early without a video or once logged. The flag is set before the request is sent, so
   * later STARTED states such as a resume send nothing, even if the request fails. A failed JSON
   * put is only logged, and the request still goes out.
   */
  private void startVideoLcommLog(PlaybackEventsComponent component) {
    JSONObject data = new JSONObject();
    
    if (player.video == null || player.playbackLogged) {
      return;
    }
    
    try {
      data.put("video_id", player.video.videoId);
    } catch (Exception e) {
      GalveraLog.debug("Could not generate video data");
    }
    
    player.playbackLogged = true;
    
    HttpHelper.executeJson(HttpMethod.POST, Config.getConfigValue("kGalveraBaseWebUrlKey") + "/view",
        data,
        new ApiCallback(component));
    
    
  }

}
