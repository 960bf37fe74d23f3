package com.galvera.Galvera.config;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.galvera.Galvera.device.DeviceUtils;

import java.util.HashMap;

/**
 * Base configuration: environment URLs and screen-size dependent UI sizes.
 */
public final class Config {

	/**
	 * Per-screen-size tables mapping a size id to a dp value. getVersionedSize picks one of them
	 * from the screen diagonal in inches.
	 */
	private static SparseArray<Integer> sizesV3 = null, sizesV4 = null, sizesV5 = null, sizesV7 = null;
	/**
	 * Fallback table: an id missing from the chosen table is read from here.
	 */
	private static SparseArray<Integer> defaultSizes = null;

	/**
	 * Environment setup
	 */
	private static HashMap<String, String> productionUrls = null, devUrls = null;
	private static HashMap<Environment, HashMap<String, String>> environmentUrls = null;

	static {
		// Created before either URL map so that the puts into it below have a target.
		environmentUrls = new HashMap<Environment, HashMap<String, String>>();


		// Production
		if (productionUrls == null) {
			productionUrls = new HashMap<String, String>();
			productionUrls.put("kGalveraBaseWebUrlKey",
					"https://m.videoplatform.example");
			productionUrls.put("kGalveraDefaultPathKey",
					"/feed");
			productionUrls.put("kGalveraFacebookAppId",
					"YOUR_FACEBOOK_APP_ID");
			productionUrls.put("kGalveraSocnetURLKey",
					"https://videoplatform.example/apiv2/auth/connect");
			productionUrls.put("kGalveraAppAPIURLKey",
					"https://videoplatform.example/");
			productionUrls.put("kGalveraAPIURLKey",
					"https://api.videoplatform.example/");
			productionUrls.put("kGalveraAccessTokenURLKey",
					"https://videoplatform.example/apiv2/auth/oauth/access_token");
			productionUrls.put("kGalveraAuthURLKey",
					"https://m.videoplatform.example/newconnect");
			productionUrls.put("kGalveraTosURLKey",
					"https://videoplatform.example/terms-of-service");
			productionUrls.put("kGalveraPrivacyPolicyURLKey",
					"https://videoplatform.example/privacy-policy");
			productionUrls.put("kGalveraAnalyticsBaseWebUrlKey",
					"https://videoplatform.example");
			productionUrls.put("kGalveraLoginDomainKey",
					"videoplatform.example");

			environmentUrls.put(Environment.PRODUCTION, productionUrls);
		}

		// Dev
		if (devUrls == null) {
			devUrls = new HashMap<String, String>();
			devUrls.put("kGalveraBaseWebUrlKey",
					"https://m.videoplatform.example");
			devUrls.put("kGalveraDefaultPathKey",
					"/feed");
			devUrls.put("kGalveraFacebookAppId",
					"YOUR_FACEBOOK_APP_ID");
			devUrls.put("kGalveraSocnetURLKey",
					"https://videoplatform.example/apiv2/auth/connect");
			devUrls.put("kGalveraAppAPIURLKey",
					"https://videoplatform.example/");
			devUrls.put("kGalveraAPIURLKey",
					"https://api.videoplatform.example/");
			devUrls.put("kGalveraAccessTokenURLKey",
					"https://videoplatform.example/apiv2/auth/oauth/access_token");
			devUrls.put("kGalveraAuthURLKey",
					"https://m.videoplatform.example/newconnect");
			devUrls.put("kGalveraTosURLKey",
					"https://videoplatform.example/terms-of-service");
			devUrls.put("kGalveraPrivacyPolicyURLKey",
					"https://videoplatform.example/privacy-policy");
			devUrls.put("kGalveraAnalyticsBaseWebUrlKey",
					"https://videoplatform.example");
			devUrls.put("kGalveraLoginDomainKey",
					"videoplatform.example");

			// Both environments hold the same values, so switching to DEV changes no lookup
			// result.
			environmentUrls.put(Environment.DEV, devUrls);
		}

		// Fill default sizes
		if (defaultSizes == null) {
			// Must be filled before the clones below, because a clone taken earlier would be
			// empty.
			defaultSizes = new SparseArray<Integer>();
			defaultSizes.put(1, 50);
			defaultSizes.put(2001, 38);
			defaultSizes.put(2002, 58);
			defaultSizes.put(4003, 50);
			defaultSizes.put(7001, 365);
		}

		// Fill V3 sizes
		if (sizesV3 == null) {
			// A copy, not a shared reference, so editing one table never changes another. V3, V5
			// and V7 equal the defaults; only V4 holds different values.
			sizesV3 = defaultSizes.clone();
		}

		// Fill V4 sizes
		if (sizesV4 == null) {
			sizesV4 = new SparseArray<Integer>();
			sizesV4.put(1, 50);
			sizesV4.put(2001, 28);
			sizesV4.put(2002, 44);
			sizesV4.put(4003, 40);
			sizesV4.put(7001, 296);
		}

		// Fill v5 sizes
		if (sizesV5 == null) {
			sizesV5 = defaultSizes.clone();
		}

		// Fill v7 sizes
		if (sizesV7 == null) {
			sizesV7 = defaultSizes.clone();
		}
	}

