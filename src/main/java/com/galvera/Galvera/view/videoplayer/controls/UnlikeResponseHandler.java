/*
 * Handles the reply to the unlike DELETE, restoring the like only when the request fails.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import com.galvera.Galvera.communication.http.StringListener;

final class UnlikeResponseHandler implements StringListener {
    
    final UnlikeLoginListener owner;

    UnlikeResponseHandler(UnlikeLoginListener unlikeLoginListener) {
        this.owner = unlikeLoginListener;
    }

    // Roll back the optimistic unlike
    @Override
    public final void onFailure(Exception exception) {
        // Undo: userLiked back to true and the count up by one, on the bar's video at failure
        // time.
        this.owner.bar.videoInfo.setUserLiked(true);
        this.owner.bar.videoInfo.setLikesCount(this.owner.bar.videoInfo.likesCount + 1);
    }

    @Override
    public final void onProgress(long totalLength) {
    }

    @Override
    public final void onSuccess(Object response) {
    }
}
