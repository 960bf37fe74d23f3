/*
 * Plays a Video at a chosen VideoQuality with a fixed set of controls and overlays added as
 * components. setVideo moves this view's JSON listener to the new video, notifies components
 * implementing VideoChangeListener or VideoDataCallback, logs an analytics event and loads the
 * preferred file with autoplay from 0. setQuality notifies QualityListener components and reloads
 * the video at the current position. viewCounted is shared with ViewCountReporter so each video's
 * view is posted only once.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.os.Build;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.model.JsonModel;
import com.galvera.Galvera.model.JsonListener;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.components.AnalyticsOverlay;
import com.galvera.Galvera.view.videoplayer.controls.SeekBarLayer;
import com.galvera.Galvera.view.videoplayer.controls.PlayPauseLayer;
import com.galvera.Galvera.view.videoplayer.components.ErrorOverlay;
import com.galvera.Galvera.view.videoplayer.components.IdleStateOverlay;
import com.galvera.Galvera.view.videoplayer.components.QualityControl;
import com.galvera.Galvera.view.videoplayer.controls.BottomBarControl;
import com.galvera.Galvera.view.videoplayer.components.SubtitleControl;
import com.galvera.Galvera.view.videoplayer.controls.VolumeLayer;

public final class QualityVideoPlayerView extends GalveraGenericVideoPlayerView implements JsonListener
{
    public static final VideoQuality HIGH_QUALITY = VideoQuality.HIGH;
    public static final VideoQuality LOW_QUALITY = VideoQuality.LOW;
    private VideoQuality quality;
    Video video;
    /**
     * Set by ViewCountReporter once a view has been posted.
     */
    boolean viewCounted;

    public QualityVideoPlayerView(Context context)
    {
        super(context);
        this.quality = LOW_QUALITY;
        this.viewCounted = false;
        // Starts LOW; when DeviceUtils.isFastMobileNetwork() is true it becomes HIGH, but API
        // level 15 and below forces LOW again, so this check has to stay last.
        if (DeviceUtils.isFastMobileNetwork())
        {
            this.quality = HIGH_QUALITY;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            this.quality = LOW_QUALITY;
        }
        addComponent(new SubtitleControl(context));
        addComponent(new BottomBarControl(context));
        addComponent(new VolumeLayer(context));
        addComponent(new PlayPauseLayer(context));
        addComponent(new SeekBarLayer(context));
        addComponent(new QualityControl(context));
        addComponent(new ErrorOverlay(context));
        addComponent(new IdleStateOverlay(context));
        addComponent(new AnalyticsOverlay(context));
        addComponent(new ViewCountReporter(this, context));


    }

    public final VideoQuality getQuality()
    {
        return this.quality;
    }

    public final void setQuality(VideoQuality videoQuality)
    {
        // A quality with no URL for the loaded video is refused and logged, changing nothing; with
        // no video set, any quality is accepted.
        if ((this.video != null) && (this.video.getVideoFileUrl(videoQuality) == null))
        {
            GalveraLog.info("No url for video " + this.video.videoId + " "
                    + videoQuality.name());
            return;
        }
        this.quality = videoQuality;
        for (PlayerComponent component : this.componentsByTag.values())
        {
            if ((component instanceof QualityListener))
            {
                ((QualityListener) component).onQualityChanged(videoQuality);
            }
        }
        // STARTED reloads at the current position and keeps playing, PAUSED reloads there paused,
        // BUFFERING resumes according to autoPlay, and other states reload from 0 paused.
        boolean playAfterLoad = false;
        int position = 0;
        if (this.state == PlayerState.STARTED)
        {
            playAfterLoad = true;
            position = getCurrentPosition();
        }
        else if (this.state == PlayerState.PAUSED)
        {
            position = getCurrentPosition();
        }
        if (this.state == PlayerState.BUFFERING)
        {
            playAfterLoad = this.autoPlay;
            position = getCurrentPosition();
        }
        // A completed video is not reloaded; the new quality takes effect at the next load.
        if ((this.video != null) && (this.state != PlayerState.COMPLETED))
        {
            this.loadVideo(getPreferredVideoFile(), playAfterLoad, position);
        }
    }

    @Override
    public final void startPlayback()
    {
        super.startPlayback();
    }

    @Override
    public final void pausePlayback()
    {
        super.pausePlayback();
    }

    public final Video getVideo()
    {
        return this.video;
    }

    public final void setVideo(Video video)
    {
        // Cleared only when a different video ID replaces an existing video; the new video must be
        // non-null because addListener is called on it.
        if ((this.video != null) && (video.videoId != this.video.videoId))
        {
            this.viewCounted = false;
        }
        if (this.video != null)
        {
            this.video.removeListener(this);
        }
        this.video = video;
        this.video.addListener(this);
        for (PlayerComponent component : this.componentsByTag.values())
        {
            if ((component instanceof VideoChangeListener))
            {
                ((VideoChangeListener) component).onVideoChanged(video);
            }
            if ((component instanceof VideoDataCallback))
            {
                ((VideoDataCallback) component).onVideoDataReady(video);
            }
        }
        EventAnalytics.trackPlayerEvent(this, video, "enterPlaybackState", null, "event/video");
        // Always autoplays from position 0, even when the same video is set again.
        super.loadVideo(getPreferredVideoFile(), true, 0);
    }

    private String getPreferredVideoFile()
    {
        // Needs a video set. A null status, or "encoding" in any case, falls back to videoUrl;
        // otherwise, for example, HIGH with no HIGH URL tries LOW, then MEDIUM, and may return
        // null.
        if ((this.video.status != null)
                && (!this.video.status.equalsIgnoreCase("encoding")))
        {
            String url = this.video.getVideoFileUrl(this.quality);
            boolean isHighQuality = this.quality == HIGH_QUALITY;
            // fall back to the other of the two preferred qualities
            VideoQuality fallbackQuality = HIGH_QUALITY;
            if (isHighQuality)
            {
                fallbackQuality = LOW_QUALITY;
            }
            if (url == null)
            {
                url = this.video.getVideoFileUrl(fallbackQuality);
            }
            if (url == null)
            {
                url = this.video.getVideoFileUrl(VideoQuality.MEDIUM);
            }
            return url;
        }
        return this.video.videoUrl;
    }

    /**
     * Any change to the current video's model shows the controls; the changed keys are not
     * examined.
     */
    public final void onModelChanged(JsonModel videoEvent, String[] changes)
    {
        showControls();
    }

}
