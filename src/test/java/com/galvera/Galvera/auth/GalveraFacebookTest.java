package com.galvera.Galvera.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.Session;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraWebAppBridge;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.socialnetworks.GalveraFacebook;
import com.galvera.Galvera.communication.socialnetworks.LoginListener;
import com.galvera.Galvera.communication.socialnetworks.PermissionsListener;
import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;
import com.galvera.Galvera.view.GalveraSocialActivity;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * Facebook sign-in through GalveraFacebook, which reaches the Facebook SDK by reflection (here the
 * stand-in in stubs/com/facebook: cancelled unless the test signs a user in).
 */
@RunWith(GalveraTestRunner.class)
public class GalveraFacebookTest {
    private Activity game;

    static final class Login implements LoginListener {
        SocialNetwork network;
        String token;
        long expiration;
        Exception error;

        public void onSuccess(SocialNetwork network, String token, long expiration, String scopes) {
            this.network = network;
            this.token = token;
            this.expiration = expiration;
        }

        public void onError(SocialNetwork network, Exception e) {
            this.network = network;
            this.error = e;
        }
    }

    static final class Permissions implements PermissionsListener {
        List accepted;
        Exception error;

        public void onSuccess(List accepted) {
            this.accepted = accepted;
        }

        public void onError(Exception e) {
            this.error = e;
        }
    }

    @Before
    public void setUp() {
        Session.resetForTest();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(game, null);
    }

    @After
    public void tearDown() {
        Session.resetForTest();
    }

    /** Runs the Facebook activity that the last start asked for until it has answered. */
    private Activity runFacebookActivity() {
        Intent started = shadowOf(game).getNextStartedActivity();
        assertNotNull("GalveraFacebook was not started", started);
        assertEquals(GalveraFacebook.class.getName(), started.getComponent().getClassName());
        // on a device only an activity that the manifest declares can be started
        assertNotNull(game.getPackageManager().resolveActivity(started, 0));
        Activity facebook = Robolectric.buildActivity(GalveraFacebook.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(facebook.isFinishing());
        return facebook;
    }

    @Test
    public void loginIsCancelledWhenNobodySignsIn() {
        assertTrue(GalveraFacebook.isFacebookSdkAvailable());
        Login login = new Login();
        GalveraFacebook.startLogin(login);
        runFacebookActivity();

        assertEquals(SocialNetwork.FACEBOOK, login.network);
        assertNull(login.token);
        assertEquals("User cancelled", login.error.getMessage());
    }

    @Test
    public void loginReturnsTheSignedInUsersToken() {
        Date expires = new Date(1900000000000L);
        Session.signInForTest("fb-token-1", expires, Arrays.asList("public_profile"));
        Login login = new Login();
        GalveraFacebook.startLogin(login);
        runFacebookActivity();

        assertNull(login.error);
        assertEquals("fb-token-1", login.token);
        assertEquals(expires.getTime(), login.expiration);
    }

    @Test
    public void theLoginScreensResultReachesTheSdksOwnSession() {
        // A session the game opened before: GalveraFacebook logs in on it and keeps none of its own.
        Session.setActiveSession(new Session.Builder(game).setApplicationId("fb-app").build());
        Login login = new Login();
        GalveraFacebook.startLogin(login);
        Intent started = shadowOf(game).getNextStartedActivity();
        Activity facebook = Robolectric.buildActivity(GalveraFacebook.class, started).setup().get();
        shadowOf(facebook).callOnActivityResult(0xFACE, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(facebook.isFinishing());
        assertEquals("User cancelled", login.error.getMessage());
    }

    @Test
    public void permissionsAreGrantedOnlyWhenTheUserAllowsThem() {
        Permissions refused = new Permissions();
        GalveraFacebook.startPermissionsRequest("fb-token-1", new String[] {"publish_actions"}, refused);
        runFacebookActivity();
        assertNull(refused.accepted);
        assertEquals("User cancelled", refused.error.getMessage());

        Session.resetForTest();
        Session.signInForTest("fb-token-1", null, Arrays.asList("publish_actions"));
        Permissions granted = new Permissions();
        GalveraFacebook.startPermissionsRequest("fb-token-1", new String[] {"publish_actions"}, granted);
        runFacebookActivity();
        assertNull(granted.error);
        assertEquals(Arrays.asList("publish_actions"), granted.accepted);
    }

    @Test
    public void theWebAppsFacebookLoginHearsTheAnswer() {
        ViewLauncher.openSocial("/feed", OpenType.NEW_ACTIVITY, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        GalveraSocialActivity social = Robolectric.buildActivity(GalveraSocialActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) social.findViewById(R.id.galveraSocialLayoutWebView);
        GalveraWebAppBridge bridge = (GalveraWebAppBridge) shadowOf(webView).getJavascriptInterface("everyplaynative");

        assertTrue(bridge.trigger("social_network_login", "{\"type\":\"facebook\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent login = shadowOf(social).peekNextStartedActivityForResult().intent;
        Activity facebook = runFacebookActivity();
        shadowOf(social).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("social_network_login:facebook"));
        assertTrue(script, script.contains("User cancelled"));
    }
}
