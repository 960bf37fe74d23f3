/*
 * Shows a second, small video player over the main one, playing the camera recording of a finished
 * video alongside the main playback. onVideoReady builds the overlay once and starts its video.
 * State changes from the main player pause, start or stop it, and position callbacks seek it back
 * into step. The show button or a click toggles it. The overlay can be dragged by touch and snaps
 * to the nearest corner of the player on release; that corner is kept in corner and reapplied when
 * the configuration changes.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoListener;
import com.galvera.Galvera.view.videoplayer.components.Corner;

public final class FaceCamOverlay extends PlayerComponent implements View.OnClickListener, View.OnTouchListener, VideoListener {
    public FaceCamOverlay(Context context) {
        super(context);
        removeVisibleState(PlayerState.COMPLETED);

        container = new RelativeLayout(context);
        // The container itself listens for touches, so the whole overlay can be dragged.
        container.setOnTouchListener(this);
    }

    /**
     * The last corner the overlay was placed in. moveToCorner updates it and
     * onConfigurationChanged applies it again.
     */
    Corner corner = Corner.TOP_LEFT;

    private RelativeLayout container;

    @Override
    public final void onAttached(GalveraGenericVideoPlayerView player) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
    }

    /**
     * Whether the face-cam video is shown. While it is false, state and position events from the
     * main player are ignored.
     */
    private boolean visible = true;
    private Video video;
    private GalveraGenericVideoPlayerView faceCamPlayer;
    private RelativeLayout faceCamContainer;
    private View showButton;

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
        // Nothing is passed on before a finished video has created faceCamPlayer, or while the
        // overlay is hidden.
        if (faceCamPlayer != null && visible) {
            if (state == PlayerState.PAUSED) {
                faceCamPlayer.pausePlayback();
            } else if (state == PlayerState.STARTED) {
                // The media-overlay z order is applied again on every start, not only when the
                // player is created.
                faceCamPlayer.setZOrderMediaOverlay(true);
                faceCamPlayer.startPlayback();
            } else if (state == PlayerState.STOPPED) {
                faceCamPlayer.stopPlayback();
            }
        }

        super.onStateChanged(player, state);
    }

    @Override
    public final void onSizeChanged(GalveraGenericVideoPlayerView player, int pos, int duration) {
        if (faceCamPlayer != null && visible && faceCamPlayer.isPlaying()) {
            // Drift is the gap between the two players' current positions, and a gap over 300
            // seeks the overlay to pos. For example, main at 10000 and overlay at 9650 gives 350
            // and a seek, while 9750 gives 250 and no seek.
            int diff = Math.abs(player.getCurrentPosition() - faceCamPlayer.getCurrentPosition());
            if (diff > 300) {
                GalveraLog.warning("Out of sync!");
                faceCamPlayer.seekTo(pos);
            }
        }
    }

    @Override
    public final void onVolumeChanged(int pos) {
        // Every onVolumeChanged call moves the face-cam player to the given pos, with no drift
        // check.
        if (faceCamPlayer != null && visible) {
            faceCamPlayer.seekTo(pos);
        }
    }

    @Override
    public final String getComponentTag() {
        return "facecam";
    }

    @Override
    public final View getView() {
        return container;
    }

    @Override
    public final void onVideoReady(Video video) {
        this.video = video;
        // Only a finished video gets a face cam. Otherwise the views are cleared and faceCamPlayer
        // is set to null, which turns the other handlers here into no-ops.
        if (video.isFinished()) {
            // The layout is inflated only once. Later finished videos reuse the same player and
            // change only its source.
            if (faceCamPlayer == null) {
                container.removeAllViews();
                container.addView(inflate(R.layout.galvera_video_facecam));
                faceCamContainer =
                    (RelativeLayout) container.findViewById(R.id.galveraFaceCamVideoPlayerContainer);
                showButton = container.findViewById(R.id.galveraShowFaceCamButton);
                showButton.setOnClickListener(this);
                showButton.setOnTouchListener(this);
                faceCamPlayer =
                    (GalveraGenericVideoPlayerView) container.findViewById(R.id.galveraFaceCamVideoPlayer);
                faceCamPlayer.setZOrderMediaOverlay(true);
                faceCamPlayer.setOnClickListener(this);
                faceCamPlayer.setOnTouchListener(this);
            }
            // Plays the LOW camera file appended to baseUrl. It passes null when there are no
            // camera files or no LOW entry.
            faceCamPlayer.playVideo(video.cameraFiles != null && video.cameraFiles.containsKey(VideoQuality.LOW)
                    ? video.baseUrl + (String) video.cameraFiles.get(VideoQuality.LOW) : null);
            // Each new finished video shows the overlay again, even if it had been hidden.
            setFaceCamVisible(true);
        } else {
            if (faceCamPlayer != null) {
                container.removeAllViews();
            }
            faceCamPlayer = null;
        }
    }

    /**
     * Positions are relative to the player, and the bottom and right corners subtract the overlay
     * size. With a 1280x720 player and a 320x180 overlay, BOTTOM_RIGHT lands at (960, 540).
     */
    void moveToCorner(Corner corner) {
        switch (corner) {
            case BOTTOM_LEFT:
                container.setX(0);
                container.setY(getPlayerView().getHeight() - container.getHeight());
                break;
            case BOTTOM_RIGHT:
                container.setX(getPlayerView().getWidth() - container.getWidth());
                container.setY(getPlayerView().getHeight() - container.getHeight());
                break;
            case TOP_LEFT:
                container.setX(0);
                container.setY(0);
                break;
            case TOP_RIGHT:
                container.setX(getPlayerView().getWidth() - container.getWidth());
                container.setY(0);
                break;
            default:
                break;
        }

        this.corner = corner;
    }

    @Override
    public final void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration newConfig) {
        // The player size can change with the configuration, so the stored corner is recomputed
        // against the new size.
        moveToCorner(corner);
    }

    /**
     * Drag state: the touch offset inside the overlay, the overlay position at ACTION_DOWN, and
     * whether the last gesture was a drag, which onClick reads.
     */
    private float dragOffsetX = 0;
    private float dragOffsetY = 0;
    private float startX = 0;
    private float startY = 0;
    private boolean dragged = false;

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_MOVE places the overlay at the raw touch point minus this offset, so the
                // point that was grabbed stays under the finger.
                dragOffsetX = event.getRawX() - container.getX();
                dragOffsetY = event.getRawY() - container.getY();
                startX = container.getX();
                startY = container.getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // A move of more than 5 dp counts as a drag; then snap to the nearest corner
                float deltaX = startX - container.getX();
                float deltaY = startY - container.getY();
                float pixels = (float) Math.sqrt(Math.pow(deltaX, 2) + Math.pow(deltaY, 2));
                // densityDpi / 160 converts pixels to dp. At 320 dpi the factor is 2, so a 12
                // pixel move is 6 dp and counts as a drag, while 8 pixels is 4 dp and does not.
                float scaleFactor = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
                if (pixels / scaleFactor > 5) {
                    dragged = true;
                }
                // The overlay's centre is compared with the middle of the player. A centre at
                // (700, 200) in a 1280x720 player snaps to TOP_RIGHT, and every release snaps,
                // even a plain tap.
                float centerX = container.getX() + container.getWidth() / 2;
                float centerY = container.getY() + container.getHeight() / 2;
                float halfPlayerWidth = getPlayerView().getWidth() / 2;
                float halfPlayerHeight = getPlayerView().getHeight() / 2;
                if (centerX < halfPlayerWidth) {
                    if (centerY < halfPlayerHeight) {
                        moveToCorner(Corner.TOP_LEFT);
                    } else {
                        moveToCorner(Corner.BOTTOM_LEFT);
                    }
                } else {
                    if (centerY < halfPlayerHeight) {
                        moveToCorner(Corner.TOP_RIGHT);
                    } else {
                        moveToCorner(Corner.BOTTOM_RIGHT);
                    }
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
                container.setY(event.getRawY() - dragOffsetY);
                container.setX(event.getRawX() - dragOffsetX);
                break;
        }
        // Returning false leaves the event to the view's own handling, so clicks on the button and
        // the player can still reach onClick.
        return false;
    }

    private void setFaceCamVisible(boolean visible) {
        if (visible) {
            // An earlier hide removed the player from its container, so it is added back before
            // being shown.
            if (faceCamPlayer.getParent() == null) {
                faceCamContainer.addView(faceCamPlayer);
            }
            // If the main video is playing, the face cam starts and jumps to the same position, so
            // the two begin together.
            if (getPlayerView().isPlaying()) {
                faceCamPlayer.startPlayback();
                faceCamPlayer.seekTo(getPlayerView().getCurrentPosition());
            }
            faceCamContainer.setVisibility(View.VISIBLE);
            showButton.setVisibility(View.GONE);
        } else {
            if (faceCamPlayer.isPlaying()) {
                faceCamPlayer.pausePlayback();
            }
            faceCamContainer.setVisibility(View.GONE);
            showButton.setVisibility(View.VISIBLE);
            // Hiding pauses the face cam and takes its view out of the layout, leaving only the
            // show button.
            faceCamContainer.removeView(faceCamPlayer);
        }

        container.requestLayout();
        container.invalidate();

        this.visible = visible;

        container.postDelayed(new FaceCamLayoutTask(this), 50);
    }

    @Override
    public final void onClick(View v) {
        if (faceCamPlayer == null) {
            return;
        }

        // A release that moved the overlay more than 5 dp set dragged, so the click that ends a
        // drag does not toggle visibility.
        if (dragged) {
            return;
        }

        setFaceCamVisible(!visible);
    }
}
