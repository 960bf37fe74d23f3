/*
 * Keeps the process-wide signed-in Account in static state, persists it as JSON in private
 * SharedPreferences, and tells registered login and logout listeners when it changes. Login can
 * start from saved data (load), from verification of the device identifier (ensureLogin), from a
 * browser auth screen (loginWithBrowser) or from a password grant. Listeners can be one-shot or
 * repeating: one that returns true from its callback is removed, and one that returns false stays
 * for the next event. Loading and saving use the current activity from GalveraActivityCallbacks as
 * the Context.
 */
package com.galvera.Galvera.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.StringListener;
import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.Screen;

import java.util.ArrayList;
import java.util.ListIterator;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeveloperTools {

  /**
   * Listeners waiting for login; each one stays in the list until its onLogin or onError returns
   * true.
   */
  private static ArrayList<LoginListener> loginListeners = new ArrayList<LoginListener>();
  private static ArrayList<LogoutListener> logoutListeners = new ArrayList<LogoutListener>();

  /**
   * Current account, or null when logged out; isLoggedIn only checks this field.
   */
  static Account account;

  public static void load() {
    Context ctx = GalveraActivityCallbacks.getCurrentActivity();

    // Uses the same preferences file and "data" key that save writes; an empty string there means
    // no stored account.
    SharedPreferences prefs = ctx.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
    String accountData = prefs.getString("data", "");

    if(accountData == null || accountData.length() == 0) {
      return;
    }

    try {
      JSONObject loadedAccount = new JSONObject(accountData);
      account = new Account(loadedAccount);
      // Login listeners hear about an account restored from storage the same way as about a fresh
      // login.
      notifyLoginListeners(null);
    } catch (JSONException e) {
      // Stored text that is not valid account JSON leaves the user logged out; the entry stays in
      // preferences until the next save.
      account = null;
    }
  }

  public static Account getAccount() {
    return account;
  }

  /**
   * The field is set before notifying, so listeners that read getAccount or isLoggedIn already see
   * the new value.
   */
  public static void setAccount(Account newValue) {
    account = newValue;
    notifyLoginListeners(null);
    save();
  }

  public static void addLoginListener(LoginListener listener) {
    loginListeners.add(listener);
  }

  public static void removeLoginListener(LoginListener listener) {
    loginListeners.remove(listener);
  }

  public static void addLogoutListener(LogoutListener listener) {
    logoutListeners.add(listener);
  }

  public static void removeLogoutListener(LogoutListener listener) {
    logoutListeners.remove(listener);
  }

  public static boolean isLoggedIn() {
    return account != null;
  }

  /**
   * The account is cleared and saved before listeners run, so a listener sees the logged-out state
   * while still receiving the previous account as its argument.
   */
  public static void logout() {
    Account accountCopy = account;
    account = null;

    save();
    CookieManager.getInstance().removeAllCookie();

    synchronized (logoutListeners) {
      ListIterator<LogoutListener> logoutIterator = DeveloperTools.logoutListeners.listIterator();

      while (logoutIterator.hasNext()) {

        LogoutListener logoutListener = logoutIterator.next();
        // Returning true from onLogout unregisters that listener; the removal goes through the
        // iterator so the walk over the list continues.
        if (logoutListener.onLogout(accountCopy)) {
          logoutIterator.remove();
        }
      }
    }
  }

  /**
   * Sends a GET to connect/verify/reset with the device's Android ID as identifier. The listener
   * ignores progress, failure and success, so callers learn nothing about the outcome.
   */
  public static void resetVerification() {

    String userId = DeviceIds.getAndroidId();

    String reqUrl = HttpHelper.joinUrl(Config.getConfigValue("kGalveraAppAPIURLKey"), "connect/verify/reset");
    reqUrl = HttpHelper.appendParam(reqUrl, "identifier", userId);

    HttpHelper.executeWithEntity(HttpMethod.GET, reqUrl, (HttpEntity) null, new StringListener() {

      @Override
      public void onProgress(long current) {}

      @Override
      public void onFailure(Exception e) {}

      @Override
      public void onSuccess(Object o) {}
    });
  }

  /**
   * Has the same request shape as verifyIdentifier, but always for this device's Android ID, and
   * the response is discarded.
   */
  public static void checkVerified() {

    String userId = DeviceIds.getAndroidId();

    String reqUrl = HttpHelper.joinUrl(Config.getConfigValue("kGalveraAppAPIURLKey"), "verified");
    reqUrl = HttpHelper.appendParam(reqUrl, "identifier", userId);

    HttpHelper.executeWithEntity(HttpMethod.GET, reqUrl, (HttpEntity) null, new ApiCallback() {

      @Override
      public void onSuccess(Object o) {

      }

      @Override
      public void onProgress(long current) {}
      @Override
      public void onFailure(Exception e) {}
    });
  }

  /**
   * The response goes to VerifiedUserCallback, which receives the identifier and whether this is a
   * login attempt.
   */
  static void verifyIdentifier(String identifier, boolean isLogin) {
    String reqUrl = HttpHelper.joinUrl(Config.getConfigValue("kGalveraAppAPIURLKey"), "verified");
    reqUrl = HttpHelper.appendParam(reqUrl, "identifier", identifier);

    HttpHelper.executeWithEntity(HttpMethod.GET, reqUrl, (HttpEntity) null, new VerifiedUserCallback(isLogin, identifier));
  }

  /**
   * If an account is present, the listener is called at once and never registered, so its return
   * value is ignored. Otherwise it waits in the list while the device's Android ID is verified,
   * with promptIfNotVerified passed on as the login flag.
   */
  public static void ensureLogin(boolean promptIfNotVerified, LoginListener listener) {

    if(account != null) {
      listener.onLogin(account);
      return;
    }

    addLoginListener(listener);
    verifyIdentifier(DeviceIds.getAndroidId(), promptIfNotVerified);
  }

  /**
   * A non-null exception goes to each listener's onError; null sends the current account to
   * onLogin. Example: with two listeners returning true and false, after a login the first is
   * dropped and the second stays for the next event.
   */
  static void notifyLoginListeners(Exception exception) {

    synchronized (loginListeners) {
      ListIterator<LoginListener> loginIterator = DeveloperTools.loginListeners.listIterator();
      while (loginIterator.hasNext()) {

        LoginListener loginListener = loginIterator.next();

        if (exception != null) {
          if(loginListener.onError(exception)) {
            loginIterator.remove();
          }
        } else {
          if (loginListener.onLogin(account)) {
            loginIterator.remove();
          }
        }
      }
    }
  }

  /**
   * Writes the account JSON, or an empty string when logged out, which load treats as no account.
   * commit writes synchronously before returning.
   */
  public static void save() {
    String accountData = "";

    if (isLoggedIn()) {
      accountData = account.toJson().toString();
    }
    Context ctx = GalveraActivityCallbacks.getCurrentActivity();

    SharedPreferences prefs = ctx.getSharedPreferences("EpAccountPrefsFile", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("data", accountData);
    editor.commit();
  }

  /**
   * Uses the same immediate-callback shortcut as ensureLogin. Otherwise it opens the auth screen
   * with the client id, secret and redirect URI from ClientConfig, and LoginAuthCallback turns the
   * screen's result into listener notifications.
   */
  public static void loginWithBrowser(LoginListener listener) {

    if(account != null) {
      listener.onLogin(account);
      return;
    }

    addLoginListener(listener);

    Intent openAuth = ActivityHelper.createIntent(Screen.AUTH);

    openAuth.putExtra("client_secret", ClientConfig.clientSecret);
    openAuth.putExtra("client_id", ClientConfig.clientId);
    openAuth.putExtra("redirect_uri", ClientConfig.redirectUri);

    ActivityHelper.startActivityWithCallback(openAuth, new LoginAuthCallback());
  }

  /**
   * When logged out, starts a browser login with a one-shot listener that calls this method again
   * after login, or hands a login error to the ConnectionListener. Once logged in,
   * ConnectionCheckCallback handles the /me/connections response for the given service.
   */
  public static void fetchConnections(final String service, final ConnectionListener callback) {

    if(!DeveloperTools.isLoggedIn()) {

      DeveloperTools.loginWithBrowser(new LoginListener() {

        @Override
        public boolean onLogin(Account account) {
          DeveloperTools.fetchConnections(service, callback);
          return true;
        }

        @Override
        public boolean onError(Exception e) {
          callback.onError(e);
          return true;
        }
      });
      return;
    }

    HttpHelper.executeWithEntity(HttpMethod.GET, "/me/connections", (HttpEntity) null, new ConnectionCheckCallback(service, callback));
  }

  /**
   * POSTs the identifier as JSON to /users, and CreateUserCallback gets the same identifier for
   * the response.
   */
  static void createUser(String identifier) {
    JSONObject params = new JSONObject();

    try {
      params.put("identifier", identifier);
    } catch (JSONException e) {
      // ignored
    }

    HttpHelper.executeJson(HttpMethod.POST, "/users", params, new CreateUserCallback(identifier));
  }

  /**
   * Builds an OAuth 2 password-grant body with the app's client credentials and posts it to the
   * URL stored under kGalveraAccessTokenURLKey; AccessTokenCallback handles the token response.
   */
  static void loginWithPassword(String username, String password) {
    JSONObject params = new JSONObject();

    try {
      params.put("grant_type", "password");
      params.put("username", username);
      params.put("password", password);
      params.put("client_id", ClientConfig.clientId);
      params.put("client_secret", ClientConfig.clientSecret);
    } catch (JSONException e) {
      // ignored
    }

    HttpHelper.executeJson(HttpMethod.POST, Config.getConfigValue("kGalveraAccessTokenURLKey"), params, new AccessTokenCallback());
  }

  /**
   * Opens the add-connection screen for the service with a fixed redirect URI; its result code
   * reaches the ConnectionListener through ConnectionAuthCallback.
   */
  static void openConnectionAuth(String service, ConnectionListener callback) {

    Intent openConnection = ActivityHelper.createIntent(Screen.ADD_CONNECTION);

    openConnection.putExtra("service", service);
    openConnection.putExtra("redirect_uri", "x-galvera://connection");

    ActivityHelper.startActivityWithCallback(openConnection, new ConnectionAuthCallback(callback, service));
  }
}
