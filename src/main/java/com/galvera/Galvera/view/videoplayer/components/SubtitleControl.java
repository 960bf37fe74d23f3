/*
 * Shows a draggable picture-in-picture face cam player over the main video whenever the video data
 * has a LOW-quality camera file. onVideoDataReady inflates the face cam layout, starts the camera
 * stream and expands it. While it is expanded, the main player's state, time and volume callbacks
 * are mirrored onto the face cam player. A tap switches between the expanded player and a small
 * show button, and a drag moves the container, which snaps to the nearest corner on release. The
 * corner field is shared with FaceCamRunnable, which re-applies it after each expand or collapse.
 */
package com.galvera.Galvera.view.videoplayer.components;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.data.Video;
import com.galvera.Galvera.data.VideoQuality;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerOverlay;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.VideoDataCallback;

public final class SubtitleControl extends PlayerOverlay implements OnClickListener, OnTouchListener, VideoDataCallback {
   private RelativeLayout container;
   private RelativeLayout faceCamContainer;
   private GalveraGenericVideoPlayerView player;
   private View showButton;
   private Video video;
   /**
    * True while the face cam is expanded; the sync and state callbacks leave the face cam player
    * alone when it is false.
    */
   private boolean visible = true;
   /**
    * Gap between the finger's raw position and the container's position at ACTION_DOWN, so the
    * container keeps the same grip point while dragged.
    */
   private float dragOffsetX = 0.0F;
   private float dragOffsetY = 0.0F;
   /**
    * Container position at ACTION_DOWN, used on release to measure how far the gesture moved.
    */
   private float startX = 0.0F;
   private float startY = 0.0F;
   /**
    * Set on release after a move of more than 5 dp; onClick reads it so the click that ends a drag
    * is ignored.
    */
   private boolean dragged = false;
   /**
    * Package-private so FaceCamRunnable can read it; starts at TOP_LEFT.
    */
   Corner corner;

   public SubtitleControl(Context context) {
      super(context);
      this.corner = Corner.TOP_LEFT;
      this.removeSupportedState(PlayerState.COMPLETED);
      this.container = new RelativeLayout(context);
      this.container.setOnTouchListener(this);
   }

   @Override
   public final String getChannelName() {
      return "facecam";
   }

   @Override
   public final View getContentView() {
      return this.container;
   }

   @Override
   public final void onAttached(GalveraGenericVideoPlayerView playerView) {
      LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      this.container.setLayoutParams(params);
   }

   public final void onVideoDataReady(Video video) {
      this.video = video;
      boolean hasFaceCam;
      // Only the LOW entry is checked and played; its value is appended to baseUrl to form the
      // stream address.
      if(this.video.cameraFiles != null && this.video.cameraFiles.containsKey(VideoQuality.LOW)) {
         hasFaceCam = true;
      } else {
         hasFaceCam = false;
      }

      if(hasFaceCam) {
         // Inflation happens whenever no player exists: for the first face cam video, or for one
         // that follows a video without a face cam, which dropped the player.
         if(this.player == null) {
            this.container.removeAllViews();
            this.container.addView(this.inflate(R.layout.galvera_video_facecam));
            this.faceCamContainer = (RelativeLayout)this.container.findViewById(R.id.galveraFaceCamVideoPlayerContainer);
            this.showButton = this.container.findViewById(R.id.galveraShowFaceCamButton);
            this.showButton.setOnClickListener(this);
            this.showButton.setOnTouchListener(this);
            this.player = (GalveraGenericVideoPlayerView)this.container.findViewById(R.id.galveraFaceCamVideoPlayer);
            // Places the face cam surface in the media overlay layer, which is drawn above
            // ordinary surface views.
            this.player.setZOrderMediaOverlay(true);
            // The player and the show button both get click and touch handling, so tapping and
            // dragging work on whichever one is visible.
            this.player.setOnClickListener(this);
            this.player.setOnTouchListener(this);
         }

         this.player.playVideo(this.video.baseUrl + this.video.cameraFiles.get(VideoQuality.LOW));
         // Every new face cam video starts expanded, even if the user collapsed the previous one.
         this.setExpanded(true);
      } else {
         // With no camera file, any inflated layout is removed and player becomes null, so the
         // callbacks below do nothing.
         if(this.player != null) {
            this.container.removeAllViews();
         }

         this.player = null;
      }
   }

   @Override
   public final void onTimeChanged(GalveraGenericVideoPlayerView playerView, int position, int duration) {
      // resync the face cam when it drifts more than 300 ms from the main video
      if(this.player != null && this.visible) {
         // Example: with the main player at 10400 ms and the face cam at 10000 ms, the 400 ms gap
         // causes a seek to position, while a 250 ms gap is left alone. The check runs only while
         // the face cam is playing.
         if(this.player.isPlaying() && Math.abs(playerView.getCurrentPosition() - this.player.getCurrentPosition()) > 300) {
            GalveraLog.debug("Out of sync!");
            this.player.seekTo(position);
         }
      }

   }

   @Override
   public final void onStateChanged(GalveraGenericVideoPlayerView playerView, PlayerState state) {
      // STARTED re-applies the overlay z-order before starting. The inherited handling runs
      // afterwards in every case, even with no face cam or a collapsed one.
      if(this.player != null && this.visible) {
         if(state == PlayerState.PAUSED) {
            this.player.pausePlayback();
         } else if(state == PlayerState.STARTED) {
            this.player.setZOrderMediaOverlay(true);
            this.player.startPlayback();
         } else if(state == PlayerState.STOPPED) {
            this.player.stopPlayback();
         }
      }

      super.onStateChanged(playerView, state);
   }

