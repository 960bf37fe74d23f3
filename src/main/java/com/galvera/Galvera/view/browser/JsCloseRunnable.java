/*
 * Finishes the browser on behalf of a page's window.close call, with result code 50006. The bundle
 * carries the intent's id (0 when absent), the page's JSON string as data, and the web view's
 * current URL as end_url.
 */
package com.galvera.Galvera.view.browser;

import android.os.Bundle;

final class JsCloseRunnable implements Runnable {
	JsCloseRunnable(GalveraBrowserCloseJavascriptInterface jsInterface, String data){
		this.jsInterface = jsInterface;
		this.data = data;
	}
	
	@Override
	public void run() {
        Bundle dataBundle = new Bundle();
        dataBundle.putInt("id", jsInterface.activity.getIntent().getIntExtra("id", 0));
        dataBundle.putString("data", this.data);
        dataBundle.putString("end_url", jsInterface.activity.browserView.webView.getUrl());
        
        jsInterface.activity.finishWithResult(50006, dataBundle);
	}
	
	final GalveraBrowserCloseJavascriptInterface jsInterface;
	final String data;
}
