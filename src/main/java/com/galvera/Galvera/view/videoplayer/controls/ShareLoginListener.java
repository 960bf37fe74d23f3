/*
 * After login, opens the share page /videos/<id>/share for the bar's current video through the
 * social launcher, with a callback tied to the bar.
 */
package com.galvera.Galvera.view.videoplayer.controls;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

final class ShareLoginListener implements LoginListener {
   
    final BottomBarControl bar;

    ShareLoginListener(BottomBarControl bar) {
        this.bar = bar;
    }

    @Override
    public final boolean onError(Exception exception) {
        return true;
    }

    @Override
    public final boolean onLogin(Account account) {
        // Nothing on the video changes here; its id is read when login completes.
        ViewLauncher.openSocial(new StringBuilder("/videos/").append(this.bar.videoInfo.videoId).append("/share").toString(), OpenType.OLD_OR_NEW_ACTIVITY, new ReplyCallbackFromLaunchingBar(this.bar));
        return true;
    }
}
