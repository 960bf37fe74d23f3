/*
 * WebViewClient that only stores a WebEventListener, null until setListener is called.
 */
package com.galvera.Galvera.communication;

import android.webkit.WebViewClient;

public class WebViewListenerClient extends WebViewClient {
	public WebEventListener	listener = null;
	
	public final void setListener(WebEventListener l) {
		this.listener = l;
	}
}
