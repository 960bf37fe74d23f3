/*
 * Keeps the single current account in static state and drives each way of getting one: restoring
 * it from shared preferences, asking the server for the user verified for this device's Android
 * ID, the auth screen, and fetching the user for a new access token. Login listeners wait in a
 * list and are told of success or error through notifyLoginListeners, while logout listeners get
 * the previous account. Both lists drop a listener whose callback returns true. Changes go through
 * persist, which stores the JSON form, or an empty string when logged out, under one preferences
 * key.
 */
package com.galvera.Galvera.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.Screen;

public final class AccountManager
{
	/**
	 * Notification walks these lists with a live iterator, so a callback that adds or removes
	 * listeners here while it runs may cause a ConcurrentModificationException.
	 */
	private static ArrayList	loginListeners	= new ArrayList<LoginListener>();
	private static ArrayList	logoutListeners	= new ArrayList<LogoutListener>();
	/**
	 * Null means logged out.
	 */
	static Account				currentAccount;

	/**
	 * An empty stored value, which logout also leaves behind, changes nothing. Unreadable JSON
	 * sets the account to null without telling any listener, while a good parse notifies login
	 * listeners at once.
	 */
	public static void load()
	{
		final SharedPreferences prefs = DeviceInfo.getCurrentActivity()
				.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);

