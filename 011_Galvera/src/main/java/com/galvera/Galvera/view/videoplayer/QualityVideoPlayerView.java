/*
 * Video player view that picks a stream URL by quality and reloads at the current position when
 * the quality changes. The constructor chooses a starting quality from device support and stacks
 * its overlays, ending with the playback events handler. setVideo registers as listener on the new
 * track, notifies layers that implement VideoChangeListener, sends enterPlaybackState and loads
 * the preferred file. setQuality notifies QualityChangeListener layers and reloads through the
 * same URL fallback chain.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.os.Build;

import com.galvera.Galvera.communication.Messenger;
import com.galvera.Galvera.media.AudioTrack;
import com.galvera.Galvera.media.VideoEvent;
import com.galvera.Galvera.media.VideoListener;
import com.galvera.Galvera.media.VideoQuality;
import com.galvera.Galvera.util.DeviceInfo;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.overlays.AvatarMicrophoneOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.BottomBarOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.BufferingOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.ControlButtonsOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.ErrorOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.InfoOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.LoadingOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.ProgressOverlay;
import com.galvera.Galvera.view.videoplayer.overlays.TitleOverlay;

public final class QualityVideoPlayerView extends GalveraGenericVideoPlayerView implements VideoListener {
  
  public static final VideoQuality HIGH_QUALITY = VideoQuality.HIGH;
  
  public static final VideoQuality LOW_QUALITY = VideoQuality.LOW;
  
  AudioTrack video;  
  
  /**
   * Cleared when setVideo replaces an existing track with one of a different id.
   */
  boolean played = false;
  private VideoQuality quality = LOW_QUALITY;
  
  public QualityVideoPlayerView(Context context) {
    super(context);
    
    // High quality needs device support, and the API level check below overrides it, so API 15 or
    // lower always stays low.
    if (DeviceInfo.isHighQualitySupported()) quality = HIGH_QUALITY;
    // On API 15 or lower use only low quality
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) quality = LOW_QUALITY;    
    
    addLayer(new ControlButtonsOverlay(context));
    addLayer(new BottomBarOverlay(context));
    addLayer(new ProgressOverlay(context));
    addLayer(new BufferingOverlay(context));
    addLayer(new TitleOverlay(context));
    addLayer(new LoadingOverlay(context));
    addLayer(new ErrorOverlay(context));
    addLayer(new InfoOverlay(context));
    addLayer(new AvatarMicrophoneOverlay(context));  
    addLayer(new PlaybackEventsHandler(this, context));
  }
  
  public final VideoQuality getQuality() {
    return quality;
  }  
  
  public final void setQuality(VideoQuality desiredQuality) {        
    // Refuses a quality the current track has no URL for; nothing changes then, not even the
    // stored quality.
    if (video != null && video.getUrl(desiredQuality) == null) {
      GalveraLog.debug("No url for video " + video.id + " " + desiredQuality.name());
      return;
    }
    
    this.quality = desiredQuality;
    
    for (PlayerLayer layer : layers.values()) {            
      if (layer instanceof QualityChangeListener) ((QualityChangeListener) layer).onQualityChanged(desiredQuality);
    }
    
    // Captures the position and whether to resume, by state: STARTED resumes, PAUSED stays paused,
    // BUFFERING follows autoPlay. Any other state reloads from 0, paused.
    int currentPosition = 0;
    boolean playing = false;
    
    if (state == PlayerState.STARTED) {
      currentPosition = getCurrentPosition();
      playing = true;
    } else if (state == PlayerState.PAUSED) {    
      playing = false;
      currentPosition = getCurrentPosition();
    } else if (state == PlayerState.BUFFERING) {
      currentPosition = getCurrentPosition();
      playing = autoPlay;
    }    
    
    // No reload without a track or after completion. The URL may fall back to another quality if
    // the chosen one is missing.
    if (video != null && state != PlayerState.COMPLETED) load(getPreferredVideoFile(), playing, currentPosition);    
  }
  
  @Override
  public final void activate() {
    super.activate();
  }

  @Override
  public final void deactivate() {    
    super.deactivate();
  }  

  public final AudioTrack getVideo() {
    return video;
  }

  public final void setVideo(AudioTrack v) {
    // v must be non-null, since its listener is added unconditionally below.
    if (video != null && v.id != video.id) played = false;
    if (video != null) video.removeListener(this);
    this.video = v;      
    this.video.addListener(this);
    
    for (PlayerLayer layer : layers.values()) {            
      if (layer instanceof VideoChangeListener) ((VideoChangeListener) layer).onVideoChanged(v);
    }
    
    Messenger.sendEvent(this, "enterPlaybackState", null);
    
    // A positive startPosition resumes there, otherwise loading starts at 0. Both cases start
    // playing.
    if (v.startPosition > 0) load(getPreferredVideoFile(), true, v.startPosition); 
    else super.load(getPreferredVideoFile(), true, 0);
  }

  private String getPreferredVideoFile() {
    // Tracks without a status, or still encoding, use defaultUrl regardless of quality.
    if (video.status == null || video.status.equalsIgnoreCase("encoding")) return video.defaultUrl; 
    
    String selectedUrl = video.getUrl(quality);    
    
    // The fallback runs from the chosen quality to the other of HIGH and LOW, then MEDIUM, then
    // defaultUrl. For example, with quality HIGH and only a MEDIUM URL: HIGH is null, LOW is null,
    // and the MEDIUM URL is returned.
    if (selectedUrl == null) {      
      if (quality == HIGH_QUALITY) selectedUrl = video.getUrl(LOW_QUALITY);
      else selectedUrl = video.getUrl(HIGH_QUALITY);
    }    
    
    if (selectedUrl == null) selectedUrl = video.getUrl(VideoQuality.MEDIUM);    
    if (selectedUrl == null) selectedUrl = video.defaultUrl;
    
    return selectedUrl;    
  }

  /**
   * Any event from the track restarts playback through play(), whatever the event or its
   * parameters.
   */
  public final void onPlayerStateChanged(VideoEvent s, String[] p) {
    play();
  }
  
}
