/*
 * After login, unlikes the bar's current video optimistically: userLiked is cleared and the count
 * lowered by one, then a DELETE goes to /me/likes/<id>, whose handler restores both on failure.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import org.apache.http.HttpEntity;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ResponseHandler;

final class UnlikeLoginListener implements LoginListener {
    
    final BottomBarControl bar;

    UnlikeLoginListener(BottomBarControl bar) {
        this.bar = bar;
    }

    @Override
    public final boolean onError(Exception exception) {
        return true;
    }

    @Override
    public final boolean onLogin(Account account) {
        // As in LikeLoginListener, videoInfo is read when login completes, not when the button was
        // tapped.
        this.bar.videoInfo.setUserLiked(false);
        this.bar.videoInfo.setLikesCount(this.bar.videoInfo.likesCount - 1);
        HttpHelper.executeWithEntity(HttpMethod.DELETE, new StringBuilder("/me/likes/").append(this.bar.videoInfo.videoId).toString(), (HttpEntity) null, (ResponseHandler) new UnlikeResponseHandler(this));
        return true;
    }
}
