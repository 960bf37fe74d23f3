/*
 * Handles the reply to the like PUT; success needs nothing, because the state was changed before
 * sending.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import com.galvera.Galvera.communication.http.StringListener;

final class LikeResponseHandler implements StringListener {
    
    final LikeLoginListener owner;

    LikeResponseHandler(LikeLoginListener likeLoginListener) {
        this.owner = likeLoginListener;
    }

    // Roll back the optimistic like
    @Override
    public final void onFailure(Exception exception) {
        // Undo: userLiked back to false and the count down by one, on the bar's video at failure
        // time.
        this.owner.bar.videoInfo.setUserLiked(false);
        this.owner.bar.videoInfo.setLikesCount(this.owner.bar.videoInfo.likesCount - 1);
    }

    @Override
    public final void onProgress(long totalLength) {
    }

    @Override
    public final void onSuccess(Object response) {
    }
}
