/*
 * Handles calls made on the Session.StatusCallback proxy, acting only on a method named "call"
 * whose arguments are read as session, state and exception. A cancellation or other exception
 * finishes the activity with RESULT_CANCELED and an error message. An OPENED or
 * OPENED_TOKEN_UPDATED state checks that each permission in the intent's "permissions" extra was
 * granted before returning a token result.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.app.Activity;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;

final class StatusCallbackHandler implements InvocationHandler
{
	final GalveraFacebook facebook;

	StatusCallbackHandler( final GalveraFacebook facebook )
	{
		this.facebook = facebook;
	}

	@Override
	public Object invoke( final Object proxy, final Method method, final Object[] args )
	{
		// Any other method name is ignored and returns null.
		if ( method.getName().equalsIgnoreCase( "call" ) == false )
		{
			return null;
		}

		// void call( final Session session, final SessionState state, final Exception exception );
		final Object session = args[0];
		final Object state = args[1];
		final Exception exception = ( Exception )args[2];

		// Nothing happens once facebook.alive is false.
		if ( facebook.alive == false ) return null;

		// Checked before the generic exception branch so a cancellation reports "User cancelled"
		// rather than the exception text.
		final boolean cancelled = GalveraFacebook.isCancelledException( exception );

		if ( cancelled )
		{
			final Bundle args2 = new Bundle();
			args2.putString( "error", "User cancelled" );
			facebook.finishWithResult( Activity.RESULT_CANCELED, args2 );
		}

		else if ( exception != null )
		{
			final Bundle args2 = new Bundle();
			args2.putString( "error", exception.toString() );
			facebook.finishWithResult( Activity.RESULT_CANCELED, args2 );
		}

		else
		{
			// Reads the state's enum name through its name() method.
			final String stateString = ( String )GalveraFacebook.callMethod( state, "name" );

			if ( stateString == null )
			{
				final Bundle args2 = new Bundle();
				args2.putString( "error", "Could not read session state" );
				facebook.finishWithResult( Activity.RESULT_CANCELED, args2 );
			}
			else
			{
				// Other states fall through and return null without finishing the activity.
				if ( stateString.equalsIgnoreCase( "OPENED" ) || stateString.equalsIgnoreCase( "OPENED_TOKEN_UPDATED" ) )
				{
					boolean readyToFinish = true;
					final String[] requestedPermissions = facebook.getIntent().getStringArrayExtra( "permissions" );

					// A missing "permissions" extra, as on the login path, counts as not ready.
					if ( requestedPermissions == null )
					{
						readyToFinish = false;
					}
					else
					{
						final List<String> grantedPermissions = ( List<String> )GalveraFacebook.callMethod( session, "getPermissions" );

						for( final String permission : requestedPermissions )
						{
							if ( grantedPermissions.indexOf( permission ) == -1 )
							{
								readyToFinish = false;
								break;
							}
						}
					}

					// The first time permissions are missing, loginRequested is set and a
					// permissions request is made; on a later callback the token result is
					// returned anyway. Example: extra ["publish_actions"] not yet granted, so the
					// first OPENED triggers handlePermissionsRequest and the next
					// OPENED_TOKEN_UPDATED goes to returnTokenResult.
					if ( !readyToFinish && !facebook.loginRequested )
					{
						facebook.loginRequested = true;
						facebook.handlePermissionsRequest();
					}
					else
					{
						facebook.returnTokenResult();
					}
				}
			}
		}
		return null;
	}
}
