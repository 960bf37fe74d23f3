/*
 * Receives the result of a privacy-policy or terms page opened from the sign-in web view. The
 * result is ignored, and only the client reference is kept.
 */
package com.galvera.Galvera.view.auth;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebViewClient;

import com.galvera.Galvera.communication.ActivityResultListener;

final class AuthActivityResultListener implements ActivityResultListener {
	AuthActivityResultListener(WebViewClient authWebView){
		this.webViewClient = authWebView;
	}
	
	@Override
	public void onActivityResult(int resultCode, Intent data, Bundle savedInstanceState) {
	}
	
	final WebViewClient webViewClient;

}