	/**
	 * Creates a main loop handler for UI operations
	 */
	public static Handler createMainHandler() {
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * Uses DEV only when DeviceInfo.environment is DEV. Returns null when the key is absent from
	 * that environment's map and no system property overrides it.
	 */
	public static String getConfigValue(String key) {
		// A system property of the same name overrides the environment's value (points the SDK at
		// another server, e.g. one on this machine).
		String override = System.getProperty(key);
		if (override != null) {
			return override;
		}

		Environment currentEnvironment = Environment.PRODUCTION;

		if (DeviceInfo.isDevEnvironment()) {
			currentEnvironment = Environment.DEV;
		}

		HashMap<String, String> urlMap = null;

		if (environmentUrls != null
				&& environmentUrls.containsKey(currentEnvironment)) {
			urlMap = environmentUrls.get(currentEnvironment);
		}

		if (urlMap != null && urlMap.containsKey(key)) {
			return urlMap.get(key);
		}
		new StringBuilder("Could not fetch value for key: ").append(key)
				.append(" in environment: ")
				.append(currentEnvironment.toString()).toString();

		return null;
	}

	/**
	 * This helps us convert between DIPs and pixels
	 */
	public static int toPixels(int dip) {
		// Stays 0 when no activity is on top, so callers get 0 rather than an exception.
		int px = 0;

		DisplayMetrics metrics = new DisplayMetrics();
		Activity theActivity = DeviceInfo.getTopActivity();
		if (theActivity != null) {
			theActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			// Scales by display density and truncates, so 45 dp at density 2.625 gives 118.125,
			// returned as 118.
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dip, metrics);
		}
		return px;
	}

	/**
	 * Looks up the screen-size dependent dp size for the given size id and
	 * converts it to pixels
	 */
	public static int toScaledPixels(int dip) {
		int px = 0;

		DisplayMetrics metrics = new DisplayMetrics();
		Activity theActivity = DeviceInfo.getTopActivity();
		if (theActivity != null) {
			theActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(metrics);
			// The argument is a size id, not a dp value. Id 2002 on a 4.5-inch screen becomes 44
			// dp, which at density 3.0 is 132 px.
			dip = getVersionedSize(dip);
			px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					dip, metrics);
		}
		return px;
	}

	/**
	 * Gets the dp size for a size id, chosen by the screen size in inches
	 */
	public static int getVersionedSize(int dip) {
		int size = 0;

		double inches = DeviceUtils.getScreenSizeInches();

		SparseArray<Integer> sizes = null;

		// Up to 3.7 uses V3, above 3.7 and below 5 uses V4, 5 up to below 7.3 uses V5, and 7.3 or
		// more uses V7. A 4.7-inch screen uses V4, so id 2001 gives 28 dp.
		if (inches <= 3.7) {
			sizes = sizesV3;
		} else if (inches > 3.7 && inches < 5) {
			sizes = sizesV4;
		} else if (inches >= 5 && inches < 7.3) {
			sizes = sizesV5;
		} else if (inches >= 7.3) {
			sizes = sizesV7;
		}

		// If the chosen table lacks the id, it must exist in defaultSizes, since unboxing a
		// missing entry throws NullPointerException.
		if (sizes.get(dip) == null) {
			size = (defaultSizes.get(dip));
		} else {
			size = (sizes.get(dip));
		}

		return size;
	}
}
