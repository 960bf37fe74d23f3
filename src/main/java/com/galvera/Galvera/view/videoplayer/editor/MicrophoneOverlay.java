/*
 * Plays a separate microphone audio track alongside the video and shows it as a draggable avatar
 * that snaps to a corner. onVideoChanged drives setup. Metadata with a non-empty microphoneUrl
 * shows the overlay, creates or resets the MediaPlayer, builds the avatar views once and applies
 * the corner named by the metadata's camera_corner field. Other metadata hides the overlay and
 * releases the player. Player state changes are mirrored onto the track while enabled, a tap
 * toggles enabled and swaps the avatar for the show button, and seeks are serialized through
 * seekInProgress and canSeek, which onSeekComplete resets.
 */
package com.galvera.Galvera.view.videoplayer.editor;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.enums.FaceCam;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;

import java.io.IOException;

public final class MicrophoneOverlay extends CornerOverlay implements MediaPlayer.OnSeekCompleteListener, VideoChangeListener {

    /**
     * Null until a video with a microphone track arrives, and again after detach or after a video
     * without one.
     */
    MediaPlayer mediaPlayer;
    /**
     * Set when a seek is sent to the track, cleared by onSeekComplete and when the track is
     * reloaded.
     */
    private boolean seekInProgress = false;
    /**
     * Cleared by onVolumeChanged before it seeks and set again only when a seek completes or the
     * track is reloaded.
     */
    private boolean canSeek = true;
    private Video microphoneData;
    /**
     * Flipped by onTap; while false, state changes, resyncs and onVolumeChanged seeks are not
     * passed to the track.
     */
    private boolean enabled = true;
    private RelativeLayout container;
    private GalveraImageButton avatarButton;
    private View showAvatarButton;
    /**
     * Inflated once for the first video with a track, and kept invisible until that track is
     * prepared.
     */
    RelativeLayout microphoneView;

    public MicrophoneOverlay(Context context) {
        super(context);
        // The overlay is hidden in the COMPLETED state.
        removeVisibleState(PlayerState.COMPLETED);
        // The container exists from construction, so getView always returns the same view, even
        // before any video.
        container = new RelativeLayout(context);
    }

    @Override
    public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
        // The container fills the player and is the parent of the avatar view, so the corner
        // positions in applyOrigin are measured against the full player area.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(params);
    }

    /**
     * Like a video without microphone track: the views are dropped and the player released.
     */
    @Override
    public final void onPlayerDetached(GalveraGenericVideoPlayerView player) {
        super.onPlayerDetached(player);
        container.removeAllViews();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
    }

    @Override
    public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
        // Only pause, start and stop are forwarded; other states such as buffering leave the track
        // as it is.
        if(mediaPlayer != null && enabled == true) {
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
    public final void onSizeChanged(GalveraGenericVideoPlayerView player, int currentTime, int totalTime) {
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
    public final void onVolumeChanged(int time) {
        // canSeek is cleared before this seek and set again only when a seek completes, so repeated
        // calls issue one seek at a time.
        if (enabled == true && canSeek) {
            canSeek = false;
            seekTo(time);
        }
    }

    /**
     * A seek is sent only when none is in flight and canSeek has already been cleared by the
     * caller. It stays marked in progress until onSeekComplete.
     */
    private void seekTo(int time) {
        if(mediaPlayer != null && this.seekInProgress == false && !canSeek) {
            mediaPlayer.seekTo(time);
            this.seekInProgress = true;
        }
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
    public final void onVideoChanged(Video metadata) {
        microphoneData = metadata;
        // A null or empty URL takes the else branch and tears the track down.
        if(microphoneData.microphoneUrl != null && microphoneData.microphoneUrl.length() > 0) {
            show();
            // The player and views are built only once; later videos with audio reload the track
            // and reapply the corner.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnSeekCompleteListener(this);
                try {
                    mediaPlayer.setDataSource(context, Uri.parse(microphoneData.microphoneUrl));
                    // Preparation is asynchronous; the prepared callback reveals the avatar and
                    // starts the track.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer player) {
                            microphoneView.setVisibility(View.VISIBLE);
                            mediaPlayer.start();
                        }
                    });
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    // Failures are only logged, and the avatar views are still built below.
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
                setDraggedView(microphoneView);
                // Ten density-independent pixels in screen pixels. Example: density 2 gives 20, so
                // padding is 20,240,20,100 and defaultPadding is 20 on every side.
                int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
                this.padding = new Rect(padding, padding * 12, padding, padding * 5);
                defaultPadding = new Rect(padding, padding, padding, padding);
                // The attach padding is applied here as well, because this view only exists now.
                draggedView.setPadding(this.padding.left, this.padding.top, this.padding.right, this.padding.bottom);
                avatarButton = (GalveraImageButton) container.findViewById(R.id.galveraMicrophoneAvatar);
                showAvatarButton = container.findViewById(R.id.galveraShowMicrophoneAvatar);
                // Both buttons get the draggable touch handling, so the avatar can be dragged or
                // tapped from either one.
                attachTouchListeners(avatarButton);
                attachTouchListeners(showAvatarButton);
                avatarButton.setNormalStateUrl(microphoneData.user.avatarUrl);
            } else {
                try {
                    // reset returns the player to its idle state so a new data source can be set.
                    // The seek flags are cleared because any seek in flight belonged to the old
                    // track.
                    mediaPlayer.reset();
                    seekInProgress = false;
                    canSeek = true;
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(context, Uri.parse(microphoneData.microphoneUrl));
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    e.printStackTrace();
                }
                avatarButton.setNormalStateUrl(microphoneData.user.avatarUrl);
            }
            // The corner comes from the metadata's camera_corner string, or from null when the
            // field is absent.
            applyOrigin(FaceCam.originFromName(metadata.getJson().optString("camera_corner", null)));

        } else {
            hide();
            // The avatar views are dropped here, so a later video with a track has to take the
            // creation branch again.
            container.removeAllViews();
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    @Override
    public final void onTap(View parent) {
        super.onTap(parent);
        boolean newState = !enabled;

        if (newState) {
            // When the track is re-enabled during playback, it is started and then moved to the
            // video's position so the two line up again.
            if (playerView.isPlaying()) {
                mediaPlayer.start();
                mediaPlayer.seekTo(playerView.getCurrentPosition());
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

        // enabled changes last, after the track and the buttons have been switched.
        enabled = newState;
    }
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        // Clearing both flags lets the next resync or onVolumeChanged seek go through.
        this.seekInProgress = false;
        this.canSeek = true;
    }
}
