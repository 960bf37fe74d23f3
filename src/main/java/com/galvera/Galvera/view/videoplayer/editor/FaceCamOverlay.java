/*
 * Plays a clip's camera recording as a small draggable corner video over the main player and keeps
 * it in step with the main playback. onVideoChanged builds the face cam views and their listener
 * on first use, then loads the clip's LOW quality camera file; a clip without camera files tears
 * them down again. The face cam listener resizes the frame to the video's shape once it is
 * PREPARED. Main player state changes are passed on to the face cam player, and position callbacks
 * reseek it when the two drift apart. seekPending and initialSeekPending are shared between those
 * callbacks and the face cam's onRendered so that only one seek is in flight, and taps switch
 * between the video and a small show button.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.enums.FaceCam;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;
import com.galvera.Galvera.view.videoplayer.VideoPlayerListener;

public final class FaceCamOverlay extends CornerOverlay implements VideoChangeListener {
    /**
     * Null while the current clip has no camera files; it is created once and then reused for
     * every later clip that has them.
     */
    GalveraGenericVideoPlayerView facecamPlayer;

    RelativeLayout videoContainer;
    /**
     * Zero means the face cam frame has not yet been sized for the current clip; a nonzero value
     * stops the PREPARED handler from resizing again.
     */
    float videoScale = 0.0F;
    /**
     * True from a face cam seek until the face cam reports onRendered; while set, no further seek
     * is issued.
     */
    boolean seekPending = false;
    /**
     * Starts true, so seekFaceCam does nothing until onVolumeChanged clears it; onRendered sets it
     * again after each finished seek.
     */
    boolean initialSeekPending = true;
    private View showFaceCamButton;
    private RelativeLayout container;
    /**
     * Read by the state and position callbacks, which leave the face cam alone while it is hidden;
     * only setFaceCamVisible changes it.
     */
    private boolean facecamVisible = true;
    private Video clip;
    /**
     * Maximum frame size, taken from the inflated layout params; a MATCH_PARENT or WRAP_CONTENT
     * value is negative and makes the PREPARED handler skip resizing.
     */
    int facecamWidth;
    int facecamHeight;

    public FaceCamOverlay(Context context) {
        super(context);

        removeVisibleState(PlayerState.COMPLETED);

        // The same container is returned by getView for the overlay's whole life; only its
        // children change from clip to clip.
        container = new RelativeLayout(context);

    }

    /**
     * Makes the container fill the player
     */
    @Override
    public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        // Filling the player gives the dragged face cam the whole player area to move in.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
        // A hidden face cam keeps its own paused state; main player changes are passed on only
        // while it is shown.
        if (facecamPlayer != null && facecamVisible) {
            if (state == PlayerState.PAUSED) {
                facecamPlayer.pausePlayback();
            } else if (state == PlayerState.STARTED) {
                // Set again before every start so the face cam surface is layered as a media
                // overlay each time playback resumes.
                facecamPlayer.setZOrderMediaOverlay(true);
                facecamPlayer.startPlayback();
            } else if (state == PlayerState.STOPPED) {
                facecamPlayer.stopPlayback();
            }
        }
        super.onStateChanged(player, state);
    }

    @Override
    public void onSizeChanged(GalveraGenericVideoPlayerView player, int msec, int duration) {
        // Skipped while a seek is in flight, so a slow seek is not restarted on every position
        // tick.
        if (facecamPlayer != null && !seekPending && facecamVisible) {
            if (facecamPlayer.isPlaying()) {

                // This seek fixes out of sync playback
                if (Math.abs((player.getCurrentPosition()) - facecamPlayer.getCurrentPosition()) > 300) {
                    seekFaceCam(msec);
                }

            }
        }

    }

    @Override
    public void onVolumeChanged(int msec) {
        // Only the first request after playback start or completion is handled here
        if (facecamVisible && initialSeekPending) {
            // Cleared first, so seekFaceCam takes this request; the face cam's finished seek
            // (onRendered below) sets it back to true.
            initialSeekPending = false;
            seekFaceCam(msec);
        }
    }

    private void seekFaceCam(int msec) {
        // All three conditions must hold: a face cam exists, no seek is in flight, and
        // onVolumeChanged has opened the gate.
        if (facecamPlayer != null && !seekPending && !initialSeekPending) {
            facecamPlayer.seekTo(msec);
            // Cleared again by the face cam listener's onRendered below.
            seekPending = true;
        }
    }

    @Override
    public String getComponentTag() {
        return "facecam";
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onVideoChanged(Video clip) {
        this.clip = clip;
        // Reset so the new clip's video is sized again when the face cam next reaches PREPARED.
        videoScale = 0.0F;
        if (clip.cameraFiles != null) {
            if(this.facecamPlayer != null) {
                /* already exists */
            } else {
                // Clears whatever the container held before the face cam layout is inflated into
                // it.
                container.removeAllViews();
                RelativeLayout layout = (RelativeLayout) inflate(R.layout.galvera_video_facecam);
                container.addView(layout);
                setDraggedView(layout);

                // Set up the padding of the dragged view and the default padding
                float density = context.getResources().getDisplayMetrics().density;
                // E.g. at density 2.0 this is 20 px, giving a padding of 20, 240, 20, 100 and a
                // default padding of 20 on every side.
                int padding = (int) (10 * density);

                int paddingLeft = padding;
                int paddingTop = padding * 12;
                int paddingRight = padding;
                int paddingBottom = padding * 5;

                int paddingLeft2 = padding;
                int paddingTop2 = padding;
                int paddingRight2 = padding;
                int paddingBottom2 = padding;

                // padding and defaultPadding are not declared here, so both are inherited fields
                // of the base overlay.
                this.padding = new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);

                defaultPadding = new Rect(paddingLeft2, paddingTop2, paddingRight2, paddingBottom2);

                draggedView.setPadding(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);

                videoContainer = (RelativeLayout) container.findViewById(R.id.galveraFaceCamVideoPlayerContainer);
                // The video area and the player stay invisible until the face cam reaches
                // PREPARED, so no empty frame shows while it loads.
                videoContainer.setVisibility(View.INVISIBLE);
                showFaceCamButton = container.findViewById(R.id.galveraShowFaceCamButton);
                facecamPlayer = (GalveraGenericVideoPlayerView) container.findViewById(R.id.galveraFaceCamVideoPlayer);
                facecamPlayer.setZOrderMediaOverlay(true);
                facecamPlayer.setVisibility(View.INVISIBLE);

                /*
                 * Store maximum FaceCam frame dimensions
                 */
                final ViewGroup.LayoutParams layoutParams = facecamPlayer.getLayoutParams();
                if (layoutParams != null) {
                    facecamWidth = layoutParams.width;
                    facecamHeight = layoutParams.height;
                }

                // Both the face cam and the collapsed show button take touches, so a tap on either
                // can reach onTap and toggle the face cam.
                attachTouchListeners(facecamPlayer);
                attachTouchListeners(showFaceCamButton);

                facecamPlayer.addListener(new VideoPlayerListener() {

                    @Override
                    public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
                        // Runs once per clip: videoScale is still zero only until the first
                        // successful sizing.
                        if (state == PlayerState.PREPARED && videoScale == 0.0F) {
                            MediaPlayer mediaPlayer = facecamPlayer.getMediaPlayer();
                            if (mediaPlayer != null) {
                                final int videoWidth = mediaPlayer.getVideoWidth();
                                final int videoHeight = mediaPlayer.getVideoHeight();

                                if (videoWidth > 0 && videoHeight > 0 && facecamWidth > 0 && facecamHeight > 0) {
                                    videoScale = FaceCam.aspectRatio(videoWidth, videoHeight, false);
                                    final ViewGroup.LayoutParams layoutParams = facecamPlayer.getLayoutParams();
                                    // These locals shadow the fields, so the stored maximum sizes
                                    // stay unchanged for the next clip.
                                    int facecamWidth = FaceCamOverlay.this.facecamWidth;
                                    int facecamHeight = FaceCamOverlay.this.facecamHeight;
                                    // Landscape video scales the height and any other video scales
                                    // the width, with the other side kept at its maximum; e.g.
                                    // with 320x320 maxima and a videoScale of 0.5, a landscape
                                    // video gives 320x160.
                                    if (videoWidth > videoHeight) {
                                        facecamHeight = (int) (facecamHeight * videoScale);
                                    } else {
                                        facecamWidth = (int) (facecamWidth * videoScale);
                                    }
                                    layoutParams.width = facecamWidth;
                                    layoutParams.height = facecamHeight;
                                    facecamPlayer.setLayoutParams(layoutParams);

                                    // Reposition facecam if needed
                                    applyOrigin(origin);
                                }
                            }

                            // Shown even when sizing was skipped, for a missing media player or a
                            // zero size, so the face cam still appears at its layout size.
                            facecamPlayer.setVisibility(View.VISIBLE);
                            videoContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAttached(GalveraGenericVideoPlayerView player) {
                    }

                    @Override
                    public void onDetached(GalveraGenericVideoPlayerView player) {
                    }

                    @Override
                    public void onPositionChanged(GalveraGenericVideoPlayerView player, int percent) {
                    }

                    @Override
                    public void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration) {
                    }

                    @Override
                    public void onVolumeChanged(int position) {
                        // Any seek the face cam reports blocks new seeks from this overlay until
                        // onRendered.
                        seekPending = true;
                    }

                    @Override
                    public void onRendered(GalveraGenericVideoPlayerView player) {
                        // Ends a seek cycle: new seeks are allowed again, and initialSeekPending
                        // is set again so the next onVolumeChanged can issue one.
                        seekPending = false;
                        initialSeekPending = true;
                    }

                    @Override
                    public void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration newConfig) {
                    }

                });
            }

            VideoQuality quality = VideoQuality.LOW;
            // The URL is baseUrl followed by the LOW entry of cameraFiles; when that key is
            // missing, loadVideo is passed null.
            facecamPlayer.loadVideo(this.clip.cameraFiles != null && this.clip.cameraFiles.containsKey(quality) ? this.clip.baseUrl + this.clip.cameraFiles.get(quality) : null, true, 0);
            // Each new clip shows the face cam again, even if the user had hidden it for the clip
            // before.
            setFaceCamVisible(true);
            // The corner comes from the clip JSON's camera_corner value, with null passed on when
            // the key is absent.
            applyOrigin(FaceCam.originFromName(clip.getJson().optString("camera_corner", null)));
        } else {
            // With no camera files everything is dropped, so the next clip that has them inflates
            // new views and attaches a new listener.
            if (facecamPlayer != null) {
                container.removeAllViews();
            }
            facecamPlayer = null;
        }
    }

    private void setFaceCamVisible(boolean visible) {
        if (visible) {
            // The player is detached while hidden; the parent check avoids adding it twice, since
            // addView throws for a child that already has a parent.
            if (facecamPlayer.getParent() == null) videoContainer.addView(facecamPlayer);
            // Starts the face cam and moves it straight to the main position; this seek does not
            // go through seekFaceCam or its flags.
            if (playerView.isPlaying()) {
                facecamPlayer.startPlayback();
                facecamPlayer.seekTo(playerView.getCurrentPosition());
            }
            videoContainer.setVisibility(View.VISIBLE);
            showFaceCamButton.setVisibility(View.GONE);
        } else {
            if (facecamPlayer.isPlaying()) facecamPlayer.pausePlayback();
            videoContainer.setVisibility(View.GONE);
            showFaceCamButton.setVisibility(View.VISIBLE);
            // Taking the player out of the view tree while hidden is why the shown branch adds it
            // back.
            videoContainer.removeView(facecamPlayer);
        }
        container.requestLayout();
        container.invalidate();
        // Set last, once the views match the new visibility, because the state and position
        // callbacks read it.
        facecamVisible = visible;
    }

    @Override
    public void onTap(View v) {
        super.onTap(v);
        setFaceCamVisible(!facecamVisible);
    }
}
