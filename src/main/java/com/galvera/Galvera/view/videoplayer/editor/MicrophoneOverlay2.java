package com.galvera.Galvera.view.videoplayer.editor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.galvera.Galvera.enums.FaceCam;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.CommentaryPlayerView;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.PlayerMarker;

import java.io.IOException;
import java.util.List;

/**
 * Plays the active edit session's recorded microphone commentary beside the video and shows it as
 * a draggable mic icon in a corner. On attach it picks the trimmed or the raw microphone track by
 * the player's playingCommentary flag, prepares a MediaPlayer for the first item and lowers the
 * video volume. Player state changes are passed on to the audio, and drift beyond PLAYER_OFFSET
 * reseeks it, with the seeking flag kept until onSeekComplete. Dragging the icon shows a trashcan
 * and hides the editor buttons. Releasing the icon saves its corner to the session and, when it is
 * dropped on the trashcan, asks whether to delete the track. Detaching releases the audio and
 * restores full video volume.
 */
public final class MicrophoneOverlay2 extends CornerOverlay implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, PlayerMarker {
    
    /**
     * Largest allowed gap, in milliseconds, between video and audio positions before the audio is
     * reseeked.
     */
    private static final int PLAYER_OFFSET = 300;
    
    private RelativeLayout container;
    private View micContainer;
    /**
     * Taken once from the active session when the overlay is built; attach, delete and saving the
     * origin all use this same session.
     */
    EditSession audioTrack = null;
    /**
     * Created on the first attach that finds an audio URL and set to null by releasePlayer; its
     * prepared, error and seek-complete callbacks all come back to this overlay.
     */
    private MediaPlayer mediaPlayer;
    
    private RelativeLayout trashcan;
    private ImageButton trashButton;
    /**
     * True from a seekTo until onSeekComplete; blocks overlapping seeks.
     */
    private boolean seeking = false;
    /**
     * Updated on every drag move and read on touch up to decide whether to offer deletion.
     */
    private boolean overTrashcan = false;

