/*
 * Runs the Facebook login and permission flows in a dedicated activity, reaching the Facebook
 * SDK's Session API only through reflection so the app still loads when that SDK is absent.
 * Callers start it with startLogin or startPermissionsRequest, which put a "type" extra in the
 * intent. onCreate reads that extra and either opens a session for read with public_profile or
 * asks an existing session for new publish permissions. The session object is cached in the
 * session field and shared by the lookup, open and callback helpers, and one proxy status callback
 * is registered on it. Results go back through finishWithResult as a Bundle holding either an
 * "error" string or token, expiry and permission data.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.communication.api.HttpResponses;
import com.galvera.Galvera.communication.ActivityHolder;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.config.ClientIdHolder;
import com.galvera.Galvera.view.BaseActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;

public class GalveraFacebook extends BaseActivity
{
	/**
	 * Session built by createSession or openSession; once set, getActiveSession returns it instead
	 * of asking the SDK for its global active session.
	 */
	private Object session;

	/**
	 * Set to true when a login request starts in onCreate.
	 */
	boolean permissionsRequested = false;
	/**
	 * Is the hosting activity still active ?
	 */
	boolean active = true;

	/**
	 * Proxy implementing Session.StatusCallback; addStatusCallback creates and registers it at
	 * most once until removeStatusCallback clears it, so repeated calls do not stack duplicate
	 * callbacks on the session.
	 */
	private Object statusCallback;

	/**
	 * Reads the "com.facebook.sdk.ApplicationId" manifest meta-data entry; when the application
	 * declares no meta-data, ai.metaData is null and the NullPointerException path returns null.
	 */
	private String getAppIdFromMetadata()
	{
		try
		{
			final ApplicationInfo ai = getPackageManager().getApplicationInfo( getPackageName(), PackageManager.GET_META_DATA );
			final Bundle bundle = ai.metaData;
			return bundle.getString( "com.facebook.sdk.ApplicationId" );
		}
		catch( final PackageManager.NameNotFoundException ignored )
		{
		}
		catch( final NullPointerException e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lookup order: ClientIdHolder value, then a static app_id field on the app's R.string
	 * class, then manifest meta-data. Returns null if none is found.
	 */
	private String getAppId()
	{
		String str = ClientIdHolder.getString( "kGalveraFacebookAppId" );

		if ( str == null )
		{
			// Resolves the app's own R.string.app_id by reflection; -1 means the class or field
			// was not found, which leaves str null and sends the lookup on to the manifest
			// meta-data.
			final int id = getStaticIntField( loadClass( getPackageName() + ".R$string" ), "app_id" );

			if ( id == -1 ) str = null;
			else str = getResources().getString( id );
		}

		if ( str == null )
		{
			str = getAppIdFromMetadata();
		}

		return str;
	}

	/**
	 * Returns null instead of throwing when the class is missing or fails to link, which lets
	 * callers such as isSdkAvailable and createStatusCallback detect that the SDK is absent.
	 */
	static Class loadClass( final String name )
	{
		try
		{
			return Class.forName( name );
		}
		catch( final NoClassDefFoundError error )
		{
			new StringBuilder("FAILED to lookup ").append(name).toString();
			return null;
		}
		catch( final ClassNotFoundException error )
		{
			new StringBuilder("FAILED to lookup ").append(name).toString();
			return null;
		}
	}

	/**
	 * Returns the value of a public static int field, or -1 when the class is null, the field is
	 * missing or reading it throws; getAppId treats -1 as "not found".
	 */
	private static int getStaticIntField( final Class clazz, final String fieldName )
	{
		try
		{
			if ( clazz != null )
			{
				final Field field = clazz.getField( fieldName );

				if ( field != null ) return field.getInt( null );
			}
		}
		catch( final Exception e )
		{
		}

		return -1;
	}

	/**
	 * Prefers the session this activity built; otherwise calls the static
	 * Session.getActiveSession. Returns null when the SDK is missing or the reflective call fails.
	 */
	private Object getActiveSession()
	{
		if ( session != null )
		{
			return session;
		}

		final Class sessionClass = loadClass( "com.facebook.Session" );
		if ( sessionClass == null ) return null;

		try
		{
			return sessionClass.getMethod( "getActiveSession" ).invoke( null );
		}
		catch( final Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A missing session counts as closed, so onCreate goes on to create a new one; a failed
	 * reflective call or a non-Boolean result counts as not closed.
	 */
	private boolean isSessionClosed()
	{
		final Object activeSession = getActiveSession();

		if ( activeSession == null ) return true;

		try
		{
			final Object state = activeSession.getClass().getMethod( "getState" ).invoke( activeSession );
			final Object res = state.getClass().getMethod( "isClosed" ).invoke( state );
			if ( res == null ) return false;
			if ( !( res instanceof Boolean ) ) return false;
			return ( Boolean )res;
		}
		catch( final Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A missing session, a reflection failure or a non-Boolean result all count as not opened,
	 * which makes onCreate start a new login.
	 */
	private boolean isSessionOpened()
	{
		final Object activeSession = getActiveSession();

		if ( activeSession == null ) return false;
		try
		{
			final Object res = activeSession.getClass().getMethod( "isOpened" ).invoke( activeSession );
			if ( res == null ) return false;
			if ( !( res instanceof Boolean ) ) return false;
			return ( Boolean )res;
		}
		catch( final Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Resolves an enum constant by calling the enum's static valueOf(String); returns null when
	 * the enum class cannot be loaded or the call fails.
	 */
	private static Object getEnumConstant( final String className, final String name )
	{
		try
		{
			return invokeStaticMethod( Class.forName( className ), "valueOf", name );
		}
		catch( final NoClassDefFoundError error )
		{
			new StringBuilder("FAILED to lookup ").append(className).toString();
			return null;
		}
		catch( final ClassNotFoundException error )
		{
			new StringBuilder("FAILED to lookup ").append(className).toString();
			return null;
		}
	}

	/**
	 * Builds a Session.NewPermissionsRequest through its (Activity, List) constructor from the
	 * requested permission names; null when the class or constructor is unavailable.
	 */
	private Object createPermissionsRequest( final String[] permissions )
	{
		final Class clazz = loadClass( "com.facebook.Session$NewPermissionsRequest" );

		if ( clazz == null ) return null;
		final List list = Arrays.asList( permissions );

		try
		{
			final Constructor ctor = clazz.getConstructor( Activity.class, List.class );
			return ctor.newInstance( this, list );
		}
		catch( final Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	private Object createOpenRequest()
	{
		final Class clazz = loadClass( "com.facebook.Session$OpenRequest" );
		if ( clazz == null ) return null;

		try
		{
			final Constructor ctor = clazz.getConstructor( Activity.class );
			return ctor.newInstance( this );
		}
		catch( final Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Looks the method up by the exact runtime classes of the arguments, so a method declared with
	 * a supertype parameter is not found and the call returns false. A null argument makes
	 * o.getClass() throw, which is caught and also returns false.
	 */
	private static boolean tryInvokeMethod( final Object instance, final String methodName, final Object... params )
	{
		try
		{
			final Class[] paramTypes = new Class[params.length];
			int i = 0;

			for( final Object o : params )
			{
				paramTypes[i++] = o.getClass();
			}

			final Method m = instance.getClass().getMethod( methodName, paramTypes );
			m.invoke( instance, params );
			return true;
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same exact-type lookup as tryInvokeMethod but returns the method's result, so a null return
	 * cannot be told apart from a failure. With no arguments paramTypes is empty and it matches a
	 * no-argument method such as build or getAccessToken.
	 */
	static Object invokeMethod( final Object instance, final String methodName, final Object... params )
	{
		try
		{
			final Class[] paramTypes = new Class[params.length];
			int i = 0;

			for( final Object o : params )
			{
				paramTypes[i++] = o.getClass();
			}

			final Method m = instance.getClass().getMethod( methodName, paramTypes );
			return m.invoke( instance, params );
		}
		catch( final InvocationTargetException e )
		{
			e.getTargetException().printStackTrace();
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Static counterpart of invokeMethod; the target passed to invoke is null.
	 */
	private static Object invokeStaticMethod( final Class clazz, final String methodName, final Object... params )
	{
		try
		{
			final Class[] paramTypes = new Class[params.length];
			int i = 0;

			for( final Object o : params )
			{
				paramTypes[i++] = o.getClass();
			}

			final Method m = clazz.getMethod( methodName, paramTypes );
			return m.invoke( null, params );
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sets public_profile as the only read permission through setPermissions(List); the parameter
	 * type is given as List.class because the runtime class returned by Arrays.asList would not
	 * match the declared parameter in an exact lookup.
	 */
	private static boolean setReadPermissions( final Object instance )
	{
		final String[] permissions = { "public_profile" };

		try
		{
			final Method m = instance.getClass().getMethod( "setPermissions", List.class );
			m.invoke( instance, Arrays.asList( permissions ) );
			return true;
		}
		catch( final Exception e )
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Wraps a raw token string in an SDK AccessToken via createFromExistingAccessToken, passing
	 * two null Date arguments, source WEB_VIEW and a null permission list; null on any failure.
	 */
	private static Object createAccessToken( final String accessToken )
	{
		try
		{
			final Class cls = loadClass( "com.facebook.AccessToken" );
			final Method m = cls.getMethod( "createFromExistingAccessToken", String.class, Date.class, Date.class, loadClass( "com.facebook.AccessTokenSource" ), List.class );
			return m.invoke( null, accessToken, null, null, getEnumConstant( "com.facebook.AccessTokenSource", "WEB_VIEW" ), null );
		}
		catch( final Exception e )
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a session for the app id from getAppId, caches it, registers the status callback,
	 * then opens it with the given token and a null callback argument. Returns the session, or
	 * null when any step fails.
	 */
	private Object openSession( final String access_token )
	{
		try
		{
			final Class builderType = loadClass( "com.facebook.Session$Builder" );
			Object builder = null;

			try
			{
				builder = builderType.getConstructor( Context.class ).newInstance( this );
			}
			catch( final Exception e )
			{
				e.printStackTrace();
			}

			if ( builder == null ) return null;
			if ( !tryInvokeMethod( builder, "setApplicationId", getAppId() ) ) return null;
			final Object session = invokeMethod( builder, "build" );
			// Caching must come before addStatusCallback, which finds the session through
			// getActiveSession.
			this.session = session;
			addStatusCallback();
			// Parameter types are spelled out because the null callback argument has no runtime
			// class for an exact lookup.
			final Method m = loadClass( "com.facebook.Session" ).getMethod( "open", loadClass( "com.facebook.AccessToken" ), loadClass( "com.facebook.Session$StatusCallback" ) );
			m.invoke( session, createAccessToken( access_token ), null );
			return session;
		}
		catch( final InvocationTargetException e )
		{
			e.getTargetException().printStackTrace();
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Handles any non-login start. Without an active session it opens one from the passed token;
	 * with one it registers the status callback and asks for the requested permissions as publish
	 * permissions. Setup failures finish with RESULT_CANCELED and an "error" message.
	 */
	final void handlePermissionsIntent()
	{
		final String access_token = getIntent().getStringExtra( "access_token" );
		final Object request = createPermissionsRequest( getIntent().getStringArrayExtra( "permissions" ) );
		if ( request == null )
		{
			final Bundle args = new Bundle();
			args.putString( "error", "Could not construct permissions request" );
			finishWithResult( Activity.RESULT_CANCELED, args );
			return;
		}
		final Object activeSession = getActiveSession();
		if ( activeSession == null )
		{
			if ( openSession( access_token ) == null )
			{
				final Bundle args = new Bundle();
				args.putString( "error", "Could not open active session" );
				finishWithResult( Activity.RESULT_CANCELED, args );
			}
		}
		else
		{
			addStatusCallback();
			tryInvokeMethod( activeSession, "requestNewPublishPermissions", request );
		}
	}

	private String accessToken;
	private long expiresAt;
	private String scopes;

	/**
	 * Gathers the active session's token, its expiry in epoch milliseconds, the scopes field and
	 * the granted permission list into a Bundle and finishes with RESULT_OK.
	 */
	final void returnSessionResult()
	{
		final Object activeSession = getActiveSession();

		accessToken = ( String )invokeMethod( activeSession, "getAccessToken" );
		final Date d = ( Date )invokeMethod( activeSession, "getExpirationDate" );
		expiresAt = d.getTime();
		final Bundle args = new Bundle();
		args.putString( "access_token", accessToken );
		args.putLong( "expires_at", expiresAt );
		args.putString( "scopes", scopes );
		final List<String> permissions = ( List<String> )invokeMethod( activeSession, "getPermissions" );
		args.putStringArray( "permissions", permissions.toArray( new String[0] ) );

		finishWithResult( Activity.RESULT_OK, args );
	}

	/**
	 * Same builder steps as openSession without opening: builds a session for the app id and
	 * caches it. Null when the builder, app id or build step fails.
	 */
	private Object createSession()
	{
		final Class builderType = loadClass( "com.facebook.Session$Builder" );
		Object builder = null;

		try
		{
			builder = builderType.getConstructor( Context.class ).newInstance( this );
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}

		if ( builder == null ) return null;
		if ( !tryInvokeMethod( builder, "setApplicationId", getAppId() ) ) return null;
		final Object session = invokeMethod( builder, "build" );
		if ( session == null ) return null;
		this.session = session;
		return session;
	}

	/**
	 * Returns true early when a callback already exists, so the session is only subscribed once.
	 * The addCallback lookup names the StatusCallback interface explicitly because the proxy's own
	 * class is a generated one that an exact lookup would not match.
	 */
	private boolean addStatusCallback()
	{
		final Object activeSession = getActiveSession();

		if ( statusCallback != null )
		{
			return true;
		}

		statusCallback = createStatusCallback();

		try
		{
			final Method m = activeSession.getClass().getMethod( "addCallback", loadClass( "com.facebook.Session$StatusCallback" ) );
			m.invoke( activeSession, statusCallback );
			return true;
		}
		catch( final InvocationTargetException e )
		{
			e.getTargetException().printStackTrace();
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Creates a dynamic proxy implementing Session.StatusCallback that forwards each call to a
	 * StatusCallbackHandler bound to this activity; null when the SDK is missing.
	 */
	private Object createStatusCallback()
	{
		final Class statusCallbackType = loadClass( "com.facebook.Session$StatusCallback" );

		if ( statusCallbackType == null ) return null;
		return Proxy.newProxyInstance(
		        statusCallbackType.getClassLoader(),
		        new java.lang.Class[] {
		                statusCallbackType
		        },
		        new StatusCallbackHandler( this ) );
	}

	/**
	 * Unregisters the proxy and clears the field so a later addStatusCallback builds a fresh one;
	 * on failure it returns false and leaves the field set.
	 */
	private boolean removeStatusCallback()
	{
		final Object activeSession = getActiveSession();

		try
		{
			final Method m = activeSession.getClass().getMethod( "removeCallback", loadClass( "com.facebook.Session$StatusCallback" ) );
			m.invoke( activeSession, statusCallback );
			statusCallback = null;
			return true;
		}
		catch( final Exception e )
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Asks the backend whether the Facebook SDK is enabled for the current game; the answer
	 * reaches the listener through SdkCheckCallback.
	 */
	public static void checkSdkEnabled( final SdkStatusListener listener )
	{
		HttpResponses.request( HttpMethod.GET, "/games/current?fields=facebook_sdk_enabled", ( HttpEntity )null, new SdkCheckCallback( listener ) );
	}

	/**
	 * True only when the Session class can be loaded.
	 */
	public static boolean isSdkAvailable()
	{
		if ( loadClass( "com.facebook.Session" ) != null )
		{
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
	{
		try
		{
			// The request code is always passed on as 0xface (64206)
			loadClass( "com.facebook.Session" ).getMethod( "onActivityResult", Activity.class, int.class, int.class, Intent.class ).invoke( getActiveSession(), this, 64206, resultCode, data );
		}
		catch( final NoSuchMethodException e1 )
		{
			e1.printStackTrace();
		}
		catch( final IllegalArgumentException e1 )
		{
			e1.printStackTrace();
		}
		catch( final IllegalAccessException e1 )
		{
			e1.printStackTrace();
		}
		catch( final InvocationTargetException e1 )
		{
			e1.getTargetException().printStackTrace();
		}
	}

	@Override
	protected void onDestroy()
	{
		// The callback is removed before the activity is marked inactive and torn down.
		removeStatusCallback();
		active = false;
		super.onDestroy();
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// requestWindowFeature only takes effect before any content view is set.
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		final String startType = getIntent().getStringExtra( "type" );

		// Any type other than "login", such as the "permissions" value from
		// startPermissionsRequest, goes to handlePermissionsIntent.
		if ( startType.equals( "login" ) )
		{
			permissionsRequested = true;
			/*
			 * New login request
			 * i) create new session if old one is closed
			 * ii) add status callback
			 * iii) open session for read
			 */
			final GalveraFacebook facebook = this;

			if ( isSessionClosed() )
			{
				if ( facebook.createSession() == null )
				{
					final Bundle args = new Bundle();
					args.putString( "error", "Could not construct new active session" );
					facebook.finishWithResult( Activity.RESULT_CANCELED, args );
					return;
				}
			}

			// The steps below form a chain: each runs only while error is false, so the first
			// failure skips the rest and ends with one "Could not open active session" result.
			if ( isSessionOpened() == false )
			{
				facebook.addStatusCallback();

				boolean error = false;
				Object openRequest = null;

				openRequest = facebook.createOpenRequest();

				if ( error == false )
				{
					error = ( openRequest == null );
				}

				if ( error == false )
				{
					// Default audience FRIENDS; a missing enum or a failed setter stops the chain.
					final Object behavior = getEnumConstant( "com.facebook.SessionDefaultAudience", "FRIENDS" );
					error = ( behavior == null ) ? true : !tryInvokeMethod( openRequest, "setDefaultAudience", behavior );
				}

				if ( error == false )
				{
					final Object behavior = getEnumConstant( "com.facebook.SessionLoginBehavior", "SSO_WITH_FALLBACK" );
					error = ( behavior == null ) ? true : !tryInvokeMethod( openRequest, "setLoginBehavior", behavior );
				}

				if ( error == false )
				{
					error = ( setReadPermissions( openRequest ) == false );
				}

				Object activeSession = null;

				if ( error == false )
				{
					activeSession = facebook.getActiveSession();
					error = ( activeSession == null );
				}

				if ( error == false )
				{
					// On success the activity stays open; finishing is left to the status callback
					// registered above.
					error = ( tryInvokeMethod( activeSession, "openForRead", openRequest ) == false );
				}

				if ( error )
				{
					final Bundle args = new Bundle();
					args.putString( "error", "Could not open active session" );
					facebook.finishWithResult( Activity.RESULT_CANCELED, args );
				}
			}
			else
			{
				/*
				 * An existing session was open, handle result for it
				 */
				facebook.returnSessionResult();
			}
		}
		else
		{
			handlePermissionsIntent();
		}
	}

	/**
	 * Starts the activity with type "permissions", the token and the requested permissions as
	 * extras; the result is delivered through PermissionsCallbackWrapper.
	 */
	public static void startPermissionsRequest( final String accessToken, final String[] permissions, final PermissionsCallback callback )
	{
		final Intent intent = new Intent( ActivityHolder.getContext(), GalveraFacebook.class );
		intent.putExtra( "type", "permissions" );
		intent.putExtra( "access_token", accessToken );
		intent.putExtra( "permissions", permissions );

		ActivityLauncher.launchWithCallback( intent, new PermissionsCallbackWrapper( callback ) );
	}

	/**
	 * Starts the activity with type "login"; the result is delivered through LoginCallbackWrapper.
	 */
	public static void startLogin( final LoginResultListener listener )
	{
		final Intent intent = new Intent( ActivityHolder.getContext(), GalveraFacebook.class );
		intent.putExtra( "type", "login" );
		ActivityLauncher.launchWithCallback( intent, new LoginCallbackWrapper( listener ) );
	}
}
