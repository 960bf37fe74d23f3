package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.model.VideoMetadata;
import com.galvera.Galvera.enums.FaceCam;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.VideoPlayerView;

import java.io.IOException;

/**
 * Plays a separate microphone audio track alongside the video, kept in step with the video
 * position and toggleable by the user.
 */
public final class MicrophoneOverlay extends CornerOverlay implements MediaPlayer.OnSeekCompleteListener, VideoPlayerView.VideoListener {

    MediaPlayer mediaPlayer;
    private boolean seekInProgress = false;
    private boolean canSeek = true;
    private VideoMetadata microphoneData;
    private boolean enabled = true;
    private RelativeLayout container;
    private GalveraImageButton avatarButton;
    private View showAvatarButton;
    RelativeLayout microphoneView;

    public MicrophoneOverlay(Context context) {
        super(context);
        // The overlay also reacts to the COMPLETED state.
        registerState(GalveraGenericVideoPlayerView.PlayerState.COMPLETED);
        container = new RelativeLayout(context);
    }

    @Override
    public final void applyFullSizeLayout(GalveraGenericVideoPlayerView player) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, GalveraGenericVideoPlayerView.PlayerState state) {
        // While the user has muted the track, player state changes leave the audio player
        // untouched.
        if(mediaPlayer != null && enabled == true) {
            if(state == GalveraGenericVideoPlayerView.PlayerState.PAUSED) {
                mediaPlayer.pause();
            } else if(state == GalveraGenericVideoPlayerView.PlayerState.STARTED) {
                mediaPlayer.start();
            } else if(state == GalveraGenericVideoPlayerView.PlayerState.STOPPED) {
                mediaPlayer.stop();
            }
        }
        super.onStateChanged(player, state);
    }

    @Override
    public final void onProgress(GalveraGenericVideoPlayerView player, int currentTime, int totalTime) {
        if(mediaPlayer != null && this.seekInProgress == false && enabled == true) {
            if(mediaPlayer.isPlaying()) {
                // Resync the microphone track when it drifts more than 300 ms from the video
                if (Math.abs(player.getCurrentPosition() - mediaPlayer.getCurrentPosition()) > 300) {
                    seekTo(currentTime);
                }
            }
        }
    }

    @Override
    public final void seekOnce(int time) {
        // canSeek is cleared after this seek and set again only when a seek completes, so repeated
        // calls issue one seek at a time.
        if (enabled == true && canSeek) {
            seekTo(time);
            canSeek = false;
        }
    }

    private void seekTo(int time) {
        // Requires canSeek to be false, so seeks only go through after seekOnce has taken the one
        // allowed seek.
        if(mediaPlayer != null && this.seekInProgress == false && !canSeek) {
            mediaPlayer.seekTo(time);
            this.seekInProgress = true;
        }
    }

    @Override
    public final String getName() {
        return "microphone";
    }

    @Override
    public final View getView() {
        return container;
    }

    @Override
    public final void onVideoChanged(VideoMetadata metadata) {
        microphoneData = metadata;
        // A missing or empty audio URL tears the overlay down instead of building it.
        if(microphoneData.audioUrl != null && microphoneData.audioUrl.length() > 0) {
            reset();
            // The player and views are built only once; later videos with audio only reapply the
            // corner.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnSeekCompleteListener(this);
                try {
                    mediaPlayer.setDataSource(context, Uri.parse(microphoneData.audioUrl));
                    // The listener is attached after prepareAsync; the view is made visible and
                    // playback started only once preparation finishes.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer player) {
                            microphoneView.setVisibility(View.VISIBLE);
                            mediaPlayer.start();
                        }
                    });
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    if (e instanceof IllegalArgumentException) {
                        e.printStackTrace();
                    } else if (e instanceof SecurityException) {
                        e.printStackTrace();
                    } else if (e instanceof IllegalStateException) {
                        e.printStackTrace();
                    } else if (e instanceof IOException) {
                        e.printStackTrace();
                    }
                }
                microphoneView = (RelativeLayout) inflate(R.layout.galvera_video_microphone);
                microphoneView.setVisibility(View.INVISIBLE);
                container.addView(microphoneView);
                setupView(microphoneView);
                // 10 dp in pixels; on a density of 2.0 this gives 20, so shown padding is
                // 20,240,20,100 and hidden padding 20 all round.
                int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
                this.padding = new Rect(padding, padding * 12, padding, padding * 5);
                defaultPadding = new Rect(padding, padding, padding, padding);
                overlayView.setPadding(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
                avatarButton = (GalveraImageButton) container.findViewById(R.id.galveraMicrophoneAvatar);
                showAvatarButton = container.findViewById(R.id.galveraShowMicrophoneAvatar);
                registerToggle(avatarButton);
                registerToggle(showAvatarButton);
                avatarButton.setNormalStateUrl(microphoneData.microphone.normalStateUrl);
            }
            applyOrigin(FaceCam.originFromCode(metadata.originCode));

        } else {
            hide();
            container.removeAllViews();
            if (mediaPlayer != null) {
                // Released before dropping the reference so the native player is freed.
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    @Override
    public final void onToggleVisibility(View parent) {
        super.onToggleVisibility(parent);
        // enabled is flipped only at the end, after the audio and buttons match the new state.
        boolean newState = !enabled;

        if (newState) {
            // When re-enabled during playback, the audio jumps to the video position to make up
            // for time spent paused.
            if (player.isPlaying()) {
                mediaPlayer.start();
                mediaPlayer.seekTo(player.getCurrentPosition());
            }

            avatarButton.setVisibility(View.VISIBLE);
            showAvatarButton.setVisibility(View.GONE);
        }
        else {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            avatarButton.setVisibility(View.GONE);
            showAvatarButton.setVisibility(View.VISIBLE);
        }

        container.requestLayout();
        container.invalidate();

        enabled = newState;
    }
    /**
     * Ends the seek cycle, letting both drift correction and seekOnce seek again.
     */
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        this.seekInProgress = false;
        this.canSeek = true;
    }
}
