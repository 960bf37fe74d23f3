/*
 * Carries one toolbar action to the UI thread and applies it to the browser activity's web view.
 * Back and forward move through history, refresh reloads, and share opens the share dialog.
 */
package com.galvera.Galvera.view.browser;

final class ToolbarActionRunnable implements Runnable {
	ToolbarActionRunnable(GalveraBrowserActivity browserActivity, ToolbarAction action){
		this.browserActivity = browserActivity;
		this.action = action;
	}
	
	@Override
	public void run() {
        // Each of the four enum values has a case. There is no default, so a value added to
        // ToolbarAction would do nothing.
        switch(action) {
        case BACK_BUTTON_PRESSED:
        	browserActivity.browserView.webView.goBack();
            break;
        case FORWARD_BUTTON_PRESSED:
        	browserActivity.browserView.webView.goForward();
            break;
        case REFRESH_BUTTON_PRESSED:
        	browserActivity.browserView.webView.reload();

            break;
        case SHARE_BUTTON_PRESSED:
            // The activity cancels a share dialog that is already open, so only one shows.
            browserActivity.showShareDialog();

            break;
        }
	}
	
	final GalveraBrowserActivity browserActivity;
	final ToolbarAction action;
}
