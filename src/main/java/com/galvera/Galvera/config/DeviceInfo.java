/*
 * Holds the SDK's shared runtime flags and answers questions about the current activity, all read
 * through GalveraActivityCallbacks. The environment field chooses which URL map
 * Config.getConfigValue reads, through isDevEnvironment. buildWebAppSettings gathers signing,
 * package, device and identifier data into one JSON object for the web app, reading that same
 * activity several times, so its output depends on an activity having been registered first.
 */
package com.galvera.Galvera.config;

import android.app.Activity;
import android.os.Build;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.socialnetworks.GalveraFacebook;
import com.galvera.Galvera.data.AppInfo;
import com.galvera.Galvera.data.Theme;
import com.galvera.Galvera.device.DeviceIds;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.GalveraBaseActivity;

import org.json.JSONObject;

/**
 * Runtime state, current activity access and the settings sent to the web app
 */
public final class DeviceInfo {
	public static RuntimeState sdkState = RuntimeState.UNINITIALIZED;
	public static UiState uiState = UiState.UNINITIALIZED;
	public static boolean enabled = true;
	/**
	 * Config.getConfigValue reads the DEV map only when this is DEV; any other value, including
	 * null, means production.
	 */
	public static Environment environment = Environment.PRODUCTION;

	/**
	 * Determine if this app is standalone app
	 */
	public static boolean isStandaloneApp() {
		// Returns false when no activity is registered; otherwise true only if the package name
		// contains the standalone app's package string.
		if (GalveraActivityCallbacks.getCurrentActivity() != null
				&& GalveraActivityCallbacks.getCurrentActivity()
						.getComponentName().getPackageName() != null
				&& GalveraActivityCallbacks.getCurrentActivity()
						.getComponentName().getPackageName()
						.contains("com.galvera.everyplayapp"))
			return true;
		return false;
	}

	public static boolean isDevEnvironment() {
		if (environment != null && environment == Environment.DEV)
			return true;
		return false;
	}

	/**
	 * Both conditions are checked and logged separately before combining, so a caller sees every
	 * missing piece in the log, not just the first.
	 */
	public static boolean isReady() {
		boolean isListening = GalveraActivityCallbacks.isListening();
		boolean hasCurrentActivity = (GalveraActivityCallbacks
				.getCurrentActivity() != null);

		if (!isListening) {
			GalveraLog.info("Galvera listener not set");
		}

		if (!hasCurrentActivity) {
			GalveraLog.info("Activity not set");
		}

		if (isListening && hasCurrentActivity) {
			return true;
		}

		return false;
	}

	public static boolean isPlayerViewShown() {
		// instanceof is false for null, so this is also false when no activity is registered.
		return GalveraActivityCallbacks.getCurrentActivity() instanceof GalveraBaseActivity;
	}

	public static Activity getCurrentActivity() {
		return GalveraActivityCallbacks.getCurrentActivity();
	}

	/**
	 * Config.toPixels and toScaledPixels rely on this and return 0 when it gives null.
	 */
	public static Activity getTopActivity() {
		return GalveraActivityCallbacks.getCurrentActivity();
	}

	/**
	 * Builds the settings JSON passed to the web app
	 */
	public static JSONObject buildWebAppSettings() {
		JSONObject json = new JSONObject();

		// Starts as true so a failing signing check leaves the settings marked as sandbox.
		boolean isSandbox = true;
		try {
			isSandbox = !AppInfo.isReleaseSigned(GalveraActivityCallbacks
					.getCurrentActivity());
		} catch (Exception ex) {
		}

		// Read before the JSON is built; a null from any of these three only drops its key below.
		String keyHash = AppInfo
				.getSignatureDigest(GalveraActivityCallbacks
						.getCurrentActivity());
		String packageName = AppInfo.getPackageName2(GalveraActivityCallbacks
				.getCurrentActivity());
		String installerPackageName = AppInfo
				.getInstallerPackage(GalveraActivityCallbacks
						.getCurrentActivity());

		try {
			json.put("version", "1");
			json.put("build", "1210");
			json.put("platform", "android");
			json.put("platformVersion", Build.VERSION.SDK_INT);
			json.put("deviceType", DeviceUtils.getDeviceModel() + ";"
					+ DeviceUtils.getScreenLayout());
			json.put("tablet", DeviceUtils.isLargeScreen());
			json.put("webview", true);
			json.put("standaloneApp", isStandaloneApp());
			json.put("sandbox", isSandbox);
			json.put("jailbroken", DeviceUtils.isRooted());
			json.put("hasRespondsTo", true);
			json.put("hasNativeAuth", true);
			json.put("hasNativePlayer", true);
			json.put("hasNativeTopBar", true);
			json.put("hasNativeTopBarActionButton", true);
			// Becomes 0 when no activity is registered; on a density of 2.0, 45 dp gives 90 px.
			json.put("nativeTopBarHeightLandscape", Config.toPixels(45));
			json.put("nativeTopBarHeightPortrait", Config.toPixels(45));
			json.put("hasNativeTopBarOverlay", true);
			json.put("hasOAuth2", false);
			json.put("hasSessionSupport", true);
			json.put("canUseAdvertisingTracking", true);
			// advertisingIdentifier below gets this same hashed Android id.
			json.put("deviceId", DeviceIds.getHashedAndroidId());
			json.put("openUDID", DeviceIds.getOpenUdid());
			json.put("odin1", DeviceIds.getOdin1Id());
			json.put("unhashedAdvertisingIndentifier", DeviceIds.getAndroidId());
			json.put("advertisingIdentifier", DeviceIds.getHashedAndroidId());
			json.put("macAddress", DeviceIds.getMacAddress());
			json.put("clientId", ClientConfig.clientId);
			json.put("hasFacebookSDK", GalveraFacebook.isFacebookSdkAvailable());

			// send theme
			JSONObject theme = Theme.toWebViewJson(Theme.getTheme());

			if (theme != null) {
				// Sent as a string of JSON, not a nested object.
				json.put("theme", theme.toString());
			}

			if (keyHash != null) {
				json.put("keyHash", keyHash);
			}

			if (packageName != null) {
				json.put("packageName", packageName);
			}

			if (installerPackageName != null) {
				json.put("installerPackageName", installerPackageName);
			}

		} catch (Exception ex) {
			// The object filled so far is still returned, holding every key put before the
			// failure.
			GalveraLog.error("Error while creating webapp settings: ");
			ex.printStackTrace();
		}

		return json;
	}
}
