/*
 * Plays one VideoMetadata item. It picks a stream URL by quality and reports playback to analytics
 * and to a view-count endpoint. The constructor chooses the starting quality from network speed
 * and SDK level, then registers the overlays and a headless "events" component that reacts to
 * state changes. setVideo swaps which metadata this view listens to, tells VideoListener
 * components and loads the preferred file. setQuality tells QualityListener components and reloads
 * at the current position. The viewCounted flag links setVideo and the STARTED handler, so a view
 * is posted at most once until a video with a different id is set.
 */
package com.galvera.Galvera.view.videoplayer;

import android.content.Context;
import android.os.Build;
import android.view.View;

import com.galvera.Galvera.data.EventReceiver;
import com.galvera.Galvera.data.VideoEvent;
import com.galvera.Galvera.data.VideoMetadata;
import com.galvera.Galvera.data.VideoMetadata.VideoQuality;
import com.galvera.Galvera.communication.AnalyticsEvents;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.RequestListener;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.config.ApiConfig;
import com.galvera.Galvera.view.videoplayer.editor.BottomBarView;
import com.galvera.Galvera.view.videoplayer.editor.EndscreenView;
import com.galvera.Galvera.view.videoplayer.editor.ErrorView;
import com.galvera.Galvera.view.videoplayer.editor.InfoOverlay;
import com.galvera.Galvera.view.videoplayer.editor.LoadingView;
import com.galvera.Galvera.view.videoplayer.editor.MicrophoneOverlay;
import com.galvera.Galvera.view.videoplayer.editor.PlayPauseOverlay;
import com.galvera.Galvera.view.videoplayer.editor.StatusOverlay;
import com.galvera.Galvera.view.videoplayer.editor.TimelineOverlay;

import org.json.JSONObject;

public final class VideoPlayerView extends GalveraGenericVideoPlayerView implements EventReceiver {
    public static final VideoQuality HIGH_QUALITY = VideoQuality.HIGH;
    public static final VideoQuality LOW_QUALITY = VideoQuality.LOW;
    /**
     * Starts at LOW; the constructor may raise it to HIGH, and setQuality replaces it.
     */
    private VideoQuality quality = LOW_QUALITY;
    /**
     * Set to true when the view POST is issued. setVideo clears it only when the new video's id
     * differs from the current one.
     */
    boolean viewCounted = false;
    /**
     * Null until setVideo runs. getPreferredVideoFile reads it without a null check.
     */
    VideoMetadata video;

    /**
     * Components that implement this are told the new quality inside setQuality, before the video
     * reloads.
     */
    public interface QualityListener {
        void onQualityChanged(VideoQuality videoQuality);
    }

    /**
     * Components that implement this are told the new metadata inside setVideo, before loading
     * starts.
     */
    public interface VideoListener {
        void onVideoChanged(VideoMetadata videoMetadata);
    }

