/*
 * Overlay that plays the session's recorded commentary audio alongside the edited video. The user
 * can drag its badge to a corner, or onto a trashcan to remove it. On attach it loads the first
 * microphone track from the session, prepares a MediaPlayer synchronously and lowers the video
 * volume. Player state changes, position updates and seeks then keep the audio following the
 * video, and the seeking flag allows one seek at a time. A drop on the trashcan asks for
 * confirmation through ConfirmRemoveListener, which clears the track and calls releaseAudio.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.SessionMarker;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

import java.io.IOException;

public final class MicrophoneOverlayLayer extends DraggableOverlayView implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, SessionMarker
{
    /**
     * Created on the first attach that finds a track. It is null when there is no track, after a
     * failed prepare and after releaseAudio.
     */
    private MediaPlayer mediaPlayer;
    private View microphoneContainer;
    /**
     * Root view returned by getView. It holds the draggable microphone layout and, during a drag,
     * the trashcan.
     */
    private RelativeLayout container;
    /**
     * Inflated on the first touch and reused afterwards. It sits in container only between touch
     * down and touch up.
     */
    private RelativeLayout trashcan;
    private ImageButton trashcanButton;
    /**
     * Session taken at construction. It supplies the track paths, receives the saved corner and is
     * cleared by ConfirmRemoveListener.
     */
    EditSession trackStore;
    /**
     * True from a seekTo call until onSeekComplete. While it is set, further seeks and drift
     * checks are skipped.
     */
    private boolean seeking;
    /**
     * Whether the last move put the dragged view over the trashcan. Touch up uses it to decide
     * whether to ask about removing the track.
     */
    private boolean overTrashcan;

    public MicrophoneOverlayLayer(Context context)
    {
        super(context);
        this.trackStore = null;
        this.seeking = false;
        this.overTrashcan = false;
        this.container = new RelativeLayout(context);
        this.trackStore = SessionManager.getCurrentSession();
        RelativeLayout microphoneLayout = (RelativeLayout)inflate(R.layout.galvera_editor_microphone);
        this.container.addView(microphoneLayout);
        this.setDraggedView(microphoneLayout);
        // 10 dp in pixels. At density 2.0 it is 20, which gives drag padding (20,180,20,100) and
        // rest padding of 20 on each side.
        int padding = (int)(10.0F * this.context.getResources().getDisplayMetrics().density);
        this.dragPadding = new Rect(padding, padding * 9, padding, padding * 5);
        this.restPadding = new Rect(padding, padding, padding, padding);
        this.draggedView.setPadding(this.dragPadding.left, this.dragPadding.top, this.dragPadding.right, this.dragPadding.bottom);
        this.microphoneContainer = this.container.findViewById(R.id.galveraMicrophoneContainer);
        // Hidden until onPrepared reports the audio is ready.
        this.microphoneContainer.setVisibility(View.INVISIBLE);
        // Only the microphone container starts drags.
        this.attachTouchListeners(this.microphoneContainer);
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView view)
    {
        super.onPlayerAttached(view);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.container.setLayoutParams(layoutParams);
        String trackPath = null;
        // The trimmed flag picks which track list is read. Only the first path is used, and an
        // empty list leaves trackPath null.
        if (((SessionPlayerView)this.playerView).isScreenTrimmed())
        {
            if (trackStore.getItems(TrackType.MICROPHONE_TRIMMED).size() > 0)
                trackPath = trackStore.getItems(TrackType.MICROPHONE_TRIMMED).get(0);
        }
        else if (trackStore.getItems(TrackType.MICROPHONE).size() > 0)
        {
            trackPath = trackStore.getItems(TrackType.MICROPHONE).get(0);
        }
        // A player left from an earlier attach is stopped and reset, whether or not a track is
        // found this time.
        if (this.mediaPlayer != null)
        {
            this.mediaPlayer.stop();
            this.mediaPlayer.reset();
        }
        if (trackPath != null)
        {
            // The player is created, and registered for prepared, error and seek events, only the
            // first time it is needed.
            if (this.mediaPlayer == null)
            {
                this.mediaPlayer = new MediaPlayer();
                this.mediaPlayer.setOnPreparedListener(this);
                this.mediaPlayer.setOnErrorListener(this);
                this.mediaPlayer.setOnSeekCompleteListener(this);
            }
            // Stream type 3 is AudioManager.STREAM_MUSIC.
            this.mediaPlayer.setAudioStreamType(3);
            boolean prepared = false;
            try
            {
                this.mediaPlayer.setDataSource(this.context, Uri.parse(trackPath));
                // prepare blocks until the source is ready or throws one of the exceptions caught
                // below.
                this.mediaPlayer.prepare();
                // The video drops to 30% volume only after a successful prepare. Any caught
                // exception is logged, the player is released, and the video keeps its volume.
                this.playerView.setVolume(0.3F, 0.3F);
                prepared = true;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // After any failure the field is null, so the audio methods below skip playback
            // entirely.
            if (!prepared)
            {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
        // The corner comes from FaceCam's stored preview origin and replaces whatever corner was
        // held before.
        this.setOrigin(FaceCam.loadPreviewOrigin());
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView view, PlayerState state)
    {
        // Mirrors video playback: pause and start pass straight through. STOPPED pauses the audio
        // and rewinds it to 0 through the seek gate, so the rewind is dropped if another seek is
        // still pending.
        if (this.mediaPlayer != null)
        {
            if (state == PlayerState.PAUSED)
                this.mediaPlayer.pause();
            else if (state == PlayerState.STARTED)
                this.mediaPlayer.start();
            else if (state == PlayerState.STOPPED)
            {
                if (this.mediaPlayer.isPlaying())
                    this.mediaPlayer.pause();
                seekAudioTo(0);
            }
        }
        super.onStateChanged(view, state);
    }

    @Override
    public final void onSizeChanged(GalveraGenericVideoPlayerView view, int position, int duration)
    {
        // Resync the commentary track when it drifts more than 300 ms from the video
        if (this.mediaPlayer != null)
        {
            // Example: with the video at 5000 ms and the audio at 4600 ms the gap is 400, over
            // 300, so the audio seeks to the position argument; a 250 ms gap is tolerated. The
            // check is skipped while a seek is pending or the audio is paused.
            if ((!this.seeking) && (this.mediaPlayer.isPlaying()) && (Math.abs(view.getCurrentPosition() - this.mediaPlayer.getCurrentPosition()) > 300))
                seekAudioTo(position);
        }
        else
            return;
    }

    @Override
    public final void onVolumeChanged(int position)
    {
        // Forwards the position to seekAudioTo, so it is ignored while an earlier seek is still
        // pending.
        seekAudioTo(position);
    }

    /**
     * One seek at a time: the flag stays set until onSeekComplete, and calls made meanwhile are
     * dropped, not queued.
     */
    private void seekAudioTo(int position)
    {
        if (this.mediaPlayer != null && !this.seeking)
        {
            this.mediaPlayer.seekTo(position);
            this.seeking = true;
        }
    }

    @Override
    public final String getComponentTag()
    {
        return "microphone";
    }

    @Override
    public final void onPlayerDetached(GalveraGenericVideoPlayerView view)
    {
        super.onPlayerDetached(view);
        releaseAudio();
    }

    /**
     * Used by detach and by the confirm-remove dialog. It removes every child of container,
     * including the microphone layout, then stops and releases the player and restores full video
     * volume.
     */
    final void releaseAudio()
    {
        this.container.removeAllViews();
        if (this.mediaPlayer != null)
        {
            MediaPlayer player = this.mediaPlayer;
            // The field is cleared before stop and release, so from here on the other audio
            // methods find no player.
            this.mediaPlayer = null;
            player.stop();
            player.release();
        }
        // Undoes the 0.3 volume set after a successful prepare. It runs even when no player
        // existed.
        this.playerView.setVolume(1.0F, 1.0F);
    }

    @Override
    protected final void onTouchDown(MotionEvent event)
    {
        super.onTouchDown(event);
        // The editor button groups are looked up by tag and faded out for the drag; touch up fades
        // them back in.
        this.playerView.getComponent("editorbuttons").fadeOut();
        this.playerView.getComponent("editor-playback-buttons").fadeOut();
        // The trashcan is inflated once, fills container and is reused by later drags.
        if (this.trashcan == null)
        {
            this.trashcan = ((RelativeLayout)inflate(R.layout.galvera_trashcan));
            this.trashcanButton = ((ImageButton)this.trashcan.findViewById(R.id.galveraTrashcan));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.trashcan.setLayoutParams(layoutParams);
        }
        this.container.addView(this.trashcan);
        // Raises the dragged layout above the trashcan that was just added, so it draws on top.
        this.draggedView.bringToFront();
        // Reset so that a new drag never starts out over the trashcan.
        this.overTrashcan = false;
    }

    @Override
    protected final void onTouchMove(MotionEvent event)
    {
        super.onTouchMove(event);
        float viewCenterX = this.draggedView.getX() + this.draggedView.getWidth() / 2.0F;
        float viewCenterY = this.draggedView.getY() + this.draggedView.getHeight() / 2.0F;
        float trashcanCenterX = this.trashcan.getX() + this.trashcan.getWidth() / 2.0F;
        float trashcanCenterY = this.trashcan.getY() + this.trashcan.getHeight() / 2.0F;
        double distance = Math.sqrt((viewCenterX - trashcanCenterX) * (viewCenterX - trashcanCenterX) + (viewCenterY - trashcanCenterY) * (viewCenterY - trashcanCenterY));
        // The view counts as over the trashcan when the two centers are closer than half the
        // dragged view's larger side. Example: a 200x100 view gives a 100 px radius, so centers 80
        // px apart count and 120 px apart do not.
        if (distance < Math.max(this.draggedView.getWidth(), this.draggedView.getHeight()) / 2.0F)
        {
            this.trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background_active));
            this.overTrashcan = true;
            return;
        }
        this.trashcanButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background));
        this.overTrashcan = false;
    }

    @Override
    protected final void onTouchUp(MotionEvent event)
    {
        // super snaps the view to a quadrant first, so the corner saved below is the new one.
        super.onTouchUp(event);
        this.container.removeView(this.trashcan);
        // The corner is saved to the session even when the drop lands on the trashcan.
        FaceCam.saveOrigin(this.faceCamOrigin, this.trackStore);
        if (this.overTrashcan)
        {
            // The dialog is built on the current activity. The track is removed only if Yes is
            // chosen.
            AlertDialog.Builder builder = new AlertDialog.Builder(GalveraActivityCallbacks.getCurrentActivity());
            builder.setMessage("Remove Commentary track?").setPositiveButton("Yes", new ConfirmRemoveListener(this)).setNegativeButton("No", new CancelRemoveListener(this));
            builder.show();
            this.overTrashcan = false;
        }
        this.playerView.getComponent("editorbuttons").fadeIn();
        this.playerView.getComponent("editor-playback-buttons").fadeIn();
    }

    public final void onPrepared(MediaPlayer player)
    {
        // Reveals the badge that the constructor hid, once the audio is ready.
        this.microphoneContainer.setVisibility(View.VISIBLE);
    }

    public final boolean onError(MediaPlayer player, int what, int extra)
    {
        this.microphoneContainer.setVisibility(View.GONE);
        // The error layout is looked up inside container. If it is found, it is shown and made
        // draggable in place of the badge.
        RelativeLayout errorLayout = (RelativeLayout)this.container.findViewById(R.id.galveraFaceCamAudioPlayerError);
        if (errorLayout != null)
        {
            errorLayout.setVisibility(View.VISIBLE);
            this.attachTouchListeners(errorLayout);
        }
        // Returning false reports the error as unhandled, which makes MediaPlayer call its
        // completion listener; none is registered here.
        return false;
    }

    public final void onSeekComplete(MediaPlayer player)
    {
        // Reopens the seek gate so the next seek request goes through.
        this.seeking = false;
    }

    @Override
    public final View getView()
    {
        // The player hosts container, not the dragged layout, and setOrigin posts the corner move
        // on it.
        return this.container;
    }
}