    public MicrophoneOverlay2(Context context) {
        super(context);
        
        container = new RelativeLayout(context);
        audioTrack = SessionManager.getActiveSession();
        RelativeLayout layout = (RelativeLayout) inflate(R.layout.galvera_editor_microphone);
        container.addView(layout);
        setDraggedView(layout);

        // Set up the padding of the dragged view and the default padding
        float density = this.context.getResources().getDisplayMetrics().density;
        // E.g. at density 2.0 this is 20 px, giving a padding of 20, 180, 20, 100 and a default
        // padding of 20 on every side.
        int padding = (int)(10 * density);
        
        int paddingLeft = padding;
        int paddingTop = padding * 9;
        int paddingRight = padding;
        int paddingBottom = padding * 5;
        
        int paddingLeft2 = padding;
        int paddingTop2 = padding;
        int paddingRight2 = padding;
        int paddingBottom2 = padding;
        
        // Both rects are inherited fields of the base overlay, like draggedView.
        this.padding =new Rect(paddingLeft, paddingTop, paddingRight, paddingBottom);
        defaultPadding = new Rect(paddingLeft2, paddingTop2, paddingRight2, paddingBottom2);
        
        draggedView.setPadding(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
        
        
        
        micContainer = container.findViewById(R.id.galveraMicrophoneContainer);
        // Hidden until the audio reports prepared, so the icon only appears for playable audio.
        micContainer.setVisibility(View.INVISIBLE);
        attachTouchListeners(micContainer);
    }

    @Override
    public void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        super.onPlayerAttached(player);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        container.setLayoutParams(params);

        String audioUrl = null;
        CommentaryPlayerView p = (CommentaryPlayerView)playerView;
        // Trimmed and raw recordings are kept as separate track types, and only the first item of
        // the chosen list is played.
        if(p.playingCommentary) {
            List<String> urlList = audioTrack.getItems(TrackType.MICROPHONE_TRIMMED);
            if(urlList.size() > 0) {
                audioUrl = urlList.get(0).toString();
            }
        } else {
            List<String> urlList = audioTrack.getItems(TrackType.MICROPHONE);
            if(urlList.size() > 0) {
                audioUrl = urlList.get(0).toString();
            }
        }

        // A reused player is stopped and reset, which returns it to the idle state that
        // setDataSource needs.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }

        if(audioUrl != null) {
            if(mediaPlayer == null ) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnSeekCompleteListener(this);
            }

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                mediaPlayer.setDataSource(context, Uri.parse(audioUrl));
                // prepare() blocks until the audio is ready; the video volume is lowered only if
                // it returns without an exception.
                mediaPlayer.prepare();
                playerView.setVolume(0.3f, 0.3f);
            }  catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The corner comes from the stored preview origin and is applied whether or not any audio
        // was found.
        applyOrigin(FaceCam.loadPreviewOrigin());
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
        // Main player pause, start and stop are copied onto the audio player.
        if(mediaPlayer != null) {
            if(state == PlayerState.PAUSED) {
                mediaPlayer.pause();
            } else if(state == PlayerState.STARTED) {
                mediaPlayer.start();
            } else if(state == PlayerState.STOPPED) {
                mediaPlayer.stop();
            }
        }
        super.onStateChanged(player, state);
    }

    @Override
    public void onSizeChanged(GalveraGenericVideoPlayerView player, int msec, int duration) {
        if(mediaPlayer != null && !seeking && mediaPlayer.isPlaying()) {
            // E.g. video at 5000 ms and audio at 5400 ms differ by 400, which is above 300, so the
            // audio seeks to msec.
            if(Math.abs((player.getCurrentPosition()) - mediaPlayer.getCurrentPosition()) > PLAYER_OFFSET) {
                seekAudio(msec);
            }
        }
    }

    @Override
    public void onVolumeChanged(int msec) {
        // Every call tries to seek, unlike the face cam's one-shot gate; it is still dropped while
        // an earlier seek is in flight.
        seekAudio(msec);
    }

    private void seekAudio(int msec) {
        if(mediaPlayer != null && !seeking) {
            mediaPlayer.seekTo(msec);
            seeking = true;
        }
    }

    @Override
    public String getComponentTag() {
        return "microphone";
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void onPlayerDetached(GalveraGenericVideoPlayerView player) {
        super.onPlayerDetached(player);
        releasePlayer();
    }

    void releasePlayer() {
        // This also removes the mic layout added in the constructor, which nothing in this class
        // adds back.
        container.removeAllViews();
        if(mediaPlayer != null) {
            MediaPlayer player = mediaPlayer;
            // The field is cleared before stop and release, so the null checks in the other
            // callbacks stop using this player.
            mediaPlayer = null;
            player.stop();
            player.release();
        }
        // Full volume is restored even if prepare failed and the volume was never lowered.
        playerView.setVolume(1.0f, 1.0f);
    }

    @Override
    protected void onTouchDown(MotionEvent e) {
        super.onTouchDown(e);
        
        // Both editor button components are found by tag and hidden during the drag; onTouchUp
        // shows them again.
        playerView.getComponent("editorbuttons").hide();
        playerView.getComponent("editor-playback-buttons").hide();

        // The trashcan layout is inflated once, then added on every touch down and removed on
        // every touch up.
        if(trashcan == null) {
            trashcan = (RelativeLayout) inflate(R.layout.galvera_trashcan);
            trashButton = (ImageButton) trashcan.findViewById(R.id.galveraTrashcan);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
            );
            trashcan.setLayoutParams(params);
        }

        container.addView(trashcan);
        // Brought to front so the mic icon draws above the full-size trashcan layer just added.
        draggedView.bringToFront();

        overTrashcan = false;
    }

    @Override
    protected void onTouchMove(MotionEvent e) {
        super.onTouchMove(e);
        float cX = draggedView.getX() + draggedView.getWidth()/2.0f;
        float cY = draggedView.getY() + draggedView.getHeight()/2.0f;
        float tcX = trashcan.getX() + trashcan.getWidth()/2.0f;
        float tcY = trashcan.getY() + trashcan.getHeight()/2.0f;
        float dX = (cX-tcX);
        float dY = (cY-tcY);

        // Check if the center of the dragged view is over the trashcan
        if (Math.sqrt((dX*dX) + (dY*dY)) < Math.max(draggedView.getWidth(), draggedView.getHeight())/2.0f) {
            trashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background_active));
            overTrashcan = true;
        } else {
            trashButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.galvera_trashcan_background));
            overTrashcan = false;
        }
    }

    @Override
    protected void onTouchUp(MotionEvent e) {
        super.onTouchUp(e);
        container.removeView(trashcan);

        // The corner is saved on every release, including a drop on the trashcan.
        FaceCam.saveOriginToSession(origin, audioTrack);

        if (overTrashcan) {

            // The dialog is built on whichever activity is in the foreground.
            AlertDialog.Builder builder = new AlertDialog.Builder(GalveraActivityCallbacks.getForegroundActivity());
            builder.setMessage("Remove Commentary track?")
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           CommentaryPlayerView p = (CommentaryPlayerView)playerView;
                           // Clears the same track type that onPlayerAttached chose to play.
                           if(p.playingCommentary) {
                               audioTrack.clearItems(TrackType.MICROPHONE_TRIMMED);
                           } else {
                               audioTrack.clearItems(TrackType.MICROPHONE);
                           }
                           
                           releasePlayer();
                       }
                   })
                   .setNegativeButton("No", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
                    
            builder.show();
            // Reset at once; the dialog's answer is handled by its own buttons.
            overTrashcan = false;
        }
        
        // Editor buttons come back straight away, without waiting for the dialog.
        playerView.getComponent("editorbuttons").show();
        playerView.getComponent("editor-playback-buttons").show();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        micContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        micContainer.setVisibility(View.GONE);
        RelativeLayout msgContainer = (RelativeLayout)container.findViewById(R.id.galveraFaceCamAudioPlayerError);
        if(msgContainer != null) {
            msgContainer.setVisibility(View.VISIBLE);

            attachTouchListeners(msgContainer);
        }

        // Returning false lets MediaPlayer go on to call an OnCompletionListener, and none is set
        // here.
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Clears the flag that seekAudio sets, allowing the next seek.
        seeking = false;
    }
}
