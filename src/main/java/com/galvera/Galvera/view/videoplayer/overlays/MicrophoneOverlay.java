/*
 * Editor overlay that plays the session's recorded microphone track in step with the video, and
 * lets the user drag its icon into a corner or onto a trash can to remove it. On attach it takes
 * the first item of the trimmed or untrimmed microphone track from the current EditSession,
 * prepares a MediaPlayer for it and lowers the video's volume. Player state changes and position
 * updates are then copied onto that MediaPlayer. Dragging hides the editor button components and
 * shows a trash can. Releasing saves the snapped corner to the session and, when the icon is over
 * the trash can, asks for confirmation. ConfirmRemoveListener then clears the track and calls
 * release.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerMarker;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

import java.io.IOException;

public final class MicrophoneOverlay extends OverlayBase implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, PlayerMarker {
    private RelativeLayout container;
    private MediaPlayer mediaPlayer;
    private View microphoneView;
    /**
     * Package-private because ConfirmRemoveListener clears items through it.
     */
    EditSession trackManager;
    /**
     * Inflated on the first drag and reused after that.
     */
    private RelativeLayout trashcanLayout;
    private ImageButton trashcanButton;
    /**
     * Set on every move, read when the finger lifts, then cleared.
     */
    private boolean overTrashcan;

    public MicrophoneOverlay(Context context) {
        super(context);
        trackManager = null;
        overTrashcan = false;
        container = new RelativeLayout(context);
        trackManager = SessionManager.getCurrentSession();
        RelativeLayout layout = (RelativeLayout)inflate(R.layout.galvera_editor_microphone);
        container.addView(layout);
        setDraggedView(layout);
        // Paddings are multiples of 10dp
        int unit = (int)(10.0F * context.getResources().getDisplayMetrics().density);
        // At density 2.0 the unit is 20 px, so the padding is 20, 180, 20 and 100 px for left,
        // top, right and bottom.
        customPadding = new Rect(unit, unit * 9, unit, unit * 5);
        defaultPadding = new Rect(unit, unit, unit, unit);
        draggedView.setPadding(customPadding.left, customPadding.top, customPadding.right, customPadding.bottom);
        microphoneView = container.findViewById(R.id.galveraMicrophoneContainer);
        attachTouchListeners(microphoneView);
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        super.onPlayerAttached(player);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
        String trackPath = null;
        // Only the first item of the chosen list is played. An empty list leaves trackPath null,
        // so no audio is loaded.
        if (((SessionPlayerView)playerView).isScreenTrimmed()) {
            if (trackManager.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0)
                trackPath = trackManager.getItems(TrackType.MICROPHONE_TRIMMED).get(0);
        }
        else if (trackManager.getItems(TrackType.MICROPHONE).size() > 0) {
            trackPath = trackManager.getItems(TrackType.MICROPHONE).get(0);
        }
        // An existing player is stopped and reset to its idle state, so that it can take a new
        // data source.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        if (trackPath != null) {
            // The listeners are set only when the player is created, since reset does not need
            // them set again.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(context, Uri.parse(trackPath));
                // Synchronous prepare blocks until the track is ready. If it throws, the volume
                // line below is skipped and the video keeps full volume.
                mediaPlayer.prepare();
                playerView.setVolume(0.3F, 0.3F);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Restores the corner last saved through FaceCam.
        setOrigin(FaceCam.loadPreviewOrigin());
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
        if (mediaPlayer != null) {
            if (state == PlayerState.PAUSED)
                mediaPlayer.pause();
            else if (state == PlayerState.STARTED)
                mediaPlayer.start();
            else if (state == PlayerState.STOPPED) {
                // A stopped MediaPlayer must be prepared again before start can be called.
                // Preparing right away lets the next STARTED state play.
                mediaPlayer.stop();
                try {
                    mediaPlayer.prepare();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        super.onStateChanged(player, state);
    }

    @Override
    public final void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration) {
        // A resync happens only while playing and only once the two players drift more than 300 ms
        // apart. For example, with the video at 5000 and the audio at 5400, the audio seeks to
        // position.
        if ((mediaPlayer != null) && (mediaPlayer.isPlaying()) && (Math.abs(player.getCurrentPosition() - mediaPlayer.getCurrentPosition()) > 300))
            mediaPlayer.seekTo(position);
    }

    @Override
    public final void onVolumeChanged(int position) {
        // The value passed in is used as a seek position for the audio player.
        if (mediaPlayer != null)
            mediaPlayer.seekTo(position);
    }

    @Override
    public final String getComponentTag() {
        return "microphone";
    }

    @Override
    public final View getView() {
        return container;
    }

    @Override
    public final void onPlayerDetached(GalveraGenericVideoPlayerView player) {
        super.onPlayerDetached(player);
        release();
    }

    /**
     * Called on detach and by ConfirmRemoveListener. It removes every view, including the
     * microphone icon, and restores the video volume lowered to 0.3 on attach. The field is
     * cleared before the stop, so callbacks that check for null see no player. It needs playerView
     * to be set.
     */
    final void release() {
        container.removeAllViews();
        if (mediaPlayer != null) {
            MediaPlayer releasedPlayer = mediaPlayer;
            mediaPlayer = null;
            releasedPlayer.stop();
            releasedPlayer.release();
        }
        playerView.setVolume(1.0F, 1.0F);
    }

    @Override
    protected final void onTouchDown(MotionEvent event) {
        super.onTouchDown(event);
        // The editor's button components are hidden during the drag and faded back in on touch up.
        playerView.getComponent("editorbuttons").hide();
        playerView.getComponent("editor-playback-buttons").hide();
        if (trashcanLayout == null) {
            trashcanLayout = ((RelativeLayout)inflate(R.layout.galvera_trashcan));
            trashcanButton = ((ImageButton)trashcanLayout.findViewById(R.id.galveraTrashcan));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            trashcanLayout.setLayoutParams(params);
        }
        // The trash can is inflated once and then added again on each drag, because onTouchUp
        // removes it when the drag ends.
        container.addView(trashcanLayout);
        // The icon is brought to the front so that it draws over the trash can added after it.
        draggedView.bringToFront();
        overTrashcan = false;
    }

    @Override
    protected final void onTouchMove(MotionEvent event) {
        super.onTouchMove(event);
        // With a 200 by 100 icon the threshold is 100 px. Centers 60 and 80 px apart are 100 px
        // away, which is not over the can. Centers 60 and 60 apart are about 84.9 px away, which
        // is over it.
        float centerX = draggedView.getX() + draggedView.getWidth() / 2.0F;
        float centerY = draggedView.getY() + draggedView.getHeight() / 2.0F;
        float trashcanCenterX = trashcanLayout.getX() + trashcanLayout.getWidth() / 2.0F;
        float trashcanCenterY = trashcanLayout.getY() + trashcanLayout.getHeight() / 2.0F;
        float dx = centerX - trashcanCenterX;
        float dy = centerY - trashcanCenterY;
        // Over the trash can when the centers are closer than half the overlay's larger side
        if (Math.sqrt(dx * dx + dy * dy) < Math.max(draggedView.getWidth(), draggedView.getHeight()) / 2.0F) {
            trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background_active));
            overTrashcan = true;
        }
        else {
            trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background));
            overTrashcan = false;
        }
    }

    @Override
    protected final void onTouchUp(MotionEvent event) {
        super.onTouchUp(event);
        container.removeView(trashcanLayout);
        // super.onTouchUp has already snapped origin to a corner, so the snapped corner is what
        // gets saved.
        FaceCam.saveOrigin(origin, trackManager);
        if (overTrashcan == true) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GalveraActivityCallbacks.getCurrentActivity());
            // "Yes" clears the track and releases the overlay through ConfirmRemoveListener, and
            // "No" does nothing.
            builder.setMessage("Remove Commentary track?").setPositiveButton("Yes", new ConfirmRemoveListener(this)).setNegativeButton("No", new CancelRemoveListener(this));
            builder.show();
            overTrashcan = false;
        }
        // The editor buttons come back whether or not the dialog is shown.
        playerView.getComponent("editorbuttons").fadeIn();
        playerView.getComponent("editor-playback-buttons").fadeIn();
    }

    /**
     * Playback is started from onStateChanged, so this callback does nothing.
     */
    public final void onPrepared(MediaPlayer mp) {
    }

    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // On a playback error, the microphone icon is swapped for the error layout, if the
        // container has one, and that layout is made draggable.
        microphoneView.setVisibility(View.GONE);
        RelativeLayout errorLayout = (RelativeLayout)container.findViewById(R.id.galveraFaceCamAudioPlayerError);
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
            attachTouchListeners(errorLayout);
        }
        // Returning false reports the error as unhandled to MediaPlayer.
        return false;
    }
}
