/*
 * Player for a published video: it picks a quality, loads the best available file URL, and reloads
 * at the same position when the quality changes. setVideo moves the JSON-model listener to the new
 * video, notifies VideoChangeListener components and starts playback. setQuality notifies
 * QualityChangeListener components before it reloads. Both reloads go through
 * getPreferredVideoFile, and playbackLogged is shared with PlaybackEventsComponent so each video's
 * view is logged once.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.os.Build;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.model.JsonListener;
import com.galvera.Galvera.model.JsonModel;
import com.galvera.Galvera.view.videoplayer.controls.BottomBarControl;
import com.galvera.Galvera.view.videoplayer.controls.ControlButtonLayer;
import com.galvera.Galvera.view.videoplayer.controls.LoadingLayer;
import com.galvera.Galvera.view.videoplayer.controls.ErrorLayer;
import com.galvera.Galvera.view.videoplayer.controls.TitleLayer;
import com.galvera.Galvera.view.videoplayer.controls.VolumeLayer;
import com.galvera.Galvera.view.videoplayer.controls.PlayPauseLayer;
import com.galvera.Galvera.view.videoplayer.controls.SeekBarLayer;
import com.galvera.Galvera.view.videoplayer.controls.SpinnerLayer;

public final class VideoPlayerView extends GalveraGenericVideoPlayerView implements
    JsonListener {

  public final static VideoQuality HIGH_QUALITY = VideoQuality.HIGH;
  public final static VideoQuality LOW_QUALITY = VideoQuality.LOW;
  
  Video video;
  /**
   * Set by PlaybackEventsComponent when the view request is sent; setVideo clears it when the
   * video id changes.
   */
  boolean playbackLogged = false;
  private VideoQuality quality = LOW_QUALITY;
  
  public VideoPlayerView(Context context) {
    super(context);
    
    // Fast mobile networks start in HIGH, but the SDK check below forces LOW on
    // ICE_CREAM_SANDWICH_MR1 (API 15) and older.
    if(DeviceUtils.isFastMobileNetwork()) {
    	quality = HIGH_QUALITY;
    }
    
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
    	quality = LOW_QUALITY;
    }
    
    addComponent(new PlayPauseLayer(context));
    addComponent(new BottomBarControl(context));
    addComponent(new SeekBarLayer(context));
    addComponent(new ErrorLayer(context));
    addComponent(new ControlButtonLayer(context));
    addComponent(new TitleLayer(context));
    addComponent(new SpinnerLayer(context));
    addComponent(new LoadingLayer(context));
    addComponent(new VolumeLayer(context));
    addComponent(new PlaybackEventsComponent(this, context));

  }
  
  
  public VideoQuality getQuality() {
	return quality;
  }
  
  public void setQuality(VideoQuality q) {
    
    // A quality the video has no file for is refused: the method logs and returns, leaving
    // quality, components and playback unchanged. With no video yet, any quality is accepted.
    if(video != null) {
      String url = video.getVideoFileUrl(q);
      if(url == null) {
        GalveraLog.debug("No url for video " + video.videoId + " " + q.name());
        return;
      }
    }
    
    quality = q;
    
    for (PlayerComponent c : componentsByTag.values()) {
      
      if(c instanceof QualityChangeListener) {
        ((QualityChangeListener)c).onQualityChanged(q);
      }
    }
    
    // Keeps the playing state across the reload. STARTED resumes playing, PAUSED stays paused and
    // BUFFERING follows autoPlay, each at the current position. Any other state reloads paused at
    // 0.
    boolean play = false;
    int position = 0;
    
    if (state == PlayerState.STARTED) {
      play = true;
      position = getCurrentPosition();
    } else if (state == PlayerState.PAUSED) {
      play = false;
      position = getCurrentPosition();
    } else if (state == PlayerState.BUFFERING) {
      play = autoPlay;
      position = getCurrentPosition();
    }

    // Nothing is reloaded without a video or after completion; the new quality then applies only
    // to the next load.
    if (video != null && state != PlayerState.COMPLETED) {
      loadVideo(getPreferredVideoFile(), play, position);
    }
    
  }

  @Override
  public void pausePlayback() {
    super.pausePlayback();
  }

  @Override
  public void startPlayback() {
    super.startPlayback();
  }

  public Video getVideo() {
    return video;
  }

  public void setVideo(Video video) {
    // Only a different id resets the flag, so setting the same video again does not log its view
    // twice.
    if (this.video != null && video.videoId != this.video.videoId) {
      // Reset the playback flag for new video
      playbackLogged = false;
    }

    // Moves the model listener from the old video to the new one, so only the current video
    // brings the controls back on a change.
    if (this.video != null) {
      this.video.removeListener(this);
    }

    this.video = video;

    this.video.addListener(this);

    // Notify the components that
    // we've changed the video

    for (PlayerComponent c : componentsByTag.values()) {

      if(c instanceof VideoChangeListener) {
        ((VideoChangeListener)c).onVideoChanged(video);
      }
    }

    EventAnalytics.trackPlayerEvent(this, "enterPlaybackState", null);

    if (video.startTime > 0) {
      loadVideo(getPreferredVideoFile(), true, video.startTime);
    } else {
      loadVideo(getPreferredVideoFile(), true, 0);
    }
  }

  /**
   * Fallback order: while status is null or "encoding", use videoUrl. Otherwise try the current
   * quality, then the other of HIGH and LOW (MEDIUM falls back to HIGH), then MEDIUM, then
   * videoUrl. Example: quality HIGH with only a MEDIUM file tries HIGH, then LOW, and returns
   * MEDIUM.
   */
  private String getPreferredVideoFile() {

    if(video.status == null ||
        video.status.equalsIgnoreCase("encoding")) {
      return video.videoUrl;
    }
    
    String url = video.getVideoFileUrl(quality);
    
    if (url == null) {
      url = video.getVideoFileUrl((quality == VideoQuality.HIGH ? LOW_QUALITY : HIGH_QUALITY));
    }
    
    if(url == null) {
      url = video.getVideoFileUrl(VideoQuality.MEDIUM);
    }

    if (url == null) {
      url = video.videoUrl;
    }

    return url;

  }

  @Override
  public void onModelChanged(JsonModel source, String[] fields) {
    // Any change of the video brings the controls back.
    showControls();
  }

}
