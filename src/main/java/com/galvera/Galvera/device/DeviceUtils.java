/*
 * Reports device and environment properties through the current activity: screen size class,
 * network type and speed, OS version and model, installed packages, root indicators, and the
 * developer "always finish activities" setting. Display metrics and screen layout are cached in
 * static fields, and the metrics are refilled on demand while still empty.
 * checkDoNotKeepActivities posts a warning dialog to the UI thread through ShowDialogRunnable;
 * DialogDismissListener clears the shared dialog field on dismiss.
 */
package com.galvera.Galvera.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.galvera.Galvera.config.DeviceInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/** Utility methods to fetch device properties */
public final class DeviceUtils {
    /**
     * With no activity the metrics stay all-zero, which hasMetrics treats as absent.
     */
    private static DisplayMetrics displayMetrics = null;
    /**
     * -1.0 means no size has been computed yet.
     */
    private static double screenSize = -1.0;
    private static int cachedValue = -1;
    private static int screenLayout = -1;
    private static int cachedInt = -1;
    /**
     * Set by ShowDialogRunnable when the warning is shown and cleared by DialogDismissListener;
     * while non-null, no new warning dialog is built.
     */
    static AlertDialog dialog = null;

    static {
        // This runs once, on first use of the class. If no activity exists at that point,
        // getScreenSizeInches retries through initMetrics.
        initMetrics();
    }

    private static void initMetrics() {
        // The metrics object is replaced only while hasMetrics is false, so once a size has been
        // read it stays fixed.
        if(!hasMetrics()) {
            displayMetrics = new DisplayMetrics();

            if(DeviceInfo.getCurrentActivity() != null &&
               DeviceInfo.getCurrentActivity().getWindowManager() != null &&
               DeviceInfo.getCurrentActivity().getWindowManager().getDefaultDisplay() != null) {
                DeviceInfo.getCurrentActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }
        }
    }

