/*
 * Answers device and environment questions through static methods: screen size class, network type
 * and speed, SDK and model strings, installed packages, root indicators and the "always finish
 * activities" developer setting. Display metrics, the screen diagonal and the screen layout are
 * cached in static fields, filled lazily from the activity GalveraActivityCallbacks reports, so
 * results can change once an activity becomes available. When the developer setting is on, a
 * warning dialog is kept in activeDialog, shown through DialogShower and cleared by
 * DialogDismissListener, which allows only one such dialog at a time.
 */
package com.galvera.Galvera.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;

public final class SystemInfo {

	private static DisplayMetrics displayMetrics = null;
	/**
	 * -1 marks a diagonal not yet computed; it stays -1 when display metrics never become
	 * available.
	 */
	private static double screenDiagonalInches = -1.0;
	private static int cachedInt = -1;
	private static int screenLayout = -1;
	private static int cachedFlags = -1;

	/**
	 * Non-null while a warning dialog exists; DialogDismissListener resets it to null.
	 */
	static AlertDialog activeDialog = null;

	static {
		// Runs at class load; if no activity exists yet, getScreenSizeInches retries each time it
		// is called.
		initDisplayMetrics();
	}

	private static void initDisplayMetrics() {
		if (!hasDisplayMetrics()) {
			Activity launchActivity = GalveraActivityCallbacks.getCurrentActivity();
			if (launchActivity == null)
				return;

			if (launchActivity.getWindowManager() == null)
				return;

			if (launchActivity.getWindowManager().getDefaultDisplay() == null)
				return;

			displayMetrics = new DisplayMetrics();
			launchActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}
	}

