package com.galvera.Galvera.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraWebAppBridge;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.view.GalveraSocialActivity;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.browser.GalveraBrowserActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The social web view: opening it loads the web app URL with the path, the splash screen follows
 * the page load, and the web app's JavaScript bridge events reach their handlers.
 */
@RunWith(GalveraTestRunner.class)
public class SocialWebViewTest {

    private Activity game;
    private ActivityController<GalveraSocialActivity> social;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(game, null);
    }

    private GalveraSocialActivity openSocial(String path) {
        ViewLauncher.openSocial(path, OpenType.NEW_ACTIVITY, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data, Bundle extras) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        social = Robolectric.buildActivity(GalveraSocialActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return social.get();
    }

    private GalveraWebView webView(GalveraSocialActivity activity) {
        return (GalveraWebView) activity.findViewById(R.id.galveraSocialLayoutWebView);
    }

    private GalveraWebAppBridge bridge(GalveraSocialActivity activity) {
        return (GalveraWebAppBridge) shadowOf(webView(activity)).getJavascriptInterface("everyplaynative");
    }

    @Test
    public void openingSocialLoadsTheWebAppUrlWithThePath() {
        GalveraSocialActivity activity = openSocial("/feed/popular");

        String expected = Config.getConfigValue("kGalveraBaseWebUrlKey") + "/feed/popular";
        assertEquals(expected, activity.getIntent().getStringExtra("url"));
        // The container marks every load as coming from the html web app.
        assertEquals(expected + "?epkey=html", shadowOf(webView(activity)).getLastLoadedUrl());
        assertNotNull(bridge(activity));
    }

    @Test
    public void socialOpensQueuedTogetherEachOpenTheirOwnPath() {
        ActivityResultListener none = new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data, Bundle extras) {
            }
        };
        ViewLauncher.openSocial("/feed/first", OpenType.NEW_ACTIVITY, none);
        ViewLauncher.openSocial("/feed/second", OpenType.NEW_ACTIVITY, none);
        shadowOf(Looper.getMainLooper()).idle();

        // The most recent start comes first.
        String base = Config.getConfigValue("kGalveraBaseWebUrlKey");
        assertEquals(base + "/feed/second", shadowOf(game).getNextStartedActivityForResult().intent.getStringExtra("url"));
        assertEquals(base + "/feed/first", shadowOf(game).getNextStartedActivityForResult().intent.getStringExtra("url"));
    }

    @Test
    public void topbarDataEventSetsTheTopBarLabel() {
        GalveraSocialActivity activity = openSocial("/feed");

        assertTrue(bridge(activity).trigger("topbar_data", "{\"center_type\":\"label\",\"center_text\":\"My videos\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("My videos", ((TextView) activity.findViewById(R.id.socialTopBarCenterLabel)).getText().toString());
    }

    @Test
    public void openBrowserEventStartsTheBrowserWithTheUrl() {
        GalveraSocialActivity activity = openSocial("/feed");

        assertTrue(bridge(activity).trigger("open_browser", "{\"url\":\"https://example.org/page\",\"id\":3}"));
        shadowOf(Looper.getMainLooper()).idle();

        Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GalveraBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/page", browser.getStringExtra("url"));
        assertEquals(3, browser.getIntExtra("id", -1));
    }

    @Test
    public void selectImageEventAsksForAnImage() {
        GalveraSocialActivity activity = openSocial("/feed");

        assertTrue(bridge(activity).trigger("select_image", "{\"scale\":0.5,\"quality\":80}"));

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
    }

    @Test
    public void unknownAndConversionEventsAreNotConsumed() {
        GalveraSocialActivity activity = openSocial("/feed");

        assertFalse(bridge(activity).trigger("no_such_event", "{}"));
        assertFalse(bridge(activity).trigger("ap_convert", "{}"));
        assertFalse(bridge(activity).trigger("topbar_data", "{not json"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void sidemenuDataEventFillsTheSideMenuAndARowTapIsSentBack() {
        GalveraSocialActivity activity = openSocial("/feed");

        assertTrue(bridge(activity).trigger("sidemenu_data", "[{\"id\":\"videos\",\"image\":\"\",\"text\":\"My videos\",\"badge\":\"3\",\"group_label\":\"YOU\"}]"));
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout items = (LinearLayout) activity.findViewById(R.id.sideMenuItemsContainer);
        // The group label comes first, then the row.
        assertEquals(2, items.getChildCount());
        assertEquals("YOU", ((TextView) items.getChildAt(0).findViewById(R.id.galveraGroupLabelText)).getText().toString());
        assertEquals("My videos", ((TextView) items.getChildAt(1).findViewById(R.id.sideMenuButtonHeader)).getText().toString());

        items.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("sidemenu_row_selected") && js.contains("videos"));
    }

    @Test
    public void sidemenuToggleEventOpensAndClosesTheMenu() {
        GalveraSocialActivity activity = openSocial("/feed");
        View cover = activity.findViewById(R.id.galveraSocialLayoutWebViewCover);
        assertEquals(View.GONE, cover.getVisibility());

        bridge(activity).trigger("sidemenu_toggle", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cover.getVisibility());

        bridge(activity).trigger("sidemenu_toggle", "{}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void showNativeTopbarEventHidesAndShowsTheTopBar() {
        GalveraSocialActivity activity = openSocial("/feed");
        View topBar = activity.findViewById(R.id.galveraSocialLayoutTopBar);

        bridge(activity).trigger("show_native_topbar", "{\"visible\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, topBar.getVisibility());

        bridge(activity).trigger("show_native_topbar", "{\"visible\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, topBar.getVisibility());
    }

    @Test
    public void showActionListEventOpensTheListAndTheChosenIndexIsSentBack() {
        GalveraSocialActivity activity = openSocial("/feed");

        assertTrue(bridge(activity).trigger("show_action_list", "{\"index\":0,\"title\":\"Video\",\"items\":[\"Share\",\"Delete\",\"Cancel\"],\"cancel_index\":2}"));
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        LinearLayout buttons = (LinearLayout) dialog.findViewById(R.id.actionlistButtonContainer);
        buttons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("action_list_button_clicked") && js.contains("\"index\":1"));
    }

    @Test
    public void splashShowsLoadFailureOffersRetryAndGoesAwayOnceThePageLoads() {
        GalveraSocialActivity activity = openSocial("/feed");
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        View splash = activity.findViewById(R.id.galveraSocialLayoutSplashScreen);
        View retry = activity.findViewById(R.id.splashScreenRetryButton);
        TextView status = (TextView) activity.findViewById(R.id.splashScreenStatusText);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(activity.getString(R.string.galvera_loading_text), status.getText().toString());

        activity.getWebContainer().onPageLoadFailed(url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(activity.getString(R.string.galvera_connection_failed), status.getText().toString());

        retry.performClick();
        assertEquals(View.INVISIBLE, retry.getVisibility());
        assertEquals(url, shadowOf(webView(activity)).getLastLoadedUrl());

        activity.getWebContainer().onPageLoaded(url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void linksToAnotherHostOpenInTheGalveraBrowser() {
        GalveraSocialActivity activity = openSocial("/feed");
        GalveraWebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(web, Config.getConfigValue("kGalveraBaseWebUrlKey") + "/profile/7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/article"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GalveraBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://elsewhere.example/article", browser.getStringExtra("url"));
    }

    @Test
    public void sessionThumbnailEventSendsTheSessionsThumbnailAsADataUrl() throws Exception {
        GalveraSocialActivity activity = openSocial("/feed");
        EditSession session = SessionManager.createSession();
        String thumbnail = session.createItemPath(TrackType.THUMBNAIL);
        new File(thumbnail).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(thumbnail);
        out.write(new byte[] { 1, 2, 3 });
        out.close();

        assertTrue(bridge(activity).trigger("session_thumbnail_url", "{\"id\":\"" + session.sessionId + "\"}"));
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("session_thumbnail:" + session.sessionId) && js.contains("base64, AQID"));
        assertTrue(new File(thumbnail).exists());
    }
}
