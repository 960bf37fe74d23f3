/*
 * After login, likes the bar's current video optimistically: userLiked is set and the count raised
 * by one, then a PUT goes to /me/likes/<id>, whose handler undoes both on failure.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import org.apache.http.HttpEntity;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.ResponseHandler;

final class LikeLoginListener implements LoginListener {
   
    final BottomBarControl bar;

    LikeLoginListener(BottomBarControl bar) {
        this.bar = bar;
    }

    @Override
    public final boolean onError(Exception exception) {
        return true;
    }

    @Override
    public final boolean onLogin(Account account) {
        // videoInfo is read when login completes, not at click time, so the like applies to
        // whichever video the bar holds then.
        this.bar.videoInfo.setUserLiked(true);
        this.bar.videoInfo.setLikesCount(this.bar.videoInfo.likesCount + 1);
        HttpHelper.executeWithEntity(HttpMethod.PUT, new StringBuilder("/me/likes/").append(this.bar.videoInfo.videoId).toString(), (HttpEntity) null, (ResponseHandler) new LikeResponseHandler(this));
        return true;
    }
}
