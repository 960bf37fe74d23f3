/*
 * Overlay that plays the commentary audio attached to a viewed video, shown as a draggable avatar
 * badge in a corner. onVideoChanged drives it. A video with a non-empty microphone URL gets a
 * MediaPlayer prepared asynchronously, an avatar view that AvatarPreparedListener reveals once
 * ready, and a corner read from the video's JSON. A video without a URL hides the layer and frees
 * the player. Tapping toggles playingVideo, which pauses the commentary and gates state, drift and
 * seek handling, while the seeking and seekReady flags keep seeks to one at a time.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoChangeListener;

import java.io.IOException;

public final class VolumeLayer extends DraggableOverlayView
  implements MediaPlayer.OnSeekCompleteListener, VideoChangeListener
{
  /**
   * Video last passed to onVideoChanged. Its URL is compared with the next video's URL to decide
   * whether to rebuild.
   */
  private Video avatarData;
  /**
   * Package-visible so that AvatarPreparedListener can start it.
   */
  MediaPlayer mediaPlayer;
  private GalveraImageButton avatarButton;
  /**
   * Package-visible so that AvatarPreparedListener can make it visible.
   */
  RelativeLayout avatarView;
  private View avatarShowView;
  private RelativeLayout container;
  /**
   * True while a seekTo is pending. onSeekComplete clears it.
   */
  private boolean seeking = false;
  /**
   * onVolumeChanged clears this to allow one seek, and onSeekComplete sets it again.
   */
  private boolean seekReady = true;
  /**
   * Whether commentary is enabled. It starts true, onTap flips it, and a URL change resets it to
   * true.
   */
  private boolean playingVideo = true;

  public VolumeLayer(Context context)
  {
    super(context);
    removeVisibleState(PlayerState.COMPLETED);
    this.container = new RelativeLayout(context);
  }

  @Override
  public final void onPlayerAttached(GalveraGenericVideoPlayerView view)
  {
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    this.container.setLayoutParams(layoutParams);
  }

  @Override
  public final void onStateChanged(GalveraGenericVideoPlayerView view, PlayerState state)
  {
    // Follows the video only while commentary is enabled. After onTap disables it, the audio stays
    // paused through state changes.
    if (this.mediaPlayer != null && this.playingVideo)
    {
      if (state == PlayerState.PAUSED)
        this.mediaPlayer.pause();
      else if (state == PlayerState.STARTED)
        this.mediaPlayer.start();
      else if (state == PlayerState.STOPPED)
        this.mediaPlayer.stop();
    }
    super.onStateChanged(view, state);
  }

  @Override
  public final void onSizeChanged(GalveraGenericVideoPlayerView view, int position, int duration)
  {
    // Resync the commentary track when it drifts more than 300 ms from the video
    if (this.mediaPlayer != null)
    {
      // Also skipped while commentary is disabled. The seek itself still has to pass the gate in
      // seekAudioTo.
      if ((!this.seeking) && (this.playingVideo) && (this.mediaPlayer.isPlaying()) && (Math.abs(view.getCurrentPosition() - this.mediaPlayer.getCurrentPosition()) > 300))
        seekAudioTo(position);
    }
    else
      return;
  }

  @Override
  public final void onVolumeChanged(int position)
  {
    // Clears seekReady first, so this call's own seek passes the gate in seekAudioTo.
    if ((this.playingVideo) && (this.seekReady))
    {
      this.seekReady = false;
      seekAudioTo(position);
    }
  }

  private void seekAudioTo(int position)
  {
    // Seeks only when no seek is in flight and seekReady has been cleared, as onVolumeChanged
    // does. onSeekComplete resets both flags.
    if (this.mediaPlayer != null && !this.seeking && !this.seekReady)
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
  public final View getView()
  {
    return this.container;
  }

  public final void onVideoChanged(Video avatar)
  {
    // A different commentary URL replaces the current player and views.
    if ((this.mediaPlayer != null) && (this.avatarData != null) && (this.avatarData.microphoneUrl != null) && (!this.avatarData.microphoneUrl.equals(avatar.microphoneUrl)))
    {
      // The comparison uses String.equals, so a null new URL counts as different and tears down.
      // The same URL again keeps the player, the flags and the playback.
      this.container.removeAllViews();
      this.mediaPlayer.release();
      this.mediaPlayer = null;
      this.seeking = false;
      this.seekReady = true;
      this.playingVideo = true;
    }
    this.avatarData = avatar;
    // The URL must be non-null and non-empty; an empty string is treated like no commentary.
    if ((this.avatarData.microphoneUrl != null) && (this.avatarData.microphoneUrl.length() > 0))
    {
      this.show();
      // The player and views are built once per URL. Later calls that carry the same URL only
      // update the corner.
      if (this.mediaPlayer == null)
      {
        // Stream type 3 is AudioManager.STREAM_MUSIC.
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(3);
        this.mediaPlayer.setOnSeekCompleteListener(this);
        try
        {
          this.mediaPlayer.setDataSource(this.context, Uri.parse(this.avatarData.microphoneUrl));
          // prepareAsync returns at once, and playback starts in AvatarPreparedListener. A caught
          // exception is only logged, and the views below are still built.
          this.mediaPlayer.prepareAsync();
          this.mediaPlayer.setOnPreparedListener(new AvatarPreparedListener(this));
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
        this.avatarView = ((RelativeLayout)inflate(R.layout.galvera_video_microphone));
        // Hidden until the prepared callback runs.
        this.avatarView.setVisibility(View.INVISIBLE);
        this.container.addView(this.avatarView);
        this.setDraggedView(this.avatarView);
        // At density 2.0 the padding is 20, which gives drag padding (20,240,20,100) and rest
        // padding of 20 on each side.
        int padding = (int)(10.0F * this.context.getResources().getDisplayMetrics().density);
        this.dragPadding = new Rect(padding, padding * 12, padding, padding * 5);
        this.restPadding = new Rect(padding, padding, padding, padding);
        this.draggedView.setPadding(this.dragPadding.left, this.dragPadding.top, this.dragPadding.right, this.dragPadding.bottom);
        this.avatarButton = ((GalveraImageButton)this.container.findViewById(R.id.galveraMicrophoneAvatar));
        this.avatarShowView = this.container.findViewById(R.id.galveraShowMicrophoneAvatar);
        // Both buttons become touch targets for the drag and tap handling.
        this.attachTouchListeners(this.avatarButton);
        this.attachTouchListeners(this.avatarShowView);
        this.avatarButton.setNormalStateUrl(this.avatarData.user.avatarUrl);
      }
      // The corner is read from the video's "camera_corner" JSON field on every call, passing null
      // when the field is absent, and FaceCam converts the name.
      setOrigin(FaceCam.originFromName(avatar.getJson().optString("camera_corner", null)));
      return;
    }
    // No URL: hide the layer, drop its views and release the player.
    hide();
    this.container.removeAllViews();
    if (this.mediaPlayer != null)
      this.mediaPlayer.release();
    this.mediaPlayer = null;
  }

  @Override
  public final void onTap(View view)
  {
    super.onTap(view);
    boolean show;
    // show is the new state, the inverse of playingVideo.
    if (!this.playingVideo)
      show = true;
    else
      show = false;
    if (show)
    {
      // Turning commentary on restarts the audio at the video's position only while the video is
      // playing. Otherwise the next STARTED state starts it.
      if (this.getPlayerView().isPlaying())
      {
        this.mediaPlayer.start();
        this.mediaPlayer.seekTo(this.getPlayerView().getCurrentPosition());
      }
      this.avatarButton.setVisibility(View.VISIBLE);
      this.avatarShowView.setVisibility(View.GONE);
    }
    else
    {
      // Turning commentary off pauses the audio. The flag set below then keeps the state and seek
      // handlers from restarting it.
      if (this.mediaPlayer.isPlaying())
        this.mediaPlayer.pause();
      this.avatarButton.setVisibility(View.GONE);
      this.avatarShowView.setVisibility(View.VISIBLE);
    }
    this.container.requestLayout();
    this.container.invalidate();
    // Both branches use mediaPlayer directly. The touch targets that lead here are built only in
    // the same block of onVideoChanged that creates the player.
    this.playingVideo = show;
  }


  public final void onSeekComplete(MediaPlayer player)
  {
    // Ends the pending seek and re-arms seekReady, so the next onVolumeChanged can seek again.
    this.seeking = false;
    this.seekReady = true;
  }
}
