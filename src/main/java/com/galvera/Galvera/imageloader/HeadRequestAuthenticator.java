/*
 * Supplies username and password to authentication challenges from a two-item list, as returned by
 * ImageLoader.parseUrlCredentials.
 */
package com.galvera.Galvera.imageloader;

import android.os.AsyncTask;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

public final class HeadRequestAuthenticator extends Authenticator
{
	final ArrayList credentials;
	final AsyncTask task;
	
	public HeadRequestAuthenticator(final AsyncTask task, final ArrayList credentials)
	{
		super();
		this.task = task;
		this.credentials = credentials;
	}

	@Override
	protected final PasswordAuthentication getPasswordAuthentication()
	{
		// Needs at least two string items: the username first, then the password.
		final PasswordAuthentication pa = new PasswordAuthentication(
				(String) this.credentials.get(0), ((String) this.credentials.get(1))
				.toCharArray());
		return pa;
	}
}
