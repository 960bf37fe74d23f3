package com.galvera.Galvera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraEvent;
import com.galvera.Galvera.communication.GalveraNativeBridge;
import com.galvera.Galvera.unity.GalveraUnity3DWrapper;
import com.galvera.apiserver.ApiServer;
import com.galvera.example.ExampleGame;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The Unity wrapper: its calls reach the SDK through the facade, and the SDK's callbacks reach
 * Unity as UnitySendMessage calls (recorded by the stand-in in stubs/) carrying JSON.
 */
@RunWith(GalveraTestRunner.class)
public class GalveraUnity3DWrapperTest {

	/** The wrapper of the tests; the first one of the process resolves UnitySendMessage. */
	private static GalveraUnity3DWrapper wrapper;

	private static GalveraUnity3DWrapper wrapper() {
		if (wrapper == null) {
			wrapper = new GalveraUnity3DWrapper();
		}
		return wrapper;
	}

	private static boolean await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private static UnityPlayer.Message awaitMessage(final String method) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return find(method) != null;
			}
		});
		UnityPlayer.Message message = find(method);
		assertTrue(method + " not sent, got " + UnityPlayer.getMessages(), message != null);
		return message;
	}

	private static UnityPlayer.Message find(String method) {
		for (UnityPlayer.Message m : UnityPlayer.getMessages()) {
			if (m.method.equals(method)) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void unityCallsReachTheSdkAndItsCallbacksReachUnity() throws Exception {
		ApiServer server = new ApiServer().pointSdkAtMe();
		server.putSetting("recording-enabled", true);
		try {
			ExampleGame.signHostPackage();
			Activity game = Robolectric.buildActivity(Activity.class).setup().get();
			UnityPlayer.clearMessages();
			wrapper().initGalvera(game, "client-id", "client-secret", "https://game.invalid/redirect", "GalveraObject");
			assertTrue(await(new Callable<Boolean>() {
				public Boolean call() {
					return GalveraNativeBridge.isReadyForRecording();
				}
			}));

			wrapper().startRecording();
			UnityPlayer.Message started = awaitMessage("GalveraRecordingStarted");
			assertEquals("GalveraObject", started.gameObject);
			assertEquals("", started.parameter);
			assertTrue(wrapper().isRecording());

			wrapper().stopRecording();
			awaitMessage("GalveraRecordingStopped");
		} finally {
			wrapper().stopRecording();
			server.stop();
		}
	}

	@Test
	public void callbackValuesTravelAsJson() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		GalveraActivityCallbacks.attach(game, wrapper());
		UnityPlayer.clearMessages();

		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.UPLOAD_DID_PROGRESS, 7, 0.5);
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.THUMBNAIL_READY_AT_FILE_PATH, "/sessions/1/thumbnail.jpg");
		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.HIDDEN);

		assertEquals("{ \"videoId\":7,\"progress\":0.5 }", awaitMessage("GalveraUploadDidProgress").parameter);
		assertEquals("{ \"thumbnailFilePath\":\"/sessions/1/thumbnail.jpg\" }",
				awaitMessage("GalveraThumbnailReadyAtFilePath").parameter);
		assertEquals("", awaitMessage("GalveraHidden").parameter);
	}

	@Test
	public void aWrapperCreatedLaterAlsoReachesUnity() throws Exception {
		wrapper();
		GalveraUnity3DWrapper later = new GalveraUnity3DWrapper();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		GalveraActivityCallbacks.attach(game, later);
		UnityPlayer.clearMessages();

		GalveraActivityCallbacks.dispatchEvent(GalveraEvent.HIDDEN);

		assertEquals("", awaitMessage("GalveraHidden").parameter);
	}
}
