/*
 * Plays one Video at a chosen quality and hosts the player components, passing video and quality
 * changes on to them. setVideo registers this view as a listener on the video, tells each
 * VideoListener component, logs an analytics event and loads the file chosen by
 * getPreferredVideoFile. setQuality tells ResultListener components and reloads the chosen file at
 * the current position. The playStarted flag is shared with EventReporter, which sets it after
 * posting a view, and it is cleared here when a different video arrives.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.os.Build;

import com.galvera.Galvera.communication.EventAnalytics;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.model.JsonModel;
import com.galvera.Galvera.model.JsonListener;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.view.videoplayer.controls.BottomBarControl;
import com.galvera.Galvera.view.videoplayer.controls.FaceCamOverlay;
import com.galvera.Galvera.view.videoplayer.controls.VolumeLayer;
import com.galvera.Galvera.view.videoplayer.controls.SeekBarLayer;
import com.galvera.Galvera.view.videoplayer.controls.ErrorLayer;
import com.galvera.Galvera.view.videoplayer.controls.TitleLayer;
import com.galvera.Galvera.view.videoplayer.controls.PlayPauseLayer;
import com.galvera.Galvera.view.videoplayer.controls.ControlButtonLayer;
import com.galvera.Galvera.view.videoplayer.controls.SpinnerLayer;

public final class PlaybackVideoPlayerView extends GalveraGenericVideoPlayerView implements JsonListener {

    public static final VideoQuality HIGH_QUALITY = VideoQuality.HIGH;
    public static final VideoQuality LOW_QUALITY = VideoQuality.LOW;

    boolean playStarted = false;
    Video video;
    /**
     * Starts at LOW. The constructor may raise it to HIGH, and setQuality changes it only when the
     * video has a URL for the new quality.
     */
    private VideoQuality quality = LOW_QUALITY;

    public final VideoQuality getQuality() {
        return quality;
    }

    public final void setQuality(VideoQuality quality) {
        // A quality with no file for the current video is refused and nothing changes. While no
        // video is set, any quality is accepted but nothing is reloaded.
        if (video != null && video.getVideoFileUrl(quality) == null) {
            GalveraLog.warning("No url for video " + video.videoId + " " + quality.name());
            return;
        }
        this.quality = quality;
        for (PlayerComponent comp : componentsByTag.values()) {
            if (comp instanceof ResultListener) {
                ((ResultListener) comp).onResult(quality);
            }
        }

        // Picks how to resume. STARTED reloads at the current position and keeps playing, PAUSED
        // reloads there paused, and BUFFERING keeps the stored autoPlay choice. Any other state
        // reloads from 0 without playing.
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

        // A completed video is not reloaded, so a quality change after the end only records the
        // new quality and notifies the components.
        if (video != null && state != PlayerState.COMPLETED) {
            loadVideo(getPreferredVideoFile(), autoPlay, pos);
        }
    }

    @Override
    public final void pausePlayback() {
        super.pausePlayback();
    }

    @Override
    public final void startPlayback() {
        super.startPlayback();
    }

    public PlaybackVideoPlayerView(Context context) {
        super(context);
        // Fast mobile networks get HIGH, but devices on API level 15 or below stay at LOW either
        // way.
        if (DeviceUtils.isFastMobileNetwork()) {
            quality = HIGH_QUALITY;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            quality = LOW_QUALITY;
        }
        // Components are registered in this order. EventReporter is given this view so it can read
        // video and playStarted.
        addComponent(new FaceCamOverlay(context));
        addComponent(new TitleLayer(context));
        addComponent(new PlayPauseLayer(context));
        addComponent(new BottomBarControl(context));
        addComponent(new SeekBarLayer(context));
        addComponent(new ErrorLayer(context));
        addComponent(new ControlButtonLayer(context));
        addComponent(new SpinnerLayer(context));
        addComponent(new VolumeLayer(context));
        addComponent(new EventReporter(this, context));
    }

    public final Video getVideo() {
        return video;
    }

    /**
     * The argument must not be null, because it is dereferenced to register this view as its
     * listener.
     */
    public final void setVideo(Video video) {

        // Only a switch to a different id clears playStarted. Setting the same video again keeps
        // the flag, so no second view is posted.
        if (this.video != null && video.videoId != this.video.videoId) {
            playStarted = false;
        }
        if (this.video != null) {
            this.video.removeListener(this);
        }
        this.video = video;
        this.video.addListener(this);

        for (PlayerComponent comp : componentsByTag.values()) {
            if (comp instanceof VideoListener) {
                ((VideoListener) comp).onVideoReady(video);
            }
        }

        EventAnalytics.trackPlayerEvent(this, video, "enterPlaybackState", null, "event/video");

        // A positive startTime resumes at that position, and otherwise playback begins at 0. Both
        // paths start playing at once.
        if (video.startTime > 0) {
            loadVideo(getPreferredVideoFile(), true, video.startTime);
        } else {
            super.loadVideo(getPreferredVideoFile(), true, 0);
        }

    }

    private String getPreferredVideoFile() {
        String fileUrl = null;

        // A null status, or one equal to encoding in any letter case, skips the quality files and
        // uses videoUrl directly. Otherwise, with quality HIGH and only a LOW file present, the
        // chain below returns the LOW URL.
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
    public final void onModelChanged(JsonModel type, String[] data) {
        showControls();
    }

}
