/*
 * Starts a face-cam commentary on the given VideoEditorPlayerView by writing its public fields
 * directly: it drops any preview of an earlier commentary, creates a face-cam overlay and
 * commentary controls, sets the state controller to STARTED and attaches both new plugins.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.videoplayer.plugins.CommentaryControls;
import com.galvera.Galvera.view.videoplayer.plugins.FaceCamOverlay;

final class StartFaceCamCommentary implements VideoEditorPlayerView.CommentaryAction {
    final VideoEditorPlayerView playerView;

    StartFaceCamCommentary(final VideoEditorPlayerView editorPlayerView) {
        this.playerView = editorPlayerView;
    }

    @Override
    public final void run() {
        // Clearing the field as well as removing the plugin lets createModeAction and
        // swapCommentaryView see that no preview is attached.
        if (this.playerView.commentaryView != null) {
            this.playerView.removePlugin(this.playerView.commentaryView);
            this.playerView.commentaryView = null;
        }

        this.playerView.faceCamOverlay = new FaceCamOverlay(this.playerView.getContext(), GalveraDevice.isHeadsetConnected());
        this.playerView.removePlugin(this.playerView.commentaryPreview);
        this.playerView.commentaryControls = new CommentaryControls(this.playerView.getContext());
        this.playerView.stateController.setState(GalveraGenericVideoPlayerView.PlayerState.STARTED);
        this.playerView.addPlugin(this.playerView.commentaryControls);
        this.playerView.addPlugin(this.playerView.faceCamOverlay);
    }
}