   @Override
   public final void onVolumeChanged(int position) {
      if(this.player != null && this.visible) {
         this.player.seekTo(position);
      }

   }

   /**
    * Needs a player; a click that ends a drag is ignored.
    */
   public final void onClick(View view) {
      if(this.player != null && !this.dragged) {
         this.setExpanded(!this.visible);
      }

   }

   /**
    * Needs player, faceCamContainer and showButton, which exist once onVideoDataReady has inflated
    * the layout. Expanding re-adds the player if collapsing detached it, and if the main video is
    * playing it starts the face cam and seeks it to the main position. Collapsing pauses, swaps in
    * the show button and detaches the player. The container changes size, so layout is requested,
    * and FaceCamRunnable re-snaps 50 ms later using the new size.
    */
   private void setExpanded(boolean expanded) {
      if(expanded) {
         if(this.player.getParent() == null) {
            this.faceCamContainer.addView(this.player);
         }

         if(this.getPlayerView().isPlaying()) {
            this.player.startPlayback();
            this.player.seekTo(this.getPlayerView().getCurrentPosition());
         }

         this.faceCamContainer.setVisibility(View.VISIBLE);
         this.showButton.setVisibility(View.GONE);
      } else {
         if(this.player.isPlaying()) {
            this.player.pausePlayback();
         }

         this.faceCamContainer.setVisibility(View.GONE);
         this.showButton.setVisibility(View.VISIBLE);
         this.faceCamContainer.removeView(this.player);
      }

      this.container.requestLayout();
      this.container.invalidate();
      this.visible = expanded;
      this.container.postDelayed(new FaceCamRunnable(this), 50L);
   }

   @Override
   public final void onVideoStopped() {
      this.moveToCorner(this.corner);
   }

   /**
    * Positions the container through setX and setY relative to the main player's size. Example: a
    * 1280x720 player with a 320x180 container at BOTTOM_RIGHT gives x 960 and y 540. Before
    * layout, when all sizes are 0, every corner resolves to 0, 0.
    */
   void moveToCorner(Corner corner) {
      switch(corner) {
         case TOP_LEFT:
            this.container.setX(0.0F);
            this.container.setY(0.0F);
            break;
         case TOP_RIGHT:
            this.container.setX((float)(this.getPlayerView().getWidth() - this.container.getWidth()));
            this.container.setY(0.0F);
            break;
         case BOTTOM_LEFT:
            this.container.setX(0.0F);
            this.container.setY((float)(this.getPlayerView().getHeight() - this.container.getHeight()));
            break;
         case BOTTOM_RIGHT:
            this.container.setX((float)(this.getPlayerView().getWidth() - this.container.getWidth()));
            this.container.setY((float)(this.getPlayerView().getHeight() - this.container.getHeight()));
      }

      this.corner = corner;
   }

   public final boolean onTouch(View view, MotionEvent event) {
      // Actions 0, 1, 2 and 3 are MotionEvent ACTION_DOWN, ACTION_UP, ACTION_MOVE and
      // ACTION_CANCEL. Returning false lets the touched view handle the event as well, which is
      // how onClick still fires after a tap.
      switch(event.getAction()) {
         case 0:
            this.dragOffsetX = event.getRawX() - this.container.getX();
            this.dragOffsetY = event.getRawY() - this.container.getY();
            this.startX = this.container.getX();
            this.startY = this.container.getY();
            this.dragged = false;
            break;
         case 1:
         case 3:
            float deltaX = this.startX - this.container.getX();
            float deltaY = this.startY - this.container.getY();
            // Pixels are converted to dp by dividing by densityDpi / 160. Example: a 15 px move on
            // a 480 dpi screen is 15 / 3 = 5 dp, which does not exceed the threshold.
            float distance = (float)Math.sqrt(Math.pow((double)deltaX, 2.0D) + Math.pow((double)deltaY, 2.0D)) / ((float)this.context.getResources().getDisplayMetrics().densityDpi / 160.0F);
            // a move of more than 5 dp counts as a drag rather than a click
            if(distance > 5.0F) {
               this.dragged = true;
            }

            // snap to the corner of the quadrant holding the view's center
            float centerX = this.container.getX() + (float)(this.container.getWidth() / 2);
            // Example: in a 1280x720 player, a 320x180 container at x 700, y 100 has its centre at
            // (860, 190), which is in the right half and the top half, so it snaps to TOP_RIGHT.
            float centerY = this.container.getY() + (float)(this.container.getHeight() / 2);
            float halfWidth = (float)(this.getPlayerView().getWidth() / 2);
            float halfHeight = (float)(this.getPlayerView().getHeight() / 2);
            if(centerX < halfWidth) {
               if(centerY < halfHeight) {
                  this.moveToCorner(Corner.TOP_LEFT);
               } else {
                  this.moveToCorner(Corner.BOTTOM_LEFT);
               }
            } else if(centerY < halfHeight) {
               this.moveToCorner(Corner.TOP_RIGHT);
            } else {
               this.moveToCorner(Corner.BOTTOM_RIGHT);
            }
            break;
         case 2:
            // Raw coordinates are screen-based; subtracting the offset captured at ACTION_DOWN
            // turns them into container positions.
            this.container.setY(event.getRawY() - this.dragOffsetY);
            this.container.setX(event.getRawX() - this.dragOffsetX);
      }

      return false;
   }
}
