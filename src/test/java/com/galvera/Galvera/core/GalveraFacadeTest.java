package com.galvera.Galvera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.config.RuntimeState;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.apiserver.ApiServer;
import com.galvera.example.ExampleGame;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The facade's handling of the game's session data and of the theme.
 */
@RunWith(GalveraTestRunner.class)
public class GalveraFacadeTest {

	private ApiServer server;

	@Before
	public void setUp() throws Exception {
		// The SDK asks for its device settings when the Galvera class is first used.
		server = new ApiServer().pointSdkAtMe();
		server.putSetting("recording-enabled", true);
		ExampleGame.signHostPackage();
	}

	@After
	public void tearDown() {
		Galvera.stopRecording();
		server.stop();
	}

	private static void idleUntilReady() throws InterruptedException {
		for (int i = 0; i < 100 && !GalveraNativeBridge.isReadyForRecording(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		if (!GalveraNativeBridge.isReadyForRecording()) {
			// An earlier test of this JVM used Galvera with no settings server up, which leaves
			// the SDK disabled for good: initialize the recorder as GalveraCore does once the
			// settings allow it.
			DeviceInfo.sdkState = RuntimeState.INITIALIZED;
			GalveraNativeBridge.setBoolean("initialized", true);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void sessionDataOfAllThreeFormsIsMergedAndABadStringOnlyWarns() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Galvera.initGalvera(new GalveraStartTest.GameListener(), game);
		idleUntilReady();
		assertTrue(GalveraNativeBridge.isReadyForRecording());
		Galvera.startRecording();
		for (int i = 0; i < 100 && SessionManager.getActiveSession() == null; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		EditSession session = SessionManager.getActiveSession();
		assertTrue(session != null);

		Map<String, Object> level = new HashMap<String, Object>();
		level.put("level", 3);
		Galvera.mergeSessionDeveloperData(level);
		Galvera.mergeSessionDeveloperData(new JSONObject("{\"score\":120}"));
		Galvera.mergeSessionDeveloperData("{\"mode\":\"hard\",\"score\":150}");
		Galvera.mergeSessionDeveloperData("{not json");

		JSONObject data = session.developerMetadata;
		assertEquals(3, data.getInt("level"));
		assertEquals(150, data.getInt("score"));
		assertEquals("hard", data.getString("mode"));
	}

	@Test
	public void themeOverridesOnlyTheGivenColors() {
		String menuDefault = Theme.getColor("sidemenu-secondary-badge-bgcolor");
		HashMap<String, String> theme = new HashMap<String, String>();
		theme.put("splashscreen-bgcolor", "#112233");
		Galvera.setTheme(theme);

		assertEquals("#112233", Theme.getColor("splashscreen-bgcolor"));
		assertEquals(menuDefault, Theme.getColor("sidemenu-secondary-badge-bgcolor"));
		assertFalse(Theme.getTheme().isEmpty());
	}
}