	public static boolean checkDoNotKeepActivities() {

		final Activity launchActivity = GalveraActivityCallbacks.getCurrentActivity();
		Context context = launchActivity == null ? null : launchActivity.getBaseContext();

		String KEY_ALWAYS_FINISH_ACTIVITIES = "always_finish_activities";

		String CLASS_NAME_SETTINGS_SYSTEM;
		String CLASS_NAME_SETTINGS_GLOBAL;
		String CLASS_NAME_SETTINGS_BASE = "android.provider.Settings";

		// From API 17 the setting is read from Settings.Global, and before that from
		// Settings.System; both classes are loaded by name.
		if (android.os.Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
			CLASS_NAME_SETTINGS_GLOBAL = "Global";
			CLASS_NAME_SETTINGS_SYSTEM = CLASS_NAME_SETTINGS_GLOBAL;
		} else {
			CLASS_NAME_SETTINGS_SYSTEM = "System";
		}

		Class<?> superClass = null;
		Class<?> subClass = null;

		int result = 0;

		// the developer setting is read through reflection on the Settings class
		if (context != null) {
			try {
				superClass = Class.forName(CLASS_NAME_SETTINGS_BASE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (superClass != null) {
				try {
					subClass = Class.forName(CLASS_NAME_SETTINGS_BASE + "$" + CLASS_NAME_SETTINGS_SYSTEM);
				} catch (Exception e) {
				}

				if (subClass != null) {

					Method method = null;
					try {
						method = subClass.getMethod("getInt", new Class[] { ContentResolver.class, String.class, Integer.TYPE });
					} catch (Exception e) {
					}

					if (method != null) {
						try {
							// getInt is static and is called with default 0, so a missing setting
							// or any reflection failure leaves result at 0 and the method returns
							// false.
							result = (Integer) method.invoke(null, context.getContentResolver(), KEY_ALWAYS_FINISH_ACTIVITIES, 0);
						} catch (Exception e) {
						}
					}
				}
			}
		}

		if (result == 1) {
			GalveraLog.warning("Please turn off \"Do not keep activities\" setting from Settings > Developer options");

			// Only one dialog is built while one exists, but true is returned every time the
			// setting is 1; the dialog is created here and shown on the UI thread by DialogShower.
			if (activeDialog == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(launchActivity);

				builder.setTitle("Galvera Couldn't Open");
				builder.setMessage("Please turn off \"Do not keep activities\" setting from Settings > Developer options");

				activeDialog = builder.create();
				activeDialog.setOnDismissListener(new DialogDismissListener());

				launchActivity.runOnUiThread(new DialogShower());
			}
			return true;
		}

		return false;
	}

	public static boolean isTablet() {

		if (SystemInfo.getScreenSizeInches() > 6.7)
			return true;

		return false;
	}

	public static boolean isSmallPhone() {
		// True only when the diagonal is 5.4 inches or less; an unknown diagonal of -1 also counts
		// as a small phone.
		return (isTablet() || SystemInfo.getScreenSizeInches() > 5.4) ? false : true;
	}

	/**
	 * Wi-Fi always counts as fast; on mobile the radio subtype decides and unknown subtypes count
	 * as slow, and any other connection type is slow. Connection state is not checked.
	 */
	public static boolean isConnectionFast() {
		NetworkInfo info = getActiveNetworkInfo();
		if (info == null)
			return false;

		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return true;

		if (info.getType() == ConnectivityManager.TYPE_MOBILE) {

			switch (info.getSubtype()) {

				case TelephonyManager.NETWORK_TYPE_1xRTT:
					return false;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					return false;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return false;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					return true;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					return true;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					return false;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					return true;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					return true;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					return true;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					return true;
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					return true;
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					return true;
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return true;
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return false;
				case TelephonyManager.NETWORK_TYPE_LTE:
					return true;

				default:
					return false;
			}
		}
		return false;
	}

	public static String getNetworkType() {
		String type = "none";
		NetworkInfo info = getActiveNetworkInfo();
		if (info != null) {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				type = "wifi";
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				type = "mobile";
			}
		}
		return type;
	}

	public static double getScreenSizeInches() {

		initDisplayMetrics();

		if (hasDisplayMetrics()) {
			// Averages two diagonal estimates, one from densityDpi and one from the measured xdpi
			// and ydpi. For 1080x1920 at densityDpi 480 with xdpi = ydpi = 441: 2.25 and 4.0 give
			// 4.59, while 2.45 and 4.35 give 5.00, so the average is about 4.79.
			double x = Math.pow((double) displayMetrics.widthPixels / displayMetrics.densityDpi, 2);
			double y = Math.pow((double) displayMetrics.heightPixels / displayMetrics.densityDpi, 2);
			double screenInches1 = Math.sqrt(x + y);

			double x2 = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
			double y2 = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
			double screenInches2 = Math.sqrt(x2 + y2);

			screenDiagonalInches = (screenInches1 + screenInches2) / 2.0;
		}
		if (hasDisplayMetrics() && screenDiagonalInches == -1) {
			screenDiagonalInches = 4.5; // Assuming 4.5 inch screen
		}
		return screenDiagonalInches;
	}

	private static boolean hasDisplayMetrics() {
		if (displayMetrics == null)
			return false;

		// Metrics count as present unless both dimensions are zero or negative; one positive
		// dimension is enough.
		if (displayMetrics != null && displayMetrics.widthPixels <= 0 && displayMetrics.heightPixels <= 0)
			return false;

		return true;
	}

	public static String getSdkVersion() {
		return Build.VERSION.SDK_INT + "";
	}

	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static int getScreenLayout() {
		Activity launchActivity = GalveraActivityCallbacks.getCurrentActivity();

		if (launchActivity != null) {
			// The raw Configuration.screenLayout bit field is cached on first read, and -1 is
			// returned until an activity exists.
			if (screenLayout == -1)
				screenLayout = launchActivity.getResources().getConfiguration().screenLayout;
		}
		return screenLayout;
	}

	/**
	 * Returns the first interface whose name matches ignoring case, or null when ifname is null,
	 * nothing matches or enumeration throws.
	 */
	public static NetworkInterface findNetworkInterface(String ifname) {
		NetworkInterface iface = null;
		List<NetworkInterface> interfaces = null;
		try {
			interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
		} catch (Exception e) {
			return null;
		}
		for (NetworkInterface intf : interfaces) {
			if (ifname != null && intf.getName().equalsIgnoreCase(ifname)) {
				iface = intf;
				new StringBuilder("Returning interface: ").append(iface.getName()).toString();
				return iface;
			}
		}
		return iface;
	}

	/**
	 * Null when there is no current activity, no ConnectivityManager, or the query throws; only
	 * the last case is logged as a warning.
	 */
	private static NetworkInfo getActiveNetworkInfo() {

		final Activity launchActivity = GalveraActivityCallbacks.getCurrentActivity();
		if (launchActivity != null) {
			ConnectivityManager cm = (ConnectivityManager) launchActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return null;
			}

			NetworkInfo info = null;
			try {
				info = cm.getActiveNetworkInfo();
			} catch (Exception e) {
				GalveraLog.warning("Could not fetch active network info, maybe you are missing ACCESS_NETWORK_STATE permissions.");
			}

			return info;
		}
		return null;
	}

	public static boolean isWifiConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// Only an active Wi-Fi network is considered, and its connected state is the result.
		if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
			return info.isConnected();

		return false;
	}

	public static final boolean isPackageInstalled(String packagename) {
		boolean packageInstalled = false;

		final Activity launchActivity = GalveraActivityCallbacks.getCurrentActivity();
		// Without a current activity the answer is always false.
		if (launchActivity != null) {
			PackageManager pm = launchActivity.getPackageManager();

			try {
				pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
				packageInstalled = true;
			} catch (NameNotFoundException e) {
				packageInstalled = false;
			}
		}
		return packageInstalled;
	}

	public static boolean isRooted() {
		// get from build info
		String buildTags = android.os.Build.TAGS;
		boolean result = false;
		if (buildTags != null && buildTags.contains("test-keys")) {
			result = true;
		}

		// check if /system/app/Superuser.apk is present
		try {
			// The file check runs only when the build tags did not already match.
			if (!result) {
				File file = new File("/system/app/Superuser.apk");
				if (file.exists()) {
					result = true;
				}
			}
		} catch (Exception e1) {
		}
		return result;
	}

}
