package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.os.Build;

import com.galvera.Galvera.communication.Communication;
import com.galvera.Galvera.utils.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.EventType;
import com.galvera.Galvera.data.EventsListener;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.view.videoplayer.controls.BottomBarControl;
import com.galvera.Galvera.view.videoplayer.controls.FaceCamOverlay;
import com.galvera.Galvera.view.videoplayer.controls.LikeOverlay;
import com.galvera.Galvera.view.videoplayer.controls.ProgressOverlay;
import com.galvera.Galvera.view.videoplayer.controls.ShareOverlay;
import com.galvera.Galvera.view.videoplayer.controls.ThumbnailOverlay;
import com.galvera.Galvera.view.videoplayer.controls.TrimOverlay;
import com.galvera.Galvera.view.videoplayer.controls.VideoListOverlay;
import com.galvera.Galvera.view.videoplayer.controls.VideoSelectOverlay;

/**
 * Video player for playing back a published video, with its overlays and a reporter that posts one
 * view event per video.
 */
public final class PlaybackVideoPlayerView extends GalveraGenericVideoPlayerView implements EventsListener {

    public static final VideoQuality HIGH_QUALITY = VideoQuality.HIGH;
    public static final VideoQuality LOW_QUALITY = VideoQuality.LOW;

    boolean playStarted = false;
    Video video;
    /**
     * Starts low; the constructor raises it to high only on a fast mobile network and API level
     * above 15.
     */
    private VideoQuality quality = LOW_QUALITY;

    public final VideoQuality getQuality() {
        return quality;
    }

    public final void setQuality(VideoQuality quality) {
        // A quality with no file url for the current video is refused and the current quality and
        // playback are left unchanged.
        if (video != null && video.getVideoFileUrl(quality) == null) {
            GalveraLog.warning("No url for video " + video.videoId + " " + quality.name());
            return;
        }
        this.quality = quality;
        for (PlayerComponent comp : components.values()) {
            if (comp instanceof ResultListener) {
                ((ResultListener) comp).onResult(quality);
            }
        }

        // Restart at the same position: keep playing if it was started, stay paused if paused, and
        // reuse the pending autoplay flag while buffering; any other state starts from 0 without
        // autoplay.
        boolean autoPlay = false;
        int pos = 0;
        if (state == PlayerState.STARTED) {
            pos = getCurrentPosition();
            autoPlay = true;
        } else if (state == PlayerState.PAUSED) {
            pos = getCurrentPosition();
        } else if (state == PlayerState.BUFFERING) {
            pos = getCurrentPosition();
            autoPlay = this.autoPlay;
        }

        // A completed video is not reloaded, so switching quality after the end does not restart
        // playback.
        if (state != PlayerState.COMPLETED) {
            playVideo(getPreferredVideoFile(), autoPlay, pos);
        }
    }

    @Override
    public final void pause() {
        super.pause();
    }

    @Override
    public final void start() {
        super.start();
    }

    public PlaybackVideoPlayerView(Context context) {
        super(context);
        if (DeviceUtils.isFastMobileNetwork()) {
            quality = HIGH_QUALITY;
        }
        // API level 15 and below always get low quality, even on a fast network, because this
        // check runs after the network check.
        if (Build.VERSION.SDK_INT <= 15) {
            quality = LOW_QUALITY;
        }
        // Components are added in this order; the event reporter is last.
        addComponent(new FaceCamOverlay(context));
        addComponent(new ThumbnailOverlay(context));
        addComponent(new TrimOverlay(context));
        addComponent(new BottomBarControl(context));
        addComponent(new ProgressOverlay(context));
        addComponent(new ShareOverlay(context));
        addComponent(new VideoListOverlay(context));
        addComponent(new VideoSelectOverlay(context));
        addComponent(new LikeOverlay(context));
        addComponent(new EventReporter(this, context));
    }

    public final Video getVideo() {
        return video;
    }

    public final void setVideo(Video video) {

        // Only a different video id resets playStarted, so setting the same video again does not
        // report a second view.
        if (this.video != null && video.videoId != this.video.videoId) {
            playStarted = false;
        }
        // Unregister from the old video first so its events no longer reset the controls hide
        // timer.
        if (this.video != null) {
            this.video.removeEventsListener(this);
        }
        this.video = video;
        this.video.addEventsListener(this);

        for (PlayerComponent comp : components.values()) {
            if (comp instanceof VideoListener) {
                ((VideoListener) comp).onVideoReady(video);
            }
        }

        Communication.sendEvent(this, "enterPlaybackState", null);

        // A positive start time goes through this class's playVideo; otherwise the superclass
        // version starts at 0.
        if (video.startTime > 0) {
            playVideo(getPreferredVideoFile(), true, video.startTime);
        } else {
            super.playVideo(getPreferredVideoFile(), true, 0);
        }

    }

    private String getPreferredVideoFile() {
        String fileUrl = null;

        // While status is missing or "encoding", the per-quality files are skipped and the plain
        // video url is used.
        if (video.status == null || video.status.equalsIgnoreCase("encoding")) {
            return video.videoUrl;
        }

        // Fall back to the other quality, then medium, then the plain video url
        fileUrl = video.getVideoFileUrl(quality);
        if (fileUrl == null) {
            fileUrl =
                video.getVideoFileUrl(quality == HIGH_QUALITY ? LOW_QUALITY : HIGH_QUALITY);
        }

        if (fileUrl == null) {
            fileUrl = video.getVideoFileUrl(VideoQuality.MEDIUM);
        }

        if (fileUrl == null) {
            fileUrl = video.videoUrl;
        }

        return fileUrl;
    }

    @Override
    public final void onEventsReceived(EventType type, String[] data) {
        scheduleControlsHide();
    }

}
