package com.galvera.Galvera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.apiserver.ApiServer;
import com.galvera.example.ExampleGame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Starting the SDK through the facade, as a game calls it: configureGalvera and initGalvera; the SDK
 * loads the native recorder, asks the server for device settings, and the game hears
 * onGalveraReadyForRecording.
 */
@RunWith(GalveraTestRunner.class)
public class GalveraStartTest {

	/** Writes down the callbacks a game would get. */
	static final class GameListener implements IGalveraListener {
		final List<String> heard = new ArrayList<String>();

		synchronized void add(String s) { heard.add(s); }
		synchronized boolean has(String s) { return heard.contains(s); }

		@Override public void onGalveraShown() { add("shown"); }
		@Override public void onGalveraHidden() { add("hidden"); }
		@Override public void onGalveraReadyForRecording(int enabled) { add("ready " + enabled); }
		@Override public void onGalveraRecordingStarted() { add("started"); }
		@Override public void onGalveraRecordingStopped() { add("stopped"); }
		@Override public void onGalveraFaceCamSessionStarted() { add("facecam started"); }
		@Override public void onGalveraFaceCamRecordingPermission(int granted) { add("facecam permission " + granted); }
		@Override public void onGalveraFaceCamSessionStopped() { add("facecam stopped"); }
		@Override public void onGalveraUploadDidStart(int videoId) { add("upload start " + videoId); }
		@Override public void onGalveraUploadDidProgress(int videoId, double progress) { add("upload progress " + videoId); }
		@Override public void onGalveraUploadDidComplete(int videoId) { add("upload complete " + videoId); }
		@Override public void onGalveraThumbnailReadyAtFilePath(String filePath) { add("thumbnail " + filePath); }
		@Override public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) { add("thumbnail texture " + textureId); }
		@Override public void onGalveraAccountDidChange() { add("account"); }
	}

	static void runUntil(GameListener listener, String event) throws InterruptedException {
		for (int i = 0; i < 100 && !listener.has(event); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void initStartsTheSdkAndReportsReadyForRecording() throws Exception {
		ApiServer server = new ApiServer().pointSdkAtMe();
		server.putSetting("recording-enabled", true);
		try {
			ExampleGame.signHostPackage();
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();
			GameListener listener = new GameListener();

			assertTrue(Galvera.isSupported());
			Galvera.configureGalvera("client-id", "client-secret", "https://game.invalid/redirect");
			if (Galvera.initGalvera(listener, game)) {
				// This call started the SDK: settings come from the server, the recorder
				// initializes and the game hears that recording is ready.
				runUntil(listener, "ready 1");
				assertTrue(listener.heard.toString(), listener.has("ready 1"));
				assertEquals(1, server.requests("/api/android/settings").size());
			}
			// Started here or by an earlier test of this JVM, the SDK is now ready for recording.
			assertTrue(GalveraNativeBridge.isReadyForRecording());
			assertTrue(Galvera.isRecordingSupported());
			// Initialization is done once: a later call only attaches the new listener.
			assertFalse(Galvera.initGalvera(new GameListener(), game));
		} finally {
			server.stop();
		}
	}
}
