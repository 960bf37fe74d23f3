package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.videoplayer.controls.ScreenLayer;
import com.galvera.Galvera.view.videoplayer.controls.TrimmedLayer;

/**
 * Replaces any existing commentary overlay with a new camera recording view and the face-cam
 * timeline.
 */
final class CameraCommentaryAction implements CommentaryPlayerView.Action {
    private final CommentaryPlayerView player;

    CameraCommentaryAction(CommentaryPlayerView player) {
        this.player = player;
    }

    @Override
    public final void execute() {
        if (this.player.viewToAddOnProgress != null) {
            this.player.removeComponent(this.player.viewToAddOnProgress);
            this.player.viewToAddOnProgress = null;
        }
        this.player.cameraCommentaryView = new ScreenLayer(this.player.getContext(), GalveraDevice.isWiredHeadsetConnected());
        // The idle overlay is removed before the timeline and recorder are added, and STARTED is
        // taken from the control bar's visible states, so the bar stays hidden while recording.
        this.player.removeComponent(this.player.idleOverlay);
        this.player.commentaryOverlay = new TrimmedLayer(this.player.getContext());
        this.player.controlBar.removeVisibleState(PlayerState.STARTED);
        this.player.addComponent(this.player.commentaryOverlay);
        this.player.addComponent(this.player.cameraCommentaryView);
    }
}