		final String encodedAccountData = prefs.getString("data", "");
		if (encodedAccountData == null || encodedAccountData.length() == 0)
		{}
		else
		{
			try
			{
				final JSONObject accountData = new JSONObject(
						encodedAccountData);
				currentAccount = new Account(accountData);
				notifyLoginListeners((Exception) null);
			}
			catch (final JSONException e)
			{
				currentAccount = null;
			}
		}
	}

	/**
	 * Listeners are notified before persist runs, so they already see the new account through
	 * getCurrent while the stored copy still holds the old one.
	 */
	public static void setAccount(final Account account)
	{
		currentAccount = account;
		notifyLoginListeners((Exception) null);
		persist();
	}

	public static Account getCurrent()
	{
		return currentAccount;
	}

	public static void addLoginListener(final LoginListener loginListener)
	{
		loginListeners.add(loginListener);
	}

	public static void removeLoginListener(final LoginListener loginListener)
	{
		loginListeners.remove(loginListener);
	}

	public static void addLogoutListener(final LogoutListener logoutListener)
	{
		logoutListeners.add(logoutListener);
	}

	public static void removeLogoutListener(final LogoutListener logoutListener)
	{
		logoutListeners.remove(logoutListener);
	}

	public static boolean isLoggedIn()
	{
		return currentAccount != null;
	}

	/**
	 * The account is cleared and persisted before logout listeners run, so they see isLoggedIn
	 * false and get the previous account, possibly null, as their argument.
	 */
	public static void logout()
	{
		final Account lastAccount = currentAccount;
		currentAccount = null;
		persist();

		// Clear WebView cookies
		CookieManager.getInstance().removeAllCookie();

		synchronized (logoutListeners)
		{
			final ListIterator itr = logoutListeners.listIterator();
			while (itr.hasNext())
			{
				if (((LogoutListener) itr.next()).onLogout(lastAccount))
				{
					itr.remove();
				}
			}
		}
	}

	/**
	 * Sends a bodiless GET to the configured API URL joined with connect/verify/reset, with the
	 * Android ID as the identifier parameter.
	 */
	public static void resetVerification()
	{
		final String identifier = DeviceIds.getAndroidId();
		String apiUrl = HttpHelper.joinUrl(
				Config.getConfigValue("kGalveraAppAPIURLKey"), "connect/verify/reset");
		apiUrl = HttpHelper.appendParam(apiUrl, "identifier", identifier);
		HttpHelper.executeWithEntity(HttpMethod.GET, apiUrl, (HttpEntity) null,
				new ResetVerificationCallback());
	}

	public static void checkVerified()
	{
		final String identifier = DeviceIds.getAndroidId();
		String apiUrl = HttpHelper.joinUrl(
				Config.getConfigValue("kGalveraAppAPIURLKey"), "verified");
		apiUrl = HttpHelper.appendParam(apiUrl, "identifier", identifier);
		new StringBuilder("Trying to retreive user: ").append(apiUrl).toString();
		HttpHelper.executeWithEntity(HttpMethod.GET, apiUrl, (HttpEntity) null,
				new CheckVerifiedCallback());
	}

	/**
	 * The create flag and identifier go to VerifiedUserCallback. whenLoggedIn passes its
	 * autoCreate here, and refreshVerifiedUser passes false.
	 */
	private static void requestVerifiedUser(final String identifier,
			final boolean create)
	{
		String apiUrl = HttpHelper.joinUrl(
				Config.getConfigValue("kGalveraAppAPIURLKey"), "verified");
		apiUrl = HttpHelper.appendParam(apiUrl, "identifier", identifier);
		new StringBuilder("Trying to retreive user: ").append(apiUrl).toString();
		HttpHelper.executeWithEntity(HttpMethod.GET, apiUrl, (HttpEntity) null,
				new VerifiedUserCallback(create, identifier));
	}

	/**
	 * With an account present, the listener is called directly and never registered, so its return
	 * value is ignored.
	 */
	public static void whenLoggedIn(final boolean autoCreate,
			final LoginListener loginListener)
	{
		if (getCurrent() != null)
		{
			loginListener.onLogin(getCurrent());
		}
		else
		{
			addLoginListener(loginListener);
			requestVerifiedUser(DeviceIds.getAndroidId(), autoCreate);
		}
	}

	/**
	 * A non-null error goes to onError. Null means success and sends currentAccount to onLogin. A
	 * true return removes that listener, while false keeps it for the next notification.
	 */
	static void notifyLoginListeners(final Exception error)
	{
		synchronized (loginListeners)
		{
			final ListIterator itr = loginListeners.listIterator();
			while (itr.hasNext())
			{
				final LoginListener listener = (LoginListener) itr.next();
				if (error != null)
				{
					if (listener.onError(error))
					{
						itr.remove();
					}
				}
				else
				{
					if (listener.onLogin(currentAccount))
					{
						itr.remove();
					}
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the value is stored before the method returns.
	 */
	public static void persist()
	{
		String encodedAccount = "";
		if (isLoggedIn())
		{
			encodedAccount = currentAccount.toJson().toString();
		}

		final String encodedAccountData = encodedAccount;
		new StringBuilder("Persisting account data to device: ").append(
				encodedAccountData).toString();
		final SharedPreferences prefs = DeviceInfo.getCurrentActivity()
				.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("data", encodedAccountData);
		editor.commit();
	}

	/**
	 * LoginAuthCallback receives the AUTH screen's result, while the listener waits in the login
	 * list for the notification.
	 */
	public static void startAuthFlow(final LoginListener loginListener)
	{
		if (AccountManager.getCurrent() != null)
		{
			loginListener.onLogin(AccountManager.getCurrent());
		}
		else
		{
			AccountManager.addLoginListener(loginListener);

			Intent authIntent;
			authIntent = ActivityHelper.createIntent(Screen.AUTH);
			authIntent.putExtra("client_secret", ClientConfig.clientSecret);
			authIntent.putExtra("client_id", ClientConfig.clientId);
			authIntent.putExtra("redirect_uri", ClientConfig.redirectUri);
			ActivityHelper.startActivityWithCallback(authIntent,
					new LoginAuthCallback());
		}
	}

	/**
	 * When logged out, the request is parked in a PendingServiceConnect and comes back here after
	 * login. Otherwise the connections list decides between reporting the service as connected and
	 * opening the connection screen.
	 */
	public static void connectService(final String service,
			final ConnectionListener listener)
	{
		if (AccountManager.isLoggedIn() == false)
		{
			final PendingServiceConnect pending = new PendingServiceConnect(
					service, listener);
			AccountManager.startAuthFlow(pending);
			return;
		}
		final String apiUrl = "/me/connections";
		HttpHelper.executeWithEntity(HttpMethod.GET, apiUrl, (HttpEntity) null,
				new ConnectionCheckCallback(service, listener));
	}

	static void fetchAccount(final String token)
	{
		HttpHelper.executeWithEntity(HttpMethod.GET,
				HttpHelper.appendParam("/me", "access_token", token),
				(HttpEntity) null, new AccountFetchCallback(token));
	}

	static void refreshVerifiedUser(final String identifier)
	{
		requestVerifiedUser(identifier, false);
	}

	/**
	 * The body is only {"identifier": ...}; CreateUserCallback keeps the identifier for the reply.
	 */
	static void createUser(final String identifier)
	{
		final JSONObject userData = new JSONObject();
		try
		{
			userData.put("identifier", identifier);
		}
		catch (final JSONException e)
		{}
		HttpHelper.executeJson(HttpMethod.POST, "/users", userData,
				new CreateUserCallback(identifier));
	}

	/**
	 * Uses a password grant with the client id and secret, posted to the configured token URL.
	 */
	static void requestAccessToken(final String username, final String password)
	{
		final JSONObject tokenRequest = new JSONObject();
		try
		{
			tokenRequest.put("grant_type", "password");
			tokenRequest.put("username", username);
			tokenRequest.put("password", password);
			tokenRequest.put("client_id", ClientConfig.clientId);
			tokenRequest.put("client_secret", ClientConfig.clientSecret);
		}
		catch (final JSONException e)
		{}
		HttpHelper.executeJson(HttpMethod.POST,
				Config.getConfigValue("kGalveraAccessTokenURLKey"), tokenRequest,
				new AccessTokenCallback());
	}

	static void openConnectionScreen(final String service,
			final ConnectionListener listener)
	{
		Intent authIntent;
		authIntent = ActivityHelper.createIntent(Screen.ADD_CONNECTION);
		authIntent.putExtra("service", service);
		authIntent.putExtra("redirect_uri", "x-galvera://connection");
		ActivityHelper.startActivityWithCallback(authIntent,
				new ConnectionResultListener(listener, service));
	}
}
