package com.galvera.Galvera.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.GalveraSocialActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * showGalvera / hideGalvera as a game calls them: the social activity opens over the game with the
 * web app URL and path, the game hears shown and hidden; the top bar's close button and the back
 * key close it too.
 */
@RunWith(GalveraTestRunner.class)
public class ShowGalveraTest {

    private final List<String> heard = new ArrayList<String>();
    private ActivityController<Activity> gameController;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        gameController = Robolectric.buildActivity(Activity.class).setup();
        game = gameController.get();
        // The lifecycle callbacks register once per process; a later test's application gets the
        // same instance registered again, as the one application of a real game would have it.
        Object callbacks = callbacksInstance();
        GalveraActivityCallbacks.attach(game, listener());
        if (callbacks != null) {
            game.getApplication().registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) callbacks);
        }
        Galvera.configureGalvera("client", "secret", "https://game.example/redirect");
    }

    @Test
    public void showGalveraOpensTheWebAppAtThePathAndHideGalveraClosesIt() {
        assertTrue(Galvera.showGalvera("/feed/popular"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(GalveraSocialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Config.getConfigValue("kGalveraBaseWebUrlKey") + "/feed/popular", started.getStringExtra("url"));

        ActivityController<GalveraSocialActivity> social = Robolectric.buildActivity(GalveraSocialActivity.class, started).setup();
        gameController.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("shown"));

        assertTrue(Galvera.hideGalvera());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(social.get().isFinishing());
        // As on a device, the game comes back before the finished activity is destroyed.
        social.pause();
        gameController.restart().start().resume();
        social.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("hidden"));
    }

    @Test
    public void showGalveraWithoutAPathOpensNothing() {
        assertFalse(Galvera.showGalvera(null));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());
        // With the game on top there is no Galvera activity to hide.
        assertFalse(Galvera.hideGalvera());
    }

    @Test
    public void theTopBarCloseButtonAsksForConfirmationThenClosesGalvera() {
        assertTrue(Galvera.showGalvera("/feed"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        GalveraSocialActivity social = Robolectric.buildActivity(GalveraSocialActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View close = social.findViewById(R.id.socialTopBarCloseButton);

        // Without a "no" variant of the confirm_close test, the first tap only asks.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(social.isFinishing());
        assertEquals(social.getString(R.string.galvera_close_confirmation_text),
                ((TextView) social.findViewById(R.id.socialTopBarCenterLabel)).getText().toString());

        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(social.isFinishing());
    }

    @Test
    public void backClosesTheSideMenuFirstThenGalvera() {
        assertTrue(Galvera.showGalvera("/feed"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivityForResult().intent;
        GalveraSocialActivity social = Robolectric.buildActivity(GalveraSocialActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View cover = social.findViewById(R.id.galveraSocialLayoutWebViewCover);
        social.findViewById(R.id.socialTopBarMenuButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, cover.getVisibility());

        assertTrue(social.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, cover.getVisibility());
        assertFalse(social.isFinishing());

        social.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(social.isFinishing());
    }

    private static Object callbacksInstance() throws Exception {
        Field instance = GalveraActivityCallbacks.class.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }

    private IGalveraListener listener() {
        return new IGalveraListener() {
            public void onGalveraShown() { heard.add("shown"); }
            public void onGalveraHidden() { heard.add("hidden"); }
            public void onGalveraReadyForRecording(int enabled) { }
            public void onGalveraRecordingStarted() { }
            public void onGalveraRecordingStopped() { }
            public void onGalveraFaceCamSessionStarted() { }
            public void onGalveraFaceCamRecordingPermission(int granted) { }
            public void onGalveraFaceCamSessionStopped() { }
            public void onGalveraUploadDidStart(int videoId) { }
            public void onGalveraUploadDidProgress(int videoId, double progress) { }
            public void onGalveraUploadDidComplete(int videoId) { }
            public void onGalveraThumbnailReadyAtFilePath(String filePath) { }
            public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) { }
            public void onGalveraAccountDidChange() { }
        };
    }
}
