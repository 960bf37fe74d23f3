package com.galvera.Galvera.communication;

import com.galvera.Galvera.communication.sharing.ShareCallback;

import org.json.JSONObject;

/**
 * Answers the web app's send_mail once the mail chooser returns. The chooser gives no result, so
 * the answer only says that it was closed.
 */
final class MailCallback implements ShareCallback {
    final GalveraWebAppEventImplementation owner;

    MailCallback(GalveraWebAppEventImplementation owner) {
        this.owner = owner;
    }

    public final void onComplete() {
        if (owner.webAppView != null) {
            owner.webAppView.sendMessage("send_mail", new JSONObject());
        }
    }
}
