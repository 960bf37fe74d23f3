/*
 * Runs on SocialView's ping timer thread: each tick sends a "ping" event to the web view, and a
 * third tick with the ping still pending posts the timeout screen to the UI thread.
 */
package com.galvera.Galvera.view;

import java.util.TimerTask;

import org.json.JSONObject;

final class PingTask extends TimerTask {
	final SocialView owner;
	
	PingTask(SocialView instance) {
		this.owner = instance;
	}

	@Override
	public final void run() {
		// Two ticks passed without an answer: show the ping timeout screen
		if(this.owner.pingPending && this.owner.pingMissed) {
			if(this.owner.initialLoad) {
				this.owner.initialLoad = false;
				// initialLoad is already false here, so the restarted timer uses the normal
				// timeout.
				this.owner.stopPingTimer();
				this.owner.startPingTimer();
			}
			this.owner.rootView.post(new PingTimeoutTask(this.owner));
			this.owner.pingPending = false;
			return;
		}
		else {
			if(this.owner.pingPending) {
				this.owner.pingMissed = true;
			}
			this.owner.pingPending = true;
			if(this.owner.webView != null) {
				this.owner.webView.sendEvent("ping", new JSONObject());
			}
			return;
		}
	}
}
