package com.galvera.Galvera.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.browser.GalveraBrowserActivity;
import com.galvera.Galvera.view.browser.GalveraBrowserCloseJavascriptInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The in-app browser: it loads the page it is opened with and reports how it was closed (50006
 * with the page's data from its window.close, 50005 from the close button).
 */
@RunWith(GalveraTestRunner.class)
public class GalveraBrowserActivityTest {
    private static final String PAGE = "https://example.org/galvera/help";

    private Activity game;
    private final Result result = new Result();

    static final class Result implements ActivityResultListener {
        int code = -1;
        Bundle data;

        public void onActivityResult(int resultCode, Intent intent, Bundle extras) {
            code = resultCode;
            data = extras;
        }
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(game, null);
    }

    private GalveraBrowserActivity openBrowser() {
        ViewLauncher.openUrl(PAGE, OpenType.NEW_ACTIVITY, true, false, result);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertNotNull("openUrl started no activity", started);
        assertEquals(GalveraBrowserActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(GalveraBrowserActivity.class, started).setup().get();
    }

    @Test
    public void loadsThePageAndClosesFromItsJavascript() {
        GalveraBrowserActivity browser = openBrowser();
        WebView webView = (WebView) browser.findViewById(R.id.galveraBrowserWebView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());

        GalveraBrowserCloseJavascriptInterface window =
                (GalveraBrowserCloseJavascriptInterface) shadowOf(webView).getJavascriptInterface("ext_window");
        window.close("{\"shared\":true}");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(browser.isFinishing());
        assertEquals(50006, shadowOf(browser).getResultCode());
        assertEquals(50006, result.code);
        assertEquals("{\"shared\":true}", result.data.getString("data"));
    }

    @Test
    public void leavingWithoutThePageReportsTheLastUrl() {
        GalveraBrowserActivity browser = openBrowser();
        browser.finish();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(50005, result.code);
        assertEquals(PAGE, result.data.getString("end_url"));
    }

    @Test
    public void theAccessTokenGoesOnlyToGalveraPagesOverHttps() throws Exception {
        AccountManager.setAccount(new Account(new JSONObject(
            "{\"access_token\":\"tok-9\",\"scopes\":[],\"user\":{\"id\":7,\"username\":\"ann\"}}")));
        try {
            GalveraBrowserActivity browser = openBrowser();
            WebView webView = (WebView) browser.findViewById(R.id.galveraBrowserWebView);
            WebViewClient client = shadowOf(webView).getWebViewClient();

            client.onPageFinished(webView, "https://m.galvera.com/help");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("tok-9"));

            client.onPageFinished(webView, "http://m.galvera.com/help");
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shadowOf(webView).getLastEvaluatedJavascript().contains("tok-9"));
        } finally {
            AccountManager.logout();
        }
    }
}
