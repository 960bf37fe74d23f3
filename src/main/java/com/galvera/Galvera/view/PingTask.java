package com.galvera.Galvera.view;

import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Runs on the Timer thread; the flags it shares with the layout are plain fields.
 */
final class PingTask extends TimerTask
{
	final SocialView layout;

	PingTask(SocialView layout)
	{
		this.layout = layout;
	}

	@Override
	public final void run()
	{
		// A timeout needs two ticks in a row without resetLoadingState: the first tick sets pingPending,
		// the second sets pendingSplash, and the third fires the timeout. That is about 15 s after
		// the last reset.
		if (layout.pingPending && layout.pendingSplash) {
			// UI changes are posted to the view's thread because this runs on the Timer thread.
			layout.showPingTimeout();
			layout.pingPending = false;

			// Stop pinging after the timeout.
			layout.stopTimeout();
		} else {
			if (layout.pingPending) {
				layout.pendingSplash = true;
			}
			layout.pingPending = true;

			// Send ping to overlay
			if (layout.webView != null) {
				layout.webView.sendEvent("ping", new JSONObject());
			}
		}
	}
}
