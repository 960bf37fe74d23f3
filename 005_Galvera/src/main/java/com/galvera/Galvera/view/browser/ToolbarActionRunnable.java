package com.galvera.Galvera.view.browser;

import com.galvera.Galvera.view.SocialDialog;

/**
 * Runs one toolbar action on the UI thread against the browser web view.
 */
final class ToolbarActionRunnable implements Runnable {
	ToolbarActionRunnable(GalveraBrowserActivity browserActivity, ToolbarAction action){
		this.browserActivity = browserActivity;
		this.action = action;
	}
	
	@Override
	public void run() {
        switch(action) {
        case BACK_BUTTON_PRESSED:
        	browserActivity.browserLayout.webView.goBack();
            break;
        case FORWARD_BUTTON_PRESSED:
        	browserActivity.browserLayout.webView.goForward();
            break;
        case REFRESH_BUTTON_PRESSED:
        	browserActivity.browserLayout.webView.reload();
            break;
        case SHARE_BUTTON_PRESSED:
            // A share dialog that is already open is cancelled first, so only one shows.
            if (browserActivity.optionsDialog != null &&  browserActivity.optionsDialog.isShowing()) {
            	browserActivity.optionsDialog.cancel();
            }

            browserActivity.optionsDialog = new SocialDialog(browserActivity);
            
            browserActivity.optionsDialog.setHeader("Share");
            // These ids must match the cases in ShareMenuListener.
            browserActivity.optionsDialog.addOption(0, "Copy to clipboard", false, false);
            browserActivity.optionsDialog.addOption(1, "Open in browser", false, false);
            browserActivity.optionsDialog.addOption(2, "Cancel", true, false);
            browserActivity.optionsDialog.setCallback(new ShareMenuListener(browserActivity, browserActivity));
            browserActivity.optionsDialog.show();

            break;
        }
	}
	
	final GalveraBrowserActivity browserActivity;
	final ToolbarAction action;
}
