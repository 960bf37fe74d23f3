/*
 * Answers authentication challenges with a fixed username and password, taken from a list shaped
 * like the result of ImageLoader.parseUrlCredentials.
 */
package com.galvera.Galvera.imageloader;

import android.os.AsyncTask;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;

public final class DownloadAuthenticator extends Authenticator
{
	final ArrayList credentials;
	final AsyncTask task;
	
	public DownloadAuthenticator(final AsyncTask task, final ArrayList credentials)
	{
		super();
		this.task = task;
		this.credentials = credentials;
	}
	
	@Override
	protected final PasswordAuthentication getPasswordAuthentication()
	{
		// Index 0 is the username and index 1 the password; both must be strings.
		final PasswordAuthentication pa = new PasswordAuthentication(
				(String) this.credentials.get(0), ((String) this.credentials.get(1))
				.toCharArray());
		return pa;
	}
}
