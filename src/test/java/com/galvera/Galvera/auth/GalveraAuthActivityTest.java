package com.galvera.Galvera.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.ConnectionListener;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.view.auth.GalveraAddConnectionActivity;
import com.galvera.Galvera.view.auth.GalveraAuthActivity;
import com.galvera.apiserver.ApiServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Signing in: authorizeUser opens the sign-in page, its redirect's code is exchanged with the
 * API server (stand-in) for a token, and the account comes from /me.
 */
@RunWith(GalveraTestRunner.class)
public class GalveraAuthActivityTest {
    private static final String REDIRECT_URI = "x-galvera-test://authorized";

    private ApiServer server;
    private Activity game;
    private final GameListener listener = new GameListener();

    @Before
    public void setUp() throws Exception {
        server = new ApiServer().pointSdkAtMe();
        server.setClient("client-1", "secret-1");
        server.addAccount("alice", "pw");
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(game, listener);
        if (AccountManager.isLoggedIn()) {
            AccountManager.logout();
        }
        listener.accountChanges = 0;
        Galvera.configureGalvera("client-1", "secret-1", REDIRECT_URI);
    }

    @After
    public void tearDown() {
        if (AccountManager.isLoggedIn()) {
            AccountManager.logout();
        }
        server.stop();
    }

    private GalveraAuthActivity openSignIn() {
        Galvera.authorizeUser();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertNotNull("authorizeUser started no activity", started);
        assertEquals(GalveraAuthActivity.class.getName(), started.getComponent().getClassName());
        GalveraAuthActivity auth = Robolectric.buildActivity(GalveraAuthActivity.class, started).setup().get();
        Uri page = Uri.parse(shadowOf(webViewOf(auth)).getLastLoadedUrl());
        assertEquals("code", page.getQueryParameter("response_type"));
        assertEquals("client-1", page.getQueryParameter("client_id"));
        assertEquals(REDIRECT_URI, page.getQueryParameter("redirect_uri"));
        return auth;
    }

    private static WebView webViewOf(Activity auth) {
        return (WebView) auth.findViewById(R.id.galveraAuthWebView);
    }

    /** The sign-in page redirects the web view; the page's client must take the redirect. */
    private static void redirect(Activity auth, String url) {
        WebView webView = webViewOf(auth);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRedirectWithAnErrorLeavesNoToken() throws Exception {
        GalveraAuthActivity auth = openSignIn();
        redirect(auth, REDIRECT_URI + "?error=access_denied");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(auth.isFinishing());
        assertEquals(1, shadowOf(auth).getResultCode());
        assertNull(Galvera.getAccessToken());
        assertEquals(0, listener.accountChanges);
        assertEquals(0, server.requests("/app/apiv2/auth/oauth/access_token").size());
    }

    @Test
    public void aCodeTheServerRefusesLeavesNoToken() throws Exception {
        final GalveraAuthActivity auth = openSignIn();
        redirect(auth, REDIRECT_URI + "?code=not-issued");
        waitFor(() -> auth.isFinishing());

        assertEquals(1, shadowOf(auth).getResultCode());
        assertNull(Galvera.getAccessToken());
        assertEquals(0, listener.accountChanges);
    }

    @Test
    public void closingTheSignInPageCancelsWithoutAToken() throws Exception {
        GalveraAuthActivity auth = openSignIn();
        auth.findViewById(R.id.galveraAuthTopBar).findViewById(R.id.socialTopBarCloseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(auth.isFinishing());
        assertEquals(0, shadowOf(auth).getResultCode());
        assertNull(Galvera.getAccessToken());
        assertEquals(0, server.requests("/app/apiv2/auth/oauth/access_token").size());
    }

    @Test
    public void authorizeUserBeforeAnActivityIsTrackedOpensNothing() throws Exception {
        Field current = GalveraActivityCallbacks.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        Object tracked = current.get(null);
        current.set(null, null);
        try {
            Galvera.authorizeUser();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(game).getNextStartedActivity());
        } finally {
            current.set(null, tracked);
        }
    }

    /** Signs alice in through the sign-in page, as authorizeUser does for a game. */
    private String signIn() throws Exception {
        GalveraAuthActivity auth = openSignIn();
        redirect(auth, REDIRECT_URI + "?code=" + server.issueCode("alice"));
        waitFor(() -> Galvera.getAccessToken() != null);
        assertTrue(auth.isFinishing());
        assertEquals(2, shadowOf(auth).getResultCode());
        return Galvera.getAccessToken();
    }

    @Test
    public void authorizeUserSignsInWithTheCodeOfTheRedirect() throws Exception {
        String token = signIn();

        assertNotNull(token);
        assertEquals(token, server.requests("/api/me").get(0).query.get("access_token"));
        assertEquals(1, listener.accountChanges);

        Galvera.deauthorizeUser();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Galvera.getAccessToken());
        assertEquals(2, listener.accountChanges);
    }

    @Test
    public void addConnectionLinksTheServiceThroughItsAuthorizePage() throws Exception {
        signIn();
        GalveraActivityCallbacks.attach(game, listener);
        final Connection twitter = new Connection();
        AccountManager.connectService("twitter", twitter);
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(GalveraAddConnectionActivity.class.getName(), started.getComponent().getClassName());

        final GalveraAddConnectionActivity add = Robolectric.buildActivity(GalveraAddConnectionActivity.class, started).setup().get();
        waitFor(() -> shadowOf(webViewOf(add)).getLastLoadedUrl() != null);
        assertTrue(shadowOf(webViewOf(add)).getLastLoadedUrl().startsWith(server.url() + "/connect/twitter"));

        redirect(add, "x-galvera://connection?success=1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(add).getResultCode());
        assertTrue(twitter.connected);
        assertNull(twitter.error);
    }

    static final class Connection implements ConnectionListener {
        boolean connected;
        Exception error;

        public void onConnected() {
            connected = true;
        }

        public void onError(Exception e) {
            error = e;
        }
    }
}
