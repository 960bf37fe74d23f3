package com.galvera.Galvera.communication;

import android.webkit.WebChromeClient;

/**
 * Chrome client that holds an optional page-load listener, like WebAppViewClient; it starts as
 * null until set.
 */
public class WebAppChromeClient extends WebChromeClient {
	public AuthResultListener listener = null;

	public final void setListener(AuthResultListener listener)
	{
		this.listener = listener;
	}
}
