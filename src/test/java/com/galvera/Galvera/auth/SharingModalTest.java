package com.galvera.Galvera.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.view.GalveraSharingModalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * showGalveraSharingModal: the modal opens over the game only while the active recording session
 * is neither uploading nor uploaded; it shows the web app's sharing page, and a tap beside it
 * closes it as cancelled.
 */
@RunWith(GalveraTestRunner.class)
public class SharingModalTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        GalveraActivityCallbacks.attach(game, new GameListener());
        Galvera.configureGalvera("client", "secret", "https://game.example/redirect");
    }

    @Test
    public void opensOnlyForASessionNotYetUploaded() {
        EditSession session = SessionManager.createSession();

        session.status = EditSession.SessionState.UPLOADING;
        assertFalse(Galvera.showGalveraSharingModal());
        session.status = EditSession.SessionState.UPLOADED;
        assertFalse(Galvera.showGalveraSharingModal());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivity());

        session.status = EditSession.SessionState.STOPPED;
        assertTrue(Galvera.showGalveraSharingModal());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(GalveraSharingModalActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Config.getConfigValue("kGalveraBaseWebUrlKey") + "/sharing_modal", started.getStringExtra("url"));

        GalveraSharingModalActivity modal = Robolectric.buildActivity(GalveraSharingModalActivity.class, started).setup().get();
        assertNotNull(modal.getWebContainer());
        assertTrue(modal.getWebContainer().isMenuSwipeDisabled());

        ((android.view.View) modal.getWebContainer().getParent()).performClick();
        assertTrue(modal.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(modal).getResultCode());
    }
}