    public static boolean checkDoNotKeepActivities() {
        // Throws NullPointerException when there is no current activity.
        Context context = DeviceInfo.getCurrentActivity().getBaseContext();
        String settingsClassStr = "android.provider.Settings";
        // From API 17 the setting lives in Settings.Global, before that in Settings.System; the
        // nested class is looked up by name, e.g. "android.provider.Settings$Global". If any
        // reflective step fails, value stays 0 and the method returns false.
        String scopeStr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? "Global" : "System";
        Class settingsClass = null;
        Class globalClass = null;
        Method method = null;
        int value = 0;

        if(context != null) {
            try {
                settingsClass = Class.forName(settingsClassStr);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(settingsClass != null) {
                try {
                    globalClass = Class.forName(settingsClassStr + "$" + scopeStr);
                } catch (Exception e) {
                }

                if(globalClass != null) {
                    try {
                        method = globalClass.getMethod("getInt", ContentResolver.class, String.class, int.class);
                    } catch (Exception e) {
                    }

                    if(method != null) {
                        try {
                            // The method is static, hence the null receiver; 0 is the default if
                            // the key is missing, and 1 means the setting is on.
                            value = (Integer) method.invoke(null, context.getContentResolver(), "always_finish_activities", 0);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        if (value == 1) {
            GalveraLog.info("Please turn off \"Do not keep activities\" setting from Settings > Developer options");

            if(dialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfo.getCurrentActivity());
                builder.setTitle("Galvera Couldn't Open");
                builder.setMessage("Please turn off \"Do not keep activities\" setting from Settings > Developer options");
                builder.setOnDismissListener(new DialogDismissListener());
                // The dialog is built and shown on the UI thread. true is returned whether or not
                // a new dialog was posted.
                DeviceInfo.getCurrentActivity().runOnUiThread(new ShowDialogRunnable(builder));
            }

            return true;
        }

        return false;
    }

    public static boolean isLargeScreen() {
        // An unknown size (-1) is not above the threshold, so it counts as not large.
        if(getScreenSizeInches() > 6.7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True unless the screen is larger than 5.4 inches.
     */
    public static boolean isSmallScreen() {
        boolean retval = true;

        // An unknown size (-1) counts as small; for example 5.0 inches gives true and 6.0 gives
        // false.
        if(isLargeScreen() || getScreenSizeInches() > 5.4) {
            retval = false;
        }

        return retval;
    }

    /** Return true when Wifi is on or otherwise if device has 3G/4G */
    public static boolean isFastMobileNetwork() {
        // Wi-Fi counts as fast. For mobile, 3G-class subtypes (UMTS, HSPA family, EVDO, eHRPD) and
        // LTE count as fast; 2G-class, unknown and unlisted subtypes do not. All other connection
        // types give false.
        NetworkInfo info = getActiveNetworkInfo();

        if(info == null) {
            return false;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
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
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        return false;
                    default:
                        return false;
                }
            }
        }

        return false;
    }

    /** Returns active network type. Possible values are Wifi, mobile or none. */
    public static String getNetworkType() {
        // Any active type other than Wi-Fi or mobile also leaves "none".
        String type = "none";
        NetworkInfo info = getActiveNetworkInfo();

        if(info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "wifi";
            } else {
                if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    type = "mobile";
                }
            }
        }

        return type;
    }

    /** Returns screen size in inches. */
    public static double getScreenSizeInches() {
        // Two diagonal estimates are averaged, one using densityDpi and one using xdpi/ydpi. For
        // 1080x1920 at densityDpi 480 with xdpi = ydpi = 440, they are 4.59 and 5.01 inches,
        // giving 4.80.
        initMetrics();

        if(hasMetrics()) {
            int widthPixels = displayMetrics.widthPixels;
            int heightPixels = displayMetrics.heightPixels;
            // widthPixels/densityDpi is computed in floating point, so this estimate keeps
            // fractions per axis; e.g. 1080/480 gives 2.25.
            double x = Math.pow((double) widthPixels/displayMetrics.densityDpi, 2);
            double y = Math.pow((double) heightPixels/displayMetrics.densityDpi, 2);
            // xdpi and ydpi are floats, so these divisions are floating point as well.
            double x2 = Math.pow(widthPixels/displayMetrics.xdpi, 2);
            double y2 = Math.pow(heightPixels/displayMetrics.ydpi, 2);

            screenSize = (Math.sqrt(x + y) + Math.sqrt(x2 + y2))/2;
        }

        if(hasMetrics() && screenSize == -1.0) {
            screenSize = 4.5;
        }

        // Returns -1 while metrics have never been available; otherwise it returns the most recent
        // computed value.
        return screenSize;
    }

    /**
     * Metrics count as present unless the object is null or both dimensions are zero or negative;
     * a single positive dimension is enough.
     */
    private static boolean hasMetrics() {
        if(displayMetrics == null) {
            return false;
        } else if(displayMetrics != null && displayMetrics.widthPixels <= 0 && displayMetrics.heightPixels <= 0) {
            return false;
        }

        return true;
    }

    public static String getOsVersion() {
        // The API level as text, e.g. "28".
        return Build.VERSION.SDK_INT + "";
    }

    public static String getDeviceModel() {
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /**
     * Read once, on the first call that has an activity; -1 until then, and later configuration
     * changes are not picked up.
     */
    public static int getScreenLayout() {
        if (DeviceInfo.getCurrentActivity() != null) {
            if (screenLayout == -1) {
                screenLayout = DeviceInfo.getCurrentActivity().getResources().getConfiguration().screenLayout;
            }
        }

        return screenLayout;
    }

    /**
     * Returns the first interface whose name matches case-insensitively. It returns null for a
     * null name, when nothing matches, or when listing the interfaces throws.
     */
    public static NetworkInterface getNetworkInterface(String interfaceName) {
        List interfaces = null;

        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (Exception e) {
            return null;
        }

        for(NetworkInterface intf : (List<NetworkInterface>) interfaces) {
            if(interfaceName != null) {
                if(intf.getName().equalsIgnoreCase(interfaceName)) {
                    new StringBuilder("Returning interface: ").append(intf.getName()).toString();
                    return intf;
                }
            }
        }

        return null;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        NetworkInfo info = null;

        // Without an activity or a connectivity service the result is null; a failure, such as a
        // missing permission, is logged and also gives null.
        if(DeviceInfo.getCurrentActivity() != null) {
            ConnectivityManager manager = null;

            manager = (ConnectivityManager) DeviceInfo.getCurrentActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            if(manager == null) {
                return null;
            }

            try {
                info = manager.getActiveNetworkInfo();
            } catch (Exception e) {
                GalveraLog.info("Could not fetch active network info, maybe you are missing ACCESS_NETWORK_STATE permissions.");
            }
        }

        return info;
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();

        if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            // Distinguishes an active Wi-Fi entry that is not yet connected.
            return info.isConnected();
        }

        return false;
    }

    public static final boolean isPackageInstalled(String packageName) {
        Activity activity = DeviceInfo.getCurrentActivity();

        if(activity != null) {
            PackageManager pm = activity.getPackageManager();
            boolean installed = false;

            try{
                // Only existence matters here; NameNotFoundException means the package is not
                // installed.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch(PackageManager.NameNotFoundException e) {
                installed = false;
            }

            return installed;
        }

        return false;
    }

    public static boolean isRooted() {
        boolean found = false;
        String tags = Build.TAGS;

        // Two indicators are checked: build tags containing "test-keys", or a file at
        // /system/app/Superuser.apk. An exception while checking the file counts as not found.
        if(tags != null && tags.contains("test-keys")) {
            found = true;
        }

        if(!found) {
            try {
                File file = new File("/system/app/Superuser.apk");

                found = true;

                if(!file.exists()) {
                    found = false;
                }
            } catch (Exception e) {
                found = false;
            }
        }

        return found;
    }

}
