/*
 * A WebViewClient that only holds an AuthResultListener, set through setListener or the public
 * field.
 */
package com.galvera.Galvera.communication;

import android.webkit.WebViewClient;

public class WebAppViewClient extends WebViewClient {

	public AuthResultListener listener = null;

	public final void setListener(AuthResultListener listener)
	{
		this.listener = listener;
	}
}
