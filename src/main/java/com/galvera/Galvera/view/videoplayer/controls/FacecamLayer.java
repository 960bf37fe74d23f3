/*
 * Draggable camera-commentary preview laid over the session player. On attach it plays the first
 * camera track item, trimmed or raw to match the screen track, in its own embedded player,
 * restarts the main player at 0 and lowers its volume to 0.3; on detach it removes its views and
 * restores full volume. Pause, start and stop of the main player are mirrored on the preview, and
 * position callbacks seek it through a one-time guard. While the preview is dragged the editor
 * buttons fade out and a trashcan appears; on release the position is saved and a drop on the
 * trashcan asks whether to remove the commentary track.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.facecam.FaceCam;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.videoplayer.GalveraGenericVideoPlayerView;
import com.galvera.Galvera.view.videoplayer.PlayerState;
import com.galvera.Galvera.view.videoplayer.SessionMarker;
import com.galvera.Galvera.view.videoplayer.SessionPlayerView;

public final class FacecamLayer extends DraggableOverlayView implements
		SessionMarker {
	/**
	 * The session current at construction; its camera tracks supply the preview video and its
	 * origin is saved on each release.
	 */
	EditSession playbackModel;
	GalveraGenericVideoPlayerView facecamPlayer;
	RelativeLayout facecamPlayerContainer;
	RelativeLayout container;
	float scaleFactor;
	/**
	 * Set by the first seek; while true, seekFacecam ignores further requests.
	 */
	boolean hasSeeked;
	/**
	 * Whether the preview's center was near the trashcan at the last move; read and cleared on
	 * release.
	 */
	private boolean overTrashcan;
	private RelativeLayout trashcan;
	private ImageButton trashcanButton;
	
	public FacecamLayer(Context context) {
		super(context);
		
		this.overTrashcan = false;
		this.facecamPlayer = null;
		this.playbackModel = null;
		this.scaleFactor = 0.0F;
		this.hasSeeked = false;
		
		this.container = new RelativeLayout(context);
		this.playbackModel = SessionManager.getCurrentSession();
		
		RelativeLayout playerLayout;
		playerLayout = (RelativeLayout) this
                .inflate(R.layout.galvera_video_facecam_player);
		
		this.container.addView((View) playerLayout);
		this.setDraggedView((View) playerLayout);
		
		// 10 dp in pixels: at density 2.0 it is 20, giving drag padding of 20, 180, 20 and 100
		// (left, top, right, bottom) and rest padding of 20 on each side. The drag padding is
		// applied first.
		int dragDP = (int) (10.0F * this.context.getResources().getDisplayMetrics().density);
		
		this.dragPadding = new Rect(dragDP, dragDP * 9, dragDP, dragDP * 5);
		this.restPadding = new Rect(dragDP, dragDP, dragDP, dragDP);
		this.draggedView.setPadding(this.dragPadding.left,
				this.dragPadding.top, this.dragPadding.right,
				this.dragPadding.bottom);
		this.facecamPlayerContainer = (RelativeLayout) this.container
                .findViewById(R.id.galveraFaceCamVideoPlayerContainer);
		// Container and player both start invisible; the PlayerStateListener added below receives
		// the facecam player's events.
		this.facecamPlayerContainer.setVisibility(View.INVISIBLE);
		this.facecamPlayer = (GalveraGenericVideoPlayerView) this.container
                .findViewById(R.id.galveraFaceCamVideoPlayer);
		// Requests that the facecam video surface be layered over the main video surface;
		// onStateChanged requests it again on each start.
		this.facecamPlayer.setZOrderMediaOverlay(true);
		this.facecamPlayer.setVisibility(View.INVISIBLE);
		// Touches on the facecam player drive the drag of the whole preview layout set as the
		// dragged view.
		this.attachTouchListeners((View) this.facecamPlayer);
		this.facecamPlayer.addListener(new PlayerStateListener(this));
	}
	
	@Override
	public final void onPlayerAttached(GalveraGenericVideoPlayerView player) {
		super.onPlayerAttached(player);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		
		this.container.setLayoutParams(params);
		String videoPath = null;
		
		// A trimmed screen recording is paired with the trimmed camera track and otherwise with
		// the raw one; only the first item is used, and an empty track leaves videoPath null so
		// nothing plays.
		if (((SessionPlayerView) this.playerView).isScreenTrimmed()) {
			if (this.playbackModel.getItems(TrackType.CAMERA_TRIMMED).size() > 0) {
				videoPath = this.playbackModel.getItems(TrackType.CAMERA_TRIMMED)
                        .get(0).toString();
			}
		} else if (this.playbackModel.getItems(TrackType.CAMERA).size() > 0) {
			videoPath = this.playbackModel.getItems(TrackType.CAMERA).get(0)
                    .toString();
		}
		
		if (this.facecamPlayer != null && videoPath != null) {
			// The main player seeks to 0 as the facecam video starts, so both begin together, and
			// the main volume drops to 0.3 on both channels.
			this.playerView.seekTo(0);
			this.facecamPlayer.playVideo(videoPath);
			this.playerView.setVolume(0.3F, 0.3F);
		}
		
		// Places the preview at the origin FaceCam has stored.
		this.setOrigin(FaceCam.loadPreviewOrigin());
	}
	
	@Override
	public final void onStateChanged(GalveraGenericVideoPlayerView player, PlayerState state) {
		// Only PAUSED, STARTED and STOPPED are forwarded to the preview, and nothing is forwarded
		// once resetFacecam has cleared the player; the base class gets the call in every case.
		if (this.facecamPlayer != null) {
			if (state == PlayerState.PAUSED) {
				this.facecamPlayer.pausePlayback();
			} else if (state == PlayerState.STARTED) {
				this.facecamPlayer.setZOrderMediaOverlay(true);
				this.facecamPlayer.startPlayback();
			} else if (state == PlayerState.STOPPED) {
				this.facecamPlayer.stopPlayback();
			}
		}
		super.onStateChanged(player, state);
	}
	
	@Override
	public final void onSizeChanged(GalveraGenericVideoPlayerView player, int position, int duration) {
		// Drift check: when the preview is playing and its position differs from the main player's
		// by more than 300, it is moved to the given position, if no seek has happened yet.
		// Positions 10400 and 10000 differ by 400, so a seek follows; 10200 and 10000 do not
		// trigger one.
		if (this.facecamPlayer != null && !this.hasSeeked && this.facecamPlayer.isPlaying()
				&& Math.abs(player.getCurrentPosition() - this.facecamPlayer.getCurrentPosition()) > 300) {
			this.seekFacecam(position);
		}
	}
	
	@Override
	public final void onVolumeChanged(int position) {
		// Seeks the preview to the given position, subject to the same one-time guard.
		this.seekFacecam(position);
	}
	
	private void seekFacecam(int i) {
		if (this.facecamPlayer != null && !this.hasSeeked) {
			this.facecamPlayer.seekTo(i);
			this.hasSeeked = true;
		}
	}
	
	@Override
	public final String getComponentTag() {
		return "facecam";
	}
	
	@Override
	public final View getView() {
		return this.container;
	}
	
	@Override
	public final void onPlayerDetached(GalveraGenericVideoPlayerView player) {
		super.onPlayerDetached(player);
		this.resetFacecam();
	}
	
	final void resetFacecam() {
		// Clearing the player reference makes later state, size and seek callbacks skip the
		// preview; the main player returns to full volume.
		this.container.removeAllViews();
		this.facecamPlayer = null;
		this.playerView.setVolume(1.0F, 1.0F);
	}
	
	@Override
	protected final void onTouchDown(MotionEvent event) {
		super.onTouchDown(event);
		// Requires components tagged editorbuttons and editor-playback-buttons to be attached;
		// both fade out for the duration of the gesture.
		this.playerView.getComponent("editorbuttons").fadeOut();
		this.playerView.getComponent("editor-playback-buttons").fadeOut();
		// The trashcan is inflated on the first touch only and reused afterwards.
		if (this.trashcan == null) {
			this.trashcan = (RelativeLayout) this.inflate(R.layout.galvera_trashcan);
			this.trashcanButton = (ImageButton) this.trashcan.findViewById(R.id.galveraTrashcan);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			this.trashcan.setLayoutParams(params);
		}
		
		// Added on each touch down and removed on touch up, so it exists only during a gesture;
		// bringToFront then keeps the preview drawn over it.
		this.container.addView((View) this.trashcan);
		this.draggedView.bringToFront();
		this.overTrashcan = false;
	}
	
	@Override
	protected final void onTouchMove(MotionEvent event) {
		super.onTouchMove(event);
		float centerX = this.draggedView.getX() + (float) this.draggedView.getWidth() / 2.0F;
		float centerY = this.draggedView.getY() + (float) this.draggedView.getHeight() / 2.0F;
		float trashcanCenterX = this.trashcan.getX() + (float) this.trashcan.getWidth() / 2.0F;
		float trashcanCenterY = this.trashcan.getY() + (float) this.trashcan.getHeight() / 2.0F;
		// For a 200 by 120 preview the threshold is 100 px: centers 60 px apart light the
		// trashcan, centers 150 px apart do not.
		float dx = centerX - trashcanCenterX;
		float dy = centerY - trashcanCenterY;
		
		// The preview counts as over the trashcan when the centers are closer than half its larger side
		if (Math.sqrt((double) ((dx * dx) + (dy * dy))) < Math.max(
				this.draggedView.getWidth(), this.draggedView.getHeight()) / 2.0F) {
			// The background is set on every move, whether or not the state changed.
			this.trashcanButton.setBackgroundDrawable(this
					.getResources()
					.getDrawable(
							R.drawable.galvera_trashcan_background_active));
			this.overTrashcan = true;
		} else {
			this.trashcanButton.setBackgroundDrawable(this
					.getResources().getDrawable(
							R.drawable.galvera_trashcan_background));
			this.overTrashcan = false;
		}
	}
	
	@Override
	protected final void onTouchUp(MotionEvent event) {
		super.onTouchUp(event);
		this.container.removeView((View) this.trashcan);
		// The origin is saved on every release, including drops on the trashcan.
		FaceCam.saveOrigin(this.faceCamOrigin, this.playbackModel);
		// A drop on the trashcan asks for confirmation: Yes goes to ConfirmCameraDialogListener,
		// No to CancelDialogListener.
		if (this.overTrashcan) {
			AlertDialog.Builder builder;
			(builder = new AlertDialog.Builder(GalveraActivityCallbacks.getCurrentActivity()))
					.setMessage("Remove Commentary track?")
                    .setPositiveButton("Yes",
					                                      new ConfirmCameraDialogListener(this))
					.setNegativeButton("No", new CancelDialogListener(this));
			builder.show();
			this.overTrashcan = false;
		}
		
		// The editor buttons fade back in after every gesture.
		this.playerView.getComponent("editorbuttons").fadeIn();
		this.playerView.getComponent("editor-playback-buttons").fadeIn();
	}
}
