/*
 * Holds the browser activity for the callback that receives the answer of the back-key script run
 * on its web view.
 */
package com.galvera.Galvera.view.browser;

import com.galvera.Galvera.communication.JsCallback;

final class BrowserListener implements JsCallback {
	BrowserListener(GalveraBrowserActivity browserActivity){
		this.activity = browserActivity;
	}

	final GalveraBrowserActivity activity;
}
