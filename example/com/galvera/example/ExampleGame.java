package com.galvera.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.IGalveraListener;
import com.galvera.apiserver.ApiServer;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: a game that embeds the SDK. Run it with {@code mvn -q test -Dtest=ExampleGame}; it
 * starts the API server stand-in (stubs/) and the game activity under Robolectric; the activity
 * configures and initializes Galvera and prints every callback the SDK sends back. The native
 * recorder is the stand-in library that the build compiles from stubs/native.
 */
@RunWith(GalveraTestRunner.class)
public class ExampleGame {

	/**
	 * An installed game is signed; Robolectric's package has no signature unless given one. The
	 * example is a developer's build, signed with a debug certificate (subject "CN=Android Debug"),
	 * so the SDK's build-expiry check runs in force: it finds the build expired and shows its
	 * dialog, and the game goes on.
	 */
	public static final String DEBUG_CERT = "MIIBiDCCAS6gAwIBAgIJAN1yP7/Y8S5dMAoGCCqGSM49BAMCMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMCAXDTI2MTIxNDA5MDYzOVoYDzIxMjYxMTIwMDkwNjM5WjA3MQswCQYDVQQGEwJVUzEQMA4GA1UEChMHQW5kcm9pZDEWMBQGA1UEAxMNQW5kcm9pZCBEZWJ1ZzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHEqVAbHLaOvxGbR2ukUPA6gC26fkTKnky6EeFu4MprfIa1fou3pFekPvjZXk3SBjZ+ceGJ2yxcO4oA/Txem/x2jITAfMB0GA1UdDgQWBBQAIiZZt0ZCTKXrD9f/G9LAGmAOkTAKBggqhkjOPQQDAgNIADBFAiBulo1f/5ZPHfUNW5XlKhaOQfgwrmabOqG2SNFzGKjzmAIhALOOe1Wi0jPYyJW8mj1h2w7N918zVEFl8yheShsbQWdj";

	/** Gives the host package the debug certificate above. */
	public static void signHostPackage() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.signatures = new Signature[] { new Signature(Base64.getDecoder().decode(DEBUG_CERT)) };
	}

	/** The game's activity: it starts Galvera when created and prints what it hears. */
	public static class GameActivity extends Activity implements IGalveraListener {
		volatile boolean readyHeard = false;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			print("configureGalvera");
			Galvera.configureGalvera("example-client-id", "example-client-secret", "https://example.invalid/redirect");
			print("initGalvera returned " + Galvera.initGalvera(this, this));
		}

		static void print(String line) {
			System.out.println("[ExampleGame] " + line);
		}

		@Override public void onGalveraShown() { print("onGalveraShown"); }
		@Override public void onGalveraHidden() { print("onGalveraHidden"); }
		@Override public void onGalveraReadyForRecording(int enabled) { readyHeard = true; print("onGalveraReadyForRecording " + enabled); }
		@Override public void onGalveraRecordingStarted() { print("onGalveraRecordingStarted"); }
		@Override public void onGalveraRecordingStopped() { print("onGalveraRecordingStopped"); }
		@Override public void onGalveraFaceCamSessionStarted() { print("onGalveraFaceCamSessionStarted"); }
		@Override public void onGalveraFaceCamRecordingPermission(int granted) { print("onGalveraFaceCamRecordingPermission " + granted); }
		@Override public void onGalveraFaceCamSessionStopped() { print("onGalveraFaceCamSessionStopped"); }
		@Override public void onGalveraUploadDidStart(int videoId) { print("onGalveraUploadDidStart " + videoId); }
		@Override public void onGalveraUploadDidProgress(int videoId, double progress) { print("onGalveraUploadDidProgress " + videoId + " " + progress); }
		@Override public void onGalveraUploadDidComplete(int videoId) { print("onGalveraUploadDidComplete " + videoId); }
		@Override public void onGalveraThumbnailReadyAtFilePath(String filePath) { print("onGalveraThumbnailReadyAtFilePath " + filePath); }
		@Override public void onGalveraThumbnailReadyAtTextureId(int textureId, int portrait) { print("onGalveraThumbnailReadyAtTextureId " + textureId + " " + portrait); }
		@Override public void onGalveraAccountDidChange() { print("onGalveraAccountDidChange"); }
	}

	@Test
	public void run() throws Exception {
		// The SDK's own log lines (native library load, settings, events) go to the console too.
		ShadowLog.stream = System.out;
		ApiServer server = new ApiServer().pointSdkAtMe();
		server.putSetting("recording-enabled", true);
		signHostPackage();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// The SDK answers from background threads and the main looper: run both for up to 10 s,
		// until the game hears that recording is ready.
		for (int i = 0; i < 100 && !game.readyHeard; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		GameActivity.print(game.readyHeard ? "started" : "no onGalveraReadyForRecording within 10 s");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			GameActivity.print("the SDK shows a dialog: " + Shadows.shadowOf((AlertDialog) dialog).getMessage());
		}
		// The SDK posts its queued analytics events (the init event among them) every 30 s.
		GameActivity.print("waiting for the SDK's analytics flush (every 30 s)");
		for (int i = 0; i < 400 && server.requests("/events/").isEmpty(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		for (ApiServer.Request request : server.requests("")) {
			GameActivity.print("server got " + request.method + " " + request.path);
		}
		server.stop();
	}
}
