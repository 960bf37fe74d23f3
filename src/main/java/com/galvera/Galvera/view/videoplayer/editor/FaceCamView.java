/*
 * Draggable overlay that plays the session's camera track alongside the main player and lets the
 * user drag it onto a trash can to delete that track. On attach it loads the first CAMERA or
 * CAMERA_TRIMMED item from the current EditSession, chosen by whether the player is in commentary
 * mode, lowers main volume and restores the saved origin. Main-player pause, start and stop are
 * mirrored onto the inner player, and position updates re-seek it when it drifts. Touch-up saves
 * the origin to the session and, if released over the trash can, opens a dialog whose buttons are
 * DeleteTrackListener and DismissListener; release() tears the view down.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.enums.FaceCam;
import com.galvera.Galvera.view.videoplayer.CommentaryPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerListener;
import com.galvera.Galvera.view.videoplayer.PlayerMarker;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.controls.DraggableOverlayView;

public final class FaceCamView extends DraggableOverlayView implements PlayerMarker
{
    /**
     * Full-size container holding the dragged layout and, while a drag is in progress, the trash
     * can.
     */
    private RelativeLayout             root;

    /**
     * Inflated on the first touch-down and reused; added to root on each touch-down and removed on
     * touch-up.
     */
    private RelativeLayout             trashcan;

    private ImageButton                trashcanButton;

    private RelativeLayout             videoContainer;

    /**
     * Inner player for the camera track; release() sets it to null, after which the null-guarded
     * methods skip it.
     */
    private GalveraGenericVideoPlayerView videoPlayer                            = null;

    /**
     * Edit session read once at construction; it supplies the camera track, receives the saved
     * origin, and is cleared by DeleteTrackListener.
     */
    EditSession trackSource = null;

    /**
     * Zero until the first PREPARED state with a known video size; once set, later PREPARED states
     * skip the resize and the show step.
     */
    private float                      zoomRatio                                   = 0;

    /**
     * True from a seek, or from an onVolumeChanged on the inner player, until the inner player
     * reports onRendered; while true, drift checks and further seeks are skipped.
     */
    private boolean                    scrubbing                                   = false;

    /**
     * Whether the dragged view was within range of the trash can at the last move; read on
     * touch-up.
     */
    private boolean                    trashHovered                                = false;

    public FaceCamView(Context context)
    {
        super(context);

        root = new RelativeLayout(context);
        trackSource = SessionManager.getCurrentSession();
        RelativeLayout layout = (RelativeLayout) inflate(R.layout.galvera_video_facecam_player);
        root.addView(layout);
        setDraggedView(layout);

        // padding
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);

        // padding is 10 dp in pixels, e.g. 20 px at density 2.0, so the drag padding is
        // 10/90/10/50 dp for left/top/right/bottom and the rest padding is 10 dp on each side.
        this.dragPadding = new Rect(padding, padding * 9, padding, padding * 5);
        restPadding = new Rect(padding, padding, padding, padding);

        // apply padding
        draggedView.setPadding(
                this.dragPadding.left,
                this.dragPadding.top,
                this.dragPadding.right,
                this.dragPadding.bottom);

        videoContainer = (RelativeLayout) root.findViewById(R.id.galveraFaceCamVideoPlayerContainer);
        videoContainer.setVisibility(View.INVISIBLE);

        videoPlayer = (GalveraGenericVideoPlayerView) root.findViewById(R.id.galveraFaceCamVideoPlayer);
        // Places this player's surface in the media overlay layer, above the main player's video
        // surface.
        videoPlayer.setZOrderMediaOverlay(true);
        videoPlayer.setVisibility(View.INVISIBLE);
        // Touching the video itself starts a drag.
        attachTouchListeners((View) videoPlayer);

        videoPlayer.addListener(new VideoPlayerListener()
        {
            @Override
            public final void onPositionChanged(GalveraGenericVideoPlayerView player, int percent)
            {
            }

            @Override
            public final void onDetached(GalveraGenericVideoPlayerView player)
            {
            }

            @Override
            public final void onAttached(GalveraGenericVideoPlayerView player)
            {
            }

            @Override
            public final void onRendered(GalveraGenericVideoPlayerView player)
            {
                // A rendered frame ends a pending seek and re-enables drift correction.
                scrubbing = false;
            }

            @Override
            public final void onVolumeChanged(int position)
            {
                // Treated as a seek in progress.
                scrubbing = true;
            }

            @Override
            public final void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration config)
            {
            }

            @Override
            public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
            {
                if (state == PlayerState.PREPARED)
                {
                    if (zoomRatio == 0)
                    {
                        MediaPlayer inmov;
                        if ((inmov = videoPlayer.getMediaPlayer()) != null)
                        {
                            int w = inmov.getVideoWidth();
                            int h = inmov.getVideoHeight();

                            if (w > 0 && h > 0)
                            {
                                zoomRatio = FaceCam.aspectRatio(w, h, false);
                                ViewGroup.LayoutParams laparams = videoPlayer.getLayoutParams();
                                int vw = videoPlayer.getWidth();
                                int vh = videoPlayer.getHeight();

                                // For example, 1280x720 keeps the view width and scales the height
                                // by zoomRatio, while a portrait 720x1280 keeps the height and
                                // scales the width.
                                if (w > h)
                                {
                                    // fit to width
                                    laparams.width = vw;
                                    laparams.height = (int) (vh * zoomRatio);
                                }
                                else
                                {
                                    // fit to height
                                    laparams.width = (int) (vw * zoomRatio);
                                    laparams.height = vh;
                                }

                                videoPlayer.setLayoutParams(laparams);
                                // Re-applies the current origin with the new size.
                                setOrigin(faceCamOrigin);
                            }
                        }

                        // Shown even when the size was unknown; zoomRatio then stays 0, so the
                        // next PREPARED tries the resize again.
                        videoPlayer.setVisibility(View.VISIBLE);
                        videoContainer.setVisibility(View.VISIBLE);
                    }
                }
                else if (state == PlayerState.ERROR)
                {
                    // On error the container stays visible to show the error text, and that text
                    // becomes a drag handle so the overlay can still be moved or dropped on the
                    // trash can.
                    videoContainer.setVisibility(View.VISIBLE);
                    videoPlayer.setVisibility(View.GONE);

                    TextView error = (TextView) root.findViewById(R.id.galveraFaceCamVideoPlayerError);

                    if (error != null)
                    {
                        error.setVisibility(View.VISIBLE);
                        attachTouchListeners(error);
                    }
                }
            }

            @Override
            public final void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration)
            {
            }
        });
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player)
    {
        super.onPlayerAttached(player);

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(params);

        String inputFile = null;

        // Commentary mode uses the trimmed camera track; only the first item of the chosen type is
        // played, and with no items nothing is loaded.
        if (((CommentaryPlayerView)playerView).playingCommentary)
        {
            if (trackSource.getItems(TrackType.CAMERA_TRIMMED).size() > 0) inputFile = trackSource.getItems(TrackType.CAMERA_TRIMMED).get(0).toString();
        }
        else
        {
            if (trackSource.getItems(TrackType.CAMERA).size() > 0) inputFile = trackSource.getItems(TrackType.CAMERA).get(0).toString();
        }

        if (videoPlayer != null && inputFile != null)
        {
            // Rewinds the main player to the start before loading the camera video, and lowers
            // main volume to 0.3 until release() sets it back to 1.0.
            playerView.seekTo(0);
            videoPlayer.loadVideo(inputFile, false, 0);
            playerView.setVolume(0.3f, 0.3f);
        }

        // The origin is read with FaceCam.loadPreviewOrigin, while touch-up writes it to the
        // session with saveOriginToSession.
        setOrigin(FaceCam.loadPreviewOrigin());
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
    {
        // Pause, start and stop of the main player are copied to the camera player; every state
        // still reaches the superclass afterwards.
        if (videoPlayer != null)
        {
            if (state == PlayerState.PAUSED)
            {
                videoPlayer.pausePlayback();
            }
            else if (state == PlayerState.STARTED)
            {
                videoPlayer.setZOrderMediaOverlay(true);
                videoPlayer.startPlayback();
            }
            else if (state == PlayerState.STOPPED)
            {
                videoPlayer.stopPlayback();
            }
        }

        super.onStateChanged(player, state);
    }

    @Override
    public final void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration)
    {
        // Drift check, skipped while a seek is pending: if the camera player is playing and its
        // position is more than 300 from the main player's, it seeks to the reported position.
        // With main at 10000 and camera at 9600 the gap is 400 and a seek follows; at 9800 the gap
        // is 200 and nothing happens.
        if (videoPlayer != null && !scrubbing)
        {
            // resync the facecam video when it drifts too far from the main player
            if (videoPlayer.isPlaying() && Math.abs(player.getCurrentPosition() - videoPlayer.getCurrentPosition()) > 300)
            {
                seekPlayer(position);
            }
        }
    }

    @Override
    public final void onVolumeChanged(int position)
    {
        // Position updates from the main player always go through seekPlayer, so they are dropped
        // while an earlier seek is still pending.
        seekPlayer(position);
    }

    /**
     * Issues at most one seek until onRendered clears scrubbing; calls made before then are
     * ignored.
     */
    private void seekPlayer(int to)
    {
        if (videoPlayer != null && !scrubbing)
        {
            videoPlayer.seekTo(to);
            scrubbing = true;
        }
    }

    @Override
    public final String getComponentTag()
    {
        return "facecam";
    }

    @Override
    public final View getView()
    {
        return root;
    }

    @Override
    public final void onPlayerDetached(GalveraGenericVideoPlayerView player)
    {
        super.onPlayerDetached(player);
        release();
    }

    /**
     * Removes the overlay's views, drops the inner player so later state and position callbacks
     * skip it, and restores main volume to 1.0. It is called on detach and by DeleteTrackListener,
     * and playerView must still be set.
     */
    final void release()
    {
        root.removeAllViews();
        videoPlayer = null;
        playerView.setVolume(1.0F, 1.0F);
    }

    @Override
    protected final void onTouchDown(MotionEvent event)
    {
        super.onTouchDown(event);

        // Both editor bars are hidden for the drag and shown again on touch-up; these calls assume
        // components are registered under both tags.
        playerView.getComponent("editorbuttons").hide();
        playerView.getComponent("editor-playback-buttons").hide();

        if (trashcan == null)
        {
            trashcan = (RelativeLayout) inflate(R.layout.galvera_trashcan);
            trashcanButton = (ImageButton) trashcan.findViewById(R.id.galveraTrashcan);

            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            trashcan.setLayoutParams(params);
        }

        // Added on each touch-down and removed on touch-up; bringToFront keeps the dragged layout
        // above the trash can.
        root.addView(trashcan);
        draggedView.bringToFront();
        trashHovered = false;
    }

    @Override
    protected final void onTouchMove(MotionEvent event)
    {
        super.onTouchMove(event);

        // Compares centres: hovering counts when they are closer than half the dragged view's
        // larger side. The trash can fills root, so its centre is root's centre. For a 200x120
        // view the threshold is 100, so centres 80 apart light the trash can and 120 apart do not.
        float ax = (draggedView.getX() + ((float) draggedView.getWidth() / 2));
        float ay = (draggedView.getY() + ((float) draggedView.getHeight() / 2));
        float bx = (trashcan.getX() + ((float) trashcan.getWidth() / 2));
        float by = (trashcan.getY() + ((float) trashcan.getHeight() / 2));

        float dx = ax - bx;
        float dy = ay - by;

        if (Math.sqrt(dx * dx + dy * dy) < Math.max(draggedView.getWidth(), draggedView.getHeight()) / 2.0F)
        {
            trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background_active));
            trashHovered = true;
        }
        else
        {
            trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background));
            trashHovered = false;
        }
    }

    @Override
    protected final void onTouchUp(MotionEvent event)
    {
        super.onTouchUp(event);
        root.removeView(trashcan);

        // The origin is saved on every release, including one that ends in the delete dialog.
        FaceCam.saveOriginToSession(faceCamOrigin, trackSource);

        if (trashHovered)
        {
            // The dialog uses the foreground activity as its context; Yes clears the track and
            // releases the view, No leaves everything as it is.
            AlertDialog.Builder builder = new AlertDialog.Builder(GalveraActivityCallbacks.getForegroundActivity());
            builder.setMessage("Remove Commentary track?").setPositiveButton("Yes", new DeleteTrackListener(this)).setNegativeButton("No", new DismissListener(this));
            builder.show();
            trashHovered = false;
        }

        playerView.getComponent("editorbuttons").show();
        playerView.getComponent("editor-playback-buttons").show();
    }
}
