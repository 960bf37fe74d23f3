/*
 * Posted by onPageStarted: if the splash is still visible (0 is View.VISIBLE), reports a load
 * success for the web view's current URL.
 */
package com.galvera.Galvera.view;

final class PageRefreshTask implements Runnable {
	final SocialView owner;
	
	PageRefreshTask(SocialView instance) {
		this.owner = instance;
	}
	
	public final void run() {
		if(this.owner.splashScreen.getView().getVisibility() == 0) {
			this.owner.onPageLoadSucceeded(this.owner.webView.getUrl());
		}
	}
}
