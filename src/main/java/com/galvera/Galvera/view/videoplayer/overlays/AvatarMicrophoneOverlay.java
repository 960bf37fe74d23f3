/*
 * Plays a video's recorded commentary audio alongside it and shows the commenter's avatar as a
 * draggable corner overlay. Each video passed to onVideoChanged either builds a new MediaPlayer
 * and avatar layout from the video's microphone URL or, when that URL is null or empty, hides the
 * overlay and drops the player. While the avatar is shown, player state changes and position
 * updates are copied onto the audio player. Tapping the avatar toggles the commentary: it pauses
 * the audio and swaps the avatar for a placeholder, or restarts the audio in step with the video.
 */
package com.galvera.Galvera.view.videoplayer.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;

import java.io.IOException;

public final class AvatarMicrophoneOverlay extends OverlayBase
  implements VideoChangeListener
{
  private RelativeLayout container;
  /**
   * Package-private because StartOnPreparedListener reads it to start playback.
   */
  MediaPlayer mediaPlayer;
  private Video audioTrack;
  private GalveraImageButton avatarButton;
  private View avatarPlaceholder;
  /**
   * True while the avatar is shown; while false, every player callback leaves the audio alone.
   */
  private boolean visible = true;

  public AvatarMicrophoneOverlay(Context context)
  {
    super(context);
    // Drops COMPLETED from the states handed to the inherited visible-state list.
    removeVisibleState(PlayerState.COMPLETED);
    container = new RelativeLayout(context);
  }

  @Override
  public final void onPlayerAttached(GalveraGenericVideoPlayerView playerView)
  {
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    container.setLayoutParams(params);
  }

  @Override
  public final void onStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState state)
  {
    // State changes reach the audio player only while the avatar is shown, so a paused commentary
    // does not restart when the video resumes.
    if ((mediaPlayer != null) && (visible))
    {
      if (state == PlayerState.PAUSED)
        mediaPlayer.pause();
      else if (state == PlayerState.STARTED)
        mediaPlayer.start();
      else if (state == PlayerState.STOPPED)
        mediaPlayer.stop();
    }
    super.onStateChanged(playerView, state);
  }

  @Override
  public final void onSizeChanged(GalveraGenericVideoPlayerView playerView, int position, int duration)
  {
    // Resyncs only while the audio is playing and only once the two positions differ by more than
    // 300 ms. Video at 5000 and audio at 5250 is left alone, while audio at 5400 seeks to
    // position.
    if ((mediaPlayer != null) && (visible) && (mediaPlayer.isPlaying()) && (Math.abs(playerView.getCurrentPosition() - mediaPlayer.getCurrentPosition()) > 300))
      mediaPlayer.seekTo(position);
  }

  @Override
  public final void onVolumeChanged(int position)
  {
    // The value passed in is used as a seek position for the audio player.
    if ((mediaPlayer != null) && (visible))
      mediaPlayer.seekTo(position);
  }

  @Override
  public final String getComponentTag()
  {
    return "microphone";
  }

  @Override
  public final View getView()
  {
    return this.container;
  }

  public final void onVideoChanged(Video video)
  {
    audioTrack = video;
    // A null or empty microphone URL drops to the hide branch below.
    if ((audioTrack.microphoneUrl != null) && (audioTrack.microphoneUrl.length() > 0))
    {
      show();
      // A player and views left from an earlier video are released, then built again for this
      // track before the overlay moves to the new origin.
      if (mediaPlayer != null)
      {
        container.removeAllViews();
        mediaPlayer.release();
        mediaPlayer = null;
      }
      if (mediaPlayer == null)
      {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
          mediaPlayer.setDataSource(this.context, Uri.parse(audioTrack.microphoneUrl));
          // Preparation is asynchronous. StartOnPreparedListener then starts the audio once it is
          // ready.
          mediaPlayer.prepareAsync();
          mediaPlayer.setOnPreparedListener(new StartOnPreparedListener(this));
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
        RelativeLayout microphoneLayout = (RelativeLayout)inflate(R.layout.galvera_video_microphone);
        container.addView(microphoneLayout);
        setDraggedView(microphoneLayout);
        // Paddings are multiples of 10dp
        int unit = (int)(10.0F * this.context.getResources().getDisplayMetrics().density);
        // At density 2.0 the unit is 20 px, so the padding is 20, 240, 20 and 100 px for left,
        // top, right and bottom.
        customPadding = new Rect(unit, unit * 12, unit, unit * 5);
        defaultPadding = new Rect(unit, unit, unit, unit);
        draggedView.setPadding(customPadding.left, customPadding.top, customPadding.right, customPadding.bottom);
        avatarButton = ((GalveraImageButton)container.findViewById(R.id.galveraMicrophoneAvatar));
        avatarPlaceholder = container.findViewById(R.id.galveraShowMicrophoneAvatar);
        // Both the avatar and its placeholder take the drag and tap listeners, so a tap on either
        // one toggles the commentary.
        attachTouchListeners(avatarButton);
        attachTouchListeners(avatarPlaceholder);
        avatarButton.setNormalStateUrl(audioTrack.user.avatarUrl);
      }
      // The corner comes from the video's "camera_corner" JSON value, read by
      // FaceCam.originFromName, and is null when the key is missing.
      setOrigin(FaceCam.originFromName(video.getJson().optString("camera_corner", null)));
      return;
    }
    // With no commentary URL, the overlay is hidden and the views and player of any earlier video
    // are released.
    hide();
    container.removeAllViews();
    if (mediaPlayer != null)
      mediaPlayer.release();
    mediaPlayer = null;
  }

  @Override
  public final void onTap(View view)
  {
    super.onTap(view);
    // show is true when the avatar is currently hidden, so this tap turns the commentary back on.
    boolean show = !visible;
    if (show)
    {
      // The audio restarts only if the video is playing, and it seeks to the video's position so
      // that the two line up again.
      if (getPlayerView().isPlaying())
      {
        mediaPlayer.start();
        mediaPlayer.seekTo(getPlayerView().getCurrentPosition());
      }
      avatarButton.setVisibility(View.VISIBLE);
      avatarPlaceholder.setVisibility(View.GONE);
    }
    else
    {
      if (mediaPlayer.isPlaying())
        mediaPlayer.pause();
      avatarButton.setVisibility(View.GONE);
      avatarPlaceholder.setVisibility(View.VISIBLE);
    }
    container.requestLayout();
    container.invalidate();
    // The flag changes only after the views are swapped, so the branches above see the old state.
    visible = show;
  }
}