    public VideoPlayerView(Context context) {
        super(context);
        if (GalveraDevice.isFastMobileNetwork()) {
            this.quality = HIGH_QUALITY;
        }
        // This runs after the network check so that it wins: on SDK 15 with a fast network,
        // quality becomes HIGH and then LOW again.
        if (Build.VERSION.SDK_INT <= 15) {
            this.quality = LOW_QUALITY;
        }
        addComponent(new PlayPauseOverlay(context));
        addComponent(new BottomBarView(context));
        addComponent(new TimelineOverlay(context));
        addComponent(new InfoOverlay(context));
        addComponent(new EndscreenView(context));
        addComponent(new StatusOverlay(context));
        addComponent(new ErrorView(context));
        addComponent(new LoadingView(context));
        addComponent(new MicrophoneOverlay(context));
        // A component with no view, registered under the name "events", that only reacts to player
        // state changes.
        addComponent(new PlayerComponent(context) {
            @Override
            public final View getView() {
                return null;
            }

            @Override
            public final String getName() {
                return "events";
            }

            @Override
            public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
                // On INIT the bottom bar button is disabled and dimmed to alpha 0.2. The STARTED
                // branch below restores it. The change is posted to the handler from ApiConfig
                // rather than done inline.
                if (state == PlayerState.INIT) {
                    AnalyticsEvents.sendVideoEvent((VideoPlayerView) playerView, "playVideo", null);
                    ApiConfig.getHandler().post(new Runnable() {
                        public final void run() {
                            // The lookup may return null when no "bottombar" component is
                            // registered, so both the bar and its button are checked.
                            BottomBarView barView = (BottomBarView) VideoPlayerView.this.getComponent("bottombar");
                            if (barView != null && barView.barButton != null) {
                                barView.barButton.setEnabled(false);
                                barView.barButton.setAlpha(0.2f);
                            }
                        }
                    });
                } else if (state == PlayerState.STARTED) {
                    final JSONObject data = new JSONObject();
                    // A view is counted only when a video is set and has not been counted yet.
                    if (VideoPlayerView.this.video == null || VideoPlayerView.this.viewCounted) {
                        new StringBuilder("Something was wrong: ").append(VideoPlayerView.this.video).append(", ").append(VideoPlayerView.this.viewCounted);
                    } else {
                        try {
                            data.put("video_id", VideoPlayerView.this.video.id);
                        } catch (Exception e) {
                            GalveraLog.info("Could not generate video data");
                        }
                        // The flag is set before the request completes, and onError does not clear
                        // it, so a failed POST is not sent again for this video.
                        VideoPlayerView.this.viewCounted = true;
                        // POSTs {"video_id": id} to the configured base web URL plus "/view".
                        // Success and progress are ignored; errors are only logged.
                        ApiClient.request(ApiClient.HttpMethod.POST, ApiConfig.getConfigValue("kGalveraBaseWebUrlKey") + "/view", data, new RequestListener() {
                            public final void onError(Exception error) {
                                GalveraLog.warning("APIrequest failed: " + error.getMessage());
                                error.printStackTrace();
                            }

                            public final void onProgress(long bytesWritten) {
                            }

                            public final void onSuccess(Object data) {
                            }
                        });
                    }
                    // Re-enables the bar button on every STARTED, whether or not a view was
                    // counted.
                    ApiConfig.getHandler().post(new Runnable() {
                        public final void run() {
                            BottomBarView barView = (BottomBarView) VideoPlayerView.this.getComponent("bottombar");
                            if (barView != null && barView.barButton != null) {
                                barView.barButton.setEnabled(true);
                                barView.barButton.setAlpha(1.0f);
                            }
                        }
                    });
                }
            }
        });
    }

    public final VideoQuality getQuality() {
        return this.quality;
    }

    /**
     * Switches quality and reloads, carrying over position and playback. STARTED resumes at the
     * current position and plays. PAUSED resumes at the position without playing. BUFFERING
     * resumes at the position and plays only if autoPlay is set. Any other state loads from 0
     * without playing. COMPLETED does not reload at all.
     */
    public final void setQuality(VideoQuality quality) {
        boolean loadAutomatically = false;
        int loadPosition = 0;
        // The switch is refused only when a video is set and has no URL for the requested quality.
        // Example: requesting HIGH for a video with only LOW and MEDIUM URLs just logs the message
        // below and keeps the old quality.
        if (this.video == null || this.video.getUrl(quality) != null) {
            this.quality = quality;
            for (PlayerComponent c : this.components.values()) {
                if (c instanceof QualityListener) {
                    ((QualityListener) c).onQualityChanged(quality);
                }
            }
            if (this.state == PlayerState.STARTED) {
                loadPosition = getCurrentPosition();
                loadAutomatically = true;
            } else if (this.state == PlayerState.PAUSED) {
                loadPosition = getCurrentPosition();
            } else if (this.state == PlayerState.BUFFERING) {
                loadPosition = getCurrentPosition();
                loadAutomatically = this.autoPlay;
            }
            if (this.state != PlayerState.COMPLETED) {
                loadVideo(getPreferredVideoFile(), loadAutomatically, loadPosition);
            }
        } else {
            GalveraLog.info("No url for video " + this.video.id + " " + quality.name());
        }
    }

    @Override
    public final void pause() {
        super.pause();
    }

    @Override
    public final void play() {
        super.play();
    }

    public final VideoMetadata getVideo() {
        return this.video;
    }

    /**
     * The video must not be null, because it is dereferenced below. Playback always starts
     * automatically, from resumePosition when that is above 0 and from 0 otherwise.
     */
    public final void setVideo(VideoMetadata video) {
        // Clears viewCounted only when switching from an existing video to one with a different
        // id. Setting the same id again keeps it counted.
        if (!(this.video == null || video.id == this.video.id)) {
            this.viewCounted = false;
        }
        if (this.video != null) {
            // Detaches from the old metadata so its events no longer call showControls on this
            // player.
            this.video.removeListener(this);
        }
        this.video = video;
        this.video.addListener(this);
        for (PlayerComponent c : this.components.values()) {
            if (c instanceof VideoListener) {
                ((VideoListener) c).onVideoChanged(video);
            }
        }
        AnalyticsEvents.sendVideoEvent(this, "enterPlaybackState", null);
        if (video.resumePosition > 0) {
            loadVideo(getPreferredVideoFile(), true, video.resumePosition);
        } else {
            super.loadVideo(getPreferredVideoFile(), true, 0);
        }
    }

    /**
     * A null or "encoding" status (case-insensitive) goes straight to defaultUrl. Otherwise it
     * tries the current quality, then the opposite of HIGH/LOW, then MEDIUM, then defaultUrl.
     * Example: quality HIGH with no HIGH URL but a LOW one returns the LOW URL.
     */
    private String getPreferredVideoFile() {
        if (this.video.status == null || this.video.status.equalsIgnoreCase("encoding")) {
            return this.video.defaultUrl;
        }
        String preferredUrl = this.video.getUrl(this.quality);
        if (preferredUrl == null) {
            preferredUrl = this.video.getUrl(this.quality == HIGH_QUALITY ? LOW_QUALITY : HIGH_QUALITY);
        }
        if (preferredUrl == null) {
            preferredUrl = this.video.getUrl(VideoQuality.MEDIUM);
        }
        if (preferredUrl == null) {
            return this.video.defaultUrl;
        }
        return preferredUrl;
    }

    @Override
    public final void onEventReceived(VideoEvent videoEvent, String[] valueNames) {
        showControls();
    }
}
