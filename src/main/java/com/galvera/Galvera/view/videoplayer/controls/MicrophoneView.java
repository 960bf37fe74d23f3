/*
 * Plays a separate microphone audio track alongside the video in a MediaPlayer and shows it as a
 * 250-pixel avatar bubble that the user can tap to mute or unmute and drag to any corner of the
 * player. onVideoReady creates and prepares the MediaPlayer and builds the bubble when the video
 * has a microphone URL; when it has none, it hides and releases everything. Player state changes
 * pause and start the track, and position callbacks re-seek it when it drifts more than 300 ms
 * from the video. The playing flag holds the user's mute choice and gates all of this. The dragged
 * flag, set by onTouch on release, stops the click that follows a drag from toggling the sound.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.GalveraImageButton;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerComponent;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoListener;
import com.galvera.Galvera.view.videoplayer.components.Corner;

import java.io.IOException;

/**
 * {@link MicrophoneView} plays the microphone audio of a video.
 * It can be tapped and dragged around.
 */
public final class MicrophoneView extends PlayerComponent implements OnClickListener, OnTouchListener,
        VideoListener
{

    private RelativeLayout container;
    /**
     * Null whenever the current video has no microphone track; every callback checks it first.
     */
    MediaPlayer            mediaPlayer;
    private Video          video;
    private GalveraImageButton micButton;
    private View           avatarView;
    /**
     * Corner the bubble last snapped to; it survives new videos and configuration changes, so the
     * bubble reappears where the user left it.
     */
    Corner                 position    = Corner.TOP_LEFT;
    /**
     * User's mute choice, true by default; when false the track stays paused and the state and
     * seek callbacks ignore it.
     */
    private boolean        playing     = true;
    /**
     * Gap from the finger's raw screen point to the container's top-left at touch-down, so the
     * bubble keeps its grab point while moving instead of jumping its corner under the finger.
     */
    private float          offsetX     = 0.0f;
    private float          offsetY     = 0.0f;
    /**
     * Container position at touch-down, used on release to measure how far it moved.
     */
    private float          startX      = 0.0f;
    private float          startY      = 0.0f;
    private boolean        dragged     = false;

    public MicrophoneView(Context context)
    {
        super(context);

        // Only COMPLETED is dropped from the inherited visible states here.
        removeVisibleState(PlayerState.COMPLETED);

        container = new RelativeLayout(context);
    }

    @Override
    public void onAttached(GalveraGenericVideoPlayerView player)
    {
        // The 250 by 250 size is in pixels, not dp; the bubble goes below the "editorbuttons"
        // component when that component has a view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(250, 250);
        PlayerComponent editorButtons = player.getComponent("editorbuttons");

        if(editorButtons != null && editorButtons.getView() != null)
            params.addRule(RelativeLayout.BELOW, editorButtons.getView().getId());

        container.setLayoutParams(params);
    }

    @Override
    public void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state)
    {
        // Nothing is done while muted. STOPPED maps to pause rather than stop, because a stopped
        // MediaPlayer must be prepared again before it can start.
        if(mediaPlayer != null && playing)
        {
            if(state == PlayerState.PAUSED)
            {
                mediaPlayer.pause();
            }
            else if(state == PlayerState.STARTED)
            {
                mediaPlayer.start();
            }
            else if(state == PlayerState.STOPPED)
            {
                mediaPlayer.pause();
            }
        }

        super.onStateChanged(player, state);
    }

    @Override
    public void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration)
    {
        // Only a track that is actually playing is compared. Example: video at 10000 ms and track
        // at 10400 ms differ by 400, over the 300 ms limit, so the track seeks to the position
        // argument; a 250 ms gap is left alone.
        if(mediaPlayer != null && playing && mediaPlayer.isPlaying())
        {
            int playerPos = player.getCurrentPosition();
            int microPos = mediaPlayer.getCurrentPosition();

            if(Math.abs(playerPos - microPos) > 300)
            {
                GalveraLog.info("Out of sync!");
                mediaPlayer.seekTo(position);
            }
        }
    }

    @Override
    public void onVolumeChanged(int time)
    {
        // While unmuted, the track seeks to the given time to follow the video.
        if(mediaPlayer != null && playing)
        {
            mediaPlayer.seekTo(time);
        }
    }

    @Override
    public String getComponentTag()
    {
        return "microphone";
    }

    @Override
    public View getView()
    {
        return container;
    }

    @Override
    public void onVideoReady(Video video)
    {
        this.video = video;

        // A null or empty URL takes the else branch, which hides the bubble and releases the
        // track.
        if(this.video.microphoneUrl != null && this.video.microphoneUrl.length() > 0)
        {
            show();

            // An existing MediaPlayer is released first, so a repeated onVideoReady does not keep a
            // second one.
            if(mediaPlayer != null)
            {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if(mediaPlayer == null)
            {
                // STREAM_MUSIC routes the track like normal media audio; prepareAsync returns at
                // once, and MicrophonePreparedListener is notified once loading finishes.
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try
                {
                    mediaPlayer.setDataSource(context, Uri.parse(this.video.microphoneUrl));
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MicrophonePreparedListener(this));
                }
                catch (IllegalArgumentException e)
                {
                    // Setup failures are only printed, and the bubble is still built below.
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
            }

            // The layout is rebuilt for each ready video, so the listeners and the avatar URL are
            // attached to fresh views.
            container.removeAllViews();
            container.addView(inflate(R.layout.galvera_video_microphone));
            micButton = (GalveraImageButton) container.findViewById(R.id.galveraMicrophoneAvatar);
            avatarView = container.findViewById(R.id.galveraShowMicrophoneAvatar);

            // The mic button and the muted avatar share the same click and touch handlers; onClick
            // shows one and hides the other.
            micButton.setOnClickListener(this);
            avatarView.setOnClickListener(this);

            micButton.setOnTouchListener(this);
            avatarView.setOnTouchListener(this);

            micButton.setNormalStateUrl(this.video.user.avatarUrl);

            snapTo(position);
        }
        else
        {
            hide();

            container.removeAllViews();
            if(mediaPlayer != null)
            {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    /**
     * Places the container flush into a corner of the player view and records that corner.
     * Example: a 1080 by 1920 player with a 250 by 250 container puts BOTTOM_RIGHT at x 830, y
     * 1670.
     */
    void snapTo(Corner corner)
    {
        switch (corner)
        {
            case TOP_LEFT:
                container.setX(0);
                container.setY(0);
                break;

            case BOTTOM_LEFT:
                container.setX(0);
                container.setY(getPlayerView().getHeight() - container.getHeight());
                break;

            case BOTTOM_RIGHT:
                container.setX(getPlayerView().getWidth() - container.getWidth());
                container.setY(getPlayerView().getHeight() - container.getHeight());
                break;

            case TOP_RIGHT:
                container.setX(getPlayerView().getWidth() - container.getWidth());
                container.setY(0);
                break;
        }

        position = corner;
    }

    @Override
    public void onConfigurationChanged(GalveraGenericVideoPlayerView player, Configuration newConfig)
    {
        snapTo(position);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // Without a track, the touch is consumed and no drag starts.
        if(mediaPlayer == null)
        {
            return true;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                offsetX = event.getRawX() - container.getX();
                offsetY = event.getRawY() - container.getY();
                startX = container.getX();
                startY = container.getY();
                dragged = false;
                break;

            case MotionEvent.ACTION_MOVE:
                container.setY(event.getRawY() - offsetY);
                container.setX(event.getRawX() - offsetX);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // On release, the straight-line move since touch-down decides whether this was a
                // drag. densityDpi / 160 converts pixels to dp, so at 320 dpi a 12 px move is 6
                // dp, over the 5 dp limit, and counts as a drag.
                float dx = startX - container.getX();
                float dy = startY - container.getY();

                float distance = (float) Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));

                float density = context.getResources().getDisplayMetrics().densityDpi / 160f;

                float dpDistance = distance / density;

                if(dpDistance > 5.0f)
                    dragged = true;

                // The bubble then snaps to the corner of the quadrant that holds its center.
                // Example: in a 1080 by 1920 player, a container at x 600, y 300 has its center at
                // 725, 425, right of 540 and above 960, so it goes TOP_RIGHT.
                float centerX = container.getX() + (container.getWidth() / 2);
                float centerY = container.getY() + (container.getHeight() / 2);

                float mx = (getPlayerView().getWidth() / 2);
                float my = (getPlayerView().getHeight() / 2);

                if(centerX < mx)
                {
                    if(centerY < my)
                    {
                        snapTo(Corner.TOP_LEFT);
                    }
                    else
                    {
                        snapTo(Corner.BOTTOM_LEFT);
                    }
                }
                else
                {
                    if(centerY < my)
                    {
                        snapTo(Corner.TOP_RIGHT);
                    }
                    else
                    {
                        snapTo(Corner.BOTTOM_RIGHT);
                    }
                }

                break;
        }

        // Returning false leaves the event to the view's own handling, so a tap still reaches
        // onClick, which checks dragged.
        return false;
    }

    @Override
    public void onClick(View view)
    {
        if(mediaPlayer == null)
            return;

        // A release after a drag also produces a click; dragged drops that click so moving the
        // bubble does not toggle the sound.
        if(dragged)
            return;

        // play is the new mute state, the inverse of the current one.
        boolean play = !playing;

        if(play)
        {
            // The track starts only if the video is playing, then seeks to the video's position to
            // line up. If the video is paused, the STARTED state change starts the track later.
            if(getPlayerView().isPlaying())
            {
                mediaPlayer.start();
                mediaPlayer.seekTo(getPlayerView().getCurrentPosition());
            }

            micButton.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
        }
        else
        {
            if(mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
            }

            micButton.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
        }

        container.requestLayout();
        container.invalidate();

        playing = play;

        // MicrophoneToggleTask runs 50 ms later on the container's message queue.
        container.postDelayed(new MicrophoneToggleTask(this), 50L);
    }
}
