/*
 * Removes the child views from a web view, destroys it, and then drops the reference to it.
 */
package com.galvera.Galvera.view;

final class DestroyWebViewRunnable implements Runnable {

	private GalveraWebView webView = null;
	final   NativeOverlayView overlay;

	public DestroyWebViewRunnable(NativeOverlayView overlay, GalveraWebView webView) {
		this.overlay = overlay;
		this.webView = webView;
	}

	public final void run() {
		webView.removeAllViews();
		webView.destroy();
		webView = null;
	}
}
