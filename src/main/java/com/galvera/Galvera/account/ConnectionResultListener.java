/*
 * Turns the connection screen's result code into a call on the waiting ConnectionListener.
 */
package com.galvera.Galvera.account;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

final class ConnectionResultListener implements ActivityResultListener
{
	final ConnectionListener	listener;
	final String				service;

	ConnectionResultListener(final ConnectionListener listener,
			final String service)
	{
		this.listener = listener;
		this.service = service;
	}

	@Override
	public void onActivityResult(final int resultCode, final Intent data,
			final Bundle extras)
	{
		// 0 and 1 become errors and 2 becomes success; any other code makes no call, so the
		// listener then hears nothing.
		switch (resultCode)
		{
		case 0:
			this.listener.onError(new Exception("Auth canceled"));
			break;

		case 1:
			this.listener.onError(new Exception("Auth failed"));
			break;

		case 2:
			this.listener.onConnected();
			break;
		}
	}
}
