package com.galvera.Galvera.account;

import static com.galvera.Galvera.communication.CommTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.CommTestSupport;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.apiserver.ApiServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GalveraTestRunner.class)
public class AccountManagerTest {
    private ApiServer server;
    private SharedPreferences prefs;
    private Account loggedIn;
    private Exception loginError;

    private final LoginListener login = new LoginListener() {
        public boolean onLogin(Account account) {
            loggedIn = account;
            return true;
        }

        public boolean onError(Exception error) {
            loginError = error;
            return true;
        }
    };

    @Before
    public void start() throws Exception {
        server = new ApiServer().pointSdkAtMe();
        Activity host = CommTestSupport.attachHostActivity();
        prefs = host.getSharedPreferences("EpAccountPrefsFile", 0);
        prefs.edit().clear().commit();
        AccountManager.currentAccount = null;
        ClientConfig.clientId = "game-client";
        ClientConfig.clientSecret = "game-secret";
        server.setClient("game-client", "game-secret");
    }

    @After
    public void stop() {
        server.stop();
        AccountManager.currentAccount = null;
    }

    @Test
    public void theAccountIsLoadedFromStorageAndLogoutClearsIt() throws Exception {
        prefs.edit().putString("data", "{\"access_token\":\"tok-1\",\"scopes\":[\"basic\"],"
            + "\"user\":{\"id\":7,\"username\":\"ann\"}}").commit();
        final Account[] loggedOut = new Account[1];
        AccountManager.addLogoutListener(new LogoutListener() {
            public boolean onLogout(Account account) {
                loggedOut[0] = account;
                return true;
            }
        });

        AccountManager.load();
        assertTrue(AccountManager.isLoggedIn());
        assertEquals("tok-1", AccountManager.getCurrent().accessToken);
        assertEquals("ann", AccountManager.getCurrent().user.username);

        AccountManager.logout();
        assertFalse(AccountManager.isLoggedIn());
        assertEquals("tok-1", loggedOut[0].accessToken);
        assertEquals("", prefs.getString("data", null));
        AccountManager.load();
        assertNull(AccountManager.getCurrent());
    }

    @Test
    public void aPasswordGrantSignsInSavesTheAccountAndAuthorizesLaterRequests() throws Exception {
        server.addAccount("bob", "secret-pw");
        server.addConnection("bob", "facebook");
        AccountManager.addLoginListener(login);

        AccountManager.requestAccessToken("bob", "secret-pw");
        await("the login", () -> loggedIn != null);

        assertEquals("bob", loggedIn.user.username);
        ApiServer.Request me = server.requests("/api/me").get(0);
        assertEquals(loggedIn.accessToken, me.query.get("access_token"));
        assertEquals("game-client", me.query.get("client_id"));
        JSONObject saved = new JSONObject(prefs.getString("data", ""));
        assertEquals(loggedIn.accessToken, saved.getString("access_token"));
        assertEquals("bob", saved.getJSONObject("user").getString("username"));

        final boolean[] connected = new boolean[1];
        AccountManager.connectService("Facebook", new ConnectionListener() {
            public void onConnected() {
                connected[0] = true;
            }

            public void onError(Exception error) {
            }
        });
        await("the connection check", () -> connected[0]);
        ApiServer.Request connections = server.requests("/api/me/connections").get(0);
        assertEquals("Bearer " + loggedIn.accessToken, connections.authorization);
        assertNull(connections.query.get("client_id"));
    }

    @Test
    public void anUnknownDeviceUserIsCreatedThenSignedIn() throws Exception {
        AccountManager.whenLoggedIn(true, login);
        await("the login", () -> loggedIn != null);

        assertEquals(DeviceIds.getAndroidId(), loggedIn.user.username);
        List<ApiServer.Request> verified = server.requests("/app/verified");
        assertEquals(2, verified.size());
        assertEquals(DeviceIds.getAndroidId(), verified.get(0).query.get("identifier"));
        assertEquals(1, server.requests("/api/users").size());
        assertTrue(AccountManager.isLoggedIn());
    }

    @Test
    public void aRejectedPasswordOrBadJsonReachesTheLoginListenerAsAnError() throws Exception {
        server.addAccount("bob", "secret-pw");
        AccountManager.addLoginListener(login);
        AccountManager.requestAccessToken("bob", "wrong");
        await("the rejection", () -> loginError != null);
        assertEquals("invalid_grant", loginError.getMessage());

        loginError = null;
        server.breakJson("/api/me");
        AccountManager.addLoginListener(login);
        AccountManager.requestAccessToken("bob", "secret-pw");
        await("the bad profile", () -> loginError != null);
        assertNull(loggedIn);
        assertFalse(AccountManager.isLoggedIn());
        assertEquals("", prefs.getString("data", ""));
    }
}
