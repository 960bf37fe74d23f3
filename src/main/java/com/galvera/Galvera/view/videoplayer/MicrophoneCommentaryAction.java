/*
 * Starts a microphone commentary recording on a CommentaryPlayerView by swapping its components.
 * It drops any playback overlay and the idle overlay, hides the control bar in STARTED, then adds
 * a trimmed-timeline layer and a microphone editor view.
 */
package com.galvera.Galvera.view.videoplayer;

import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.videoplayer.controls.TrimmedLayer;
import com.galvera.Galvera.view.videoplayer.editor.MicrophoneEditorView;

final class MicrophoneCommentaryAction implements CommentaryPlayerView.Action {
    private final CommentaryPlayerView player;

    MicrophoneCommentaryAction(CommentaryPlayerView player) {
        this.player = player;
    }

    @Override
    public final void execute() {
        if (this.player.viewToAddOnProgress != null) {
            this.player.removeComponent(this.player.viewToAddOnProgress);
            this.player.viewToAddOnProgress = null;
        }
        // The editor is built with the wired-headset state read at this moment.
        this.player.microphoneCommentaryView = new MicrophoneEditorView(this.player.getContext(), GalveraDevice.isWiredHeadsetConnected());
        this.player.removeComponent(this.player.idleOverlay);
        this.player.commentaryOverlay = new TrimmedLayer(this.player.getContext());
        this.player.controlBar.removeVisibleState(PlayerState.STARTED);
        this.player.addComponent(this.player.commentaryOverlay);
        this.player.addComponent(this.player.microphoneCommentaryView);
    }
}
