/*
 * Answers questions about the device: its screen size class, network type and speed, hardware
 * features, permissions, installed packages, root indicators and one developer setting. It also
 * launches an activity that asks for runtime permissions. Display metrics and screen layout are
 * read lazily and cached in static fields, and the screen size feeds both isTablet and isPhone.
 * startPermissionRequest passes the permissions in an Intent to PermissionActivity, which requests
 * them once it resumes and reports the outcome to a static PermissionCallback that must be set
 * with setCallback beforehand.
 */
package com.galvera.Galvera.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Static helpers that read device state through the activity from GalveraActivityCallbacks. Many
 * of them dereference that activity without a null check, so they must be called only while an
 * activity is being tracked.
 */
public final class GalveraDevice {

    /**
     * Null until a tracked activity with a window manager and a default display is seen. After
     * that it is filled only once, unless both width and height are non-positive.
     */
    private static DisplayMetrics displayMetrics = null;
    /**
     * -1 means the size has never been computed; otherwise it holds the last computed size.
     */
    private static double screenSizeInches = -1;

    static {
        // Class initialisation may run before any activity is tracked. In that case the metrics
        // stay null and getScreenSizeInches retries the read on every call.
        initDisplayMetrics();
    }

    /**
     * Does nothing once valid metrics are cached, so later display changes are not picked up.
     */
    private static void initDisplayMetrics() {
        if(!hasDisplayMetrics()) {
            Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
            if (currentActivity != null && currentActivity.getWindowManager() != null && currentActivity.getWindowManager().getDefaultDisplay() != null) {
                displayMetrics = new DisplayMetrics();
                currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }
        }
    }

    /**
     * Reads the "always_finish_activities" setting by reflection and defaults to 0 when there is
     * no context or any reflective step fails. A value of 1 logs a warning, shows a dialog if none
     * is already up, and returns true.
     */
    public static boolean isAlwaysFinishActivities() {
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        Context context = activity == null ? null : activity.getBaseContext();
        final String SETTINGS_CLASS_STRING = "android.provider.Settings";

        int isAlwaysFinishActivities = 0;

        if (context != null) {
            String classId = "System";
            // Settings.Global exists only from API 17. Earlier releases read the same key from
            // Settings.System.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                classId = "Global";
            }

            Class settingsClass = null;
            try {
                settingsClass = Class.forName(SETTINGS_CLASS_STRING);
            } catch(Exception ex) {
                ex.printStackTrace();
            }

            Class systemClass = null;
            if (settingsClass != null) {
                try {
                    systemClass = Class.forName(SETTINGS_CLASS_STRING + "$" + classId);
                } catch (Exception ex) {}

                if (systemClass != null) {
                    Method getIntMethod = null;

                    try {
                        getIntMethod = systemClass.getMethod("getInt", ContentResolver.class, String.class, int.class);
                    } catch (Exception ex) {}

                    if (getIntMethod != null) {
                        try{
                            // getInt returns an int, which invoke boxes, so the cast unboxes it.
                            // Any failure leaves the default 0.
                            isAlwaysFinishActivities = (Integer) getIntMethod.invoke(null, context.getContentResolver(), "always_finish_activities", 0);
                        } catch (Exception ex) {}
                    }
                }
            }
        }

        if (isAlwaysFinishActivities == 1) {
            GalveraLog.warning("Please turn off \"Do not keep activities\" setting from Settings > Developer options");

            // The shared alertDialog field is non-null while a dialog exists, so repeated calls do
            // not stack dialogs. The dismiss listener clears it.
            if (alertDialog == null) {
                // activity cannot be null here, because the value 1 is reachable only when a
                // context was obtained from it.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Galvera Couldn't Open");
                builder.setMessage("Please turn off \"Do not keep activities\" setting from Settings > Developer options");

                alertDialog = builder.create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public final void onDismiss(final DialogInterface dialog) {
                        alertDialog = null;
                    }
                });

                // The dialog is shown on the UI thread, since this method may be called from any
                // thread.
                activity.runOnUiThread(new Runnable() {
                    public final void run() {
                        alertDialog.show();
                    }
                });
            }

            return true;
        }

        return false;
    }

    /**
     * The threshold is strictly above 6.7 inches. An unknown size of -1 gives false.
     */
    public static boolean isTablet() {
        boolean tablet = false;
        if (getScreenSizeInches() > 6.7) {
            tablet = true;
        }
        return tablet;
    }

    /**
     * For example, a 6.0 inch screen is not a phone, while an unknown size of -1 counts as a
     * phone.
     */
    public static boolean isPhone() {
        boolean phone = true;
        // tablets and other screens over 5.4 inches do not count as phones
        if (isTablet() || getScreenSizeInches() > 5.4) {
            phone = false;
        }

        return phone;
    }


    /**
     * Wi-Fi always counts as fast. On mobile, EVDO, HSPA, UMTS, EHRPD and LTE subtypes are fast,
     * while GPRS, EDGE, CDMA, 1xRTT, iDEN, unknown and unlisted subtypes are not. No network or
     * any other network type gives false.
     */
    public static boolean isFastMobileNetwork() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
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
                    // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Gives "none" when there is no activity, no active network, or a type other than Wi-Fi or
     * mobile.
     */
    public static String getConnectionType() {
        NetworkInfo info = getActiveNetworkInfo();
        String type = "none";
        if(info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                type = "wifi";
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                type = "mobile";
            }
        }
        return type;
    }

    private static int cachedInt = -1;

    /**
     * Read once from the configuration and cached. It stays -1 while no activity is tracked.
     */
    private static int screenLayout = -1;
    public static int getScreenLayout() {
        Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
        if (currentActivity != null && screenLayout == -1) {
            screenLayout = currentActivity.getResources().getConfiguration().screenLayout;
        }
        return screenLayout;
    }

    private static int cachedIntE = -1;

    public static String getSdkVersion() {
        // The concatenation turns the int into text, so SDK_INT 33 becomes "33".
        return Build.VERSION.SDK_INT + "";
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Returns null when no activity is tracked, when the connectivity service is missing, or when
     * the query throws.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if (activity != null) {
            ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (conn == null) {
                return null;
            }

            NetworkInfo info = null;
            try {
                info = conn.getActiveNetworkInfo();
            }
            catch(Exception ex) {
                GalveraLog.warning("Could not fetch active network info, maybe you are missing ACCESS_NETWORK_STATE permissions.");
            }

            return info;
        }
        return null;
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            // An active Wi-Fi network may still be connecting, so the connected state is checked
            // separately.
            return info.isConnected();
        }
        return false;
    }

    /**
     * Scans every available feature for an exact name match, skipping entries whose name is null.
     */
    private static final boolean hasSystemFeature(Context context, String feature) {
        for (FeatureInfo f : context.getPackageManager().getSystemAvailableFeatures()) {
            if (f.name != null && f.name.equals(feature)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Dereferences the tracked activity without a null check. PermissionActivity reads the extras
     * back under the same three keys.
     */
    public static void startPermissionRequest(String broadcastReceiver, String callingFunction, String[] permissions) {
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();

        Intent intent = new Intent(activity, PermissionActivity.class);
        intent.putExtra("broadcastReceiver", broadcastReceiver);
        intent.putExtra("callingFunction", callingFunction);
        intent.putExtra("permissions", permissions);
        activity.startActivity(intent);
    }

    public static boolean hasFrontCamera() {
        return hasSystemFeature(GalveraActivityCallbacks.getCurrentActivity().getBaseContext(), "android.hardware.camera.front");
    }

    public static boolean hasMicrophone() {
        return hasSystemFeature(GalveraActivityCallbacks.getCurrentActivity().getBaseContext(), "android.hardware.microphone");
    }

    private static final boolean hasPermission(Context context, String permission) {
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean hasRecordAudioPermission() {
        return hasPermission(GalveraActivityCallbacks.getCurrentActivity().getBaseContext(), Manifest.permission.RECORD_AUDIO);
    }

    public static boolean hasCameraPermission() {
        return hasPermission(GalveraActivityCallbacks.getCurrentActivity().getBaseContext(), Manifest.permission.CAMERA);
    }

    public static boolean isWiredHeadsetConnected() {
        return ((AudioManager)GalveraActivityCallbacks.getCurrentActivity().getBaseContext().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }

    /**
     * Any installed package resolves. NameNotFoundException means it is absent, and the result is
     * false when no activity is tracked.
     */
    public static final boolean isPackageInstalled(final String packageName) {
        final Activity activity = GalveraActivityCallbacks.getCurrentActivity();

        if (activity != null) {
            final PackageManager pm = activity.getPackageManager();
            boolean installed = false;
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                installed = true;
            } catch (final PackageManager.NameNotFoundException e) {
                installed = false;
            }
            return installed;
        }
        return false;
    }

    /**
     * Uses two heuristics: the build tags contain "test-keys", or the Superuser.apk file exists.
     * The file check is skipped once the first heuristic matches, and an exception from it leaves
     * the result false.
     */
    public static boolean isRooted() {
        boolean isRooted = false;

        // get from build info
        String buildTags = android.os.Build.TAGS;
        if (null != buildTags && buildTags.contains("test-keys")) {
            isRooted = true;
        }

        try {
            // check if /system/app/Superuser.apk is present
            if (!isRooted && new File("/system/app/Superuser.apk").exists()) {
                isRooted = true;
            }
        } catch (Exception ex) {}

        return isRooted;
    }

    /**
     * Metrics count as usable when present and at least one of width or height is positive.
     */
    private static boolean hasDisplayMetrics() {
        if(displayMetrics == null){
            return false;
        }else if(displayMetrics != null && displayMetrics.widthPixels <= 0 && displayMetrics.heightPixels <= 0){
            return false;
        } else {
            return true;
        }
    }
    /**
     * Averages two diagonal estimates: one from densityDpi and one from the physical xdpi and
     * ydpi. The densityDpi form divides in floating point, so fractional inches are kept.
     * The last computed value is kept, and the result is -1 when no metrics have ever been
     * read.
     */
    public static double getScreenSizeInches() {
        initDisplayMetrics();
        if (hasDisplayMetrics()) {
            // For example, 1080x1920 at densityDpi 480 gives 2.25 and 4.0 inches per side, and
            // sqrt(5.0625 + 16) is about 4.59 inches.
            double x = Math.pow((double) displayMetrics.widthPixels / displayMetrics.densityDpi, 2);
            double y = Math.pow((double) displayMetrics.heightPixels / displayMetrics.densityDpi, 2);

            // xdpi and ydpi are floats, so this division is also floating point. With both equal
            // to 480 the estimate matches and the average stays about 4.59.
            double xAlt = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
            double yAlt = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);

            double screenInches = (Math.sqrt(x+y) + Math.sqrt(xAlt+yAlt)) / 2;
            screenSizeInches = screenInches;
        }
        if(hasDisplayMetrics() && screenSizeInches == -1){
            screenSizeInches = 4.5;
        }
        return screenSizeInches;
    }

    /**
     * Shared by isAlwaysFinishActivities calls to track whether its warning dialog is currently
     * showing.
     */
    private static android.app.AlertDialog alertDialog = null;
    /**
     * On its first post-resume it reads the extras and checks each permission against the tracked
     * activity. It then requests the missing ones on that activity with request code 0, or
     * finishes at once if all are granted.
     */
    public static class PermissionActivity extends Activity {

        /**
         * onPostResume runs on every resume, for example after a permission dialog closes, so this
         * flag limits the check and request to the first one.
         */
        private Boolean started = false;


        private String[] permissions;
        private String callingFunction = null;
        private String unusedText = null;
        private String broadcastReceiver = null;

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Static, so it is shared by every instance. It must be set before a request starts,
         * because the result handler calls it without a null check.
         */
        private static PermissionCallback callback;


        public static void setCallback(PermissionCallback callbackParam) {
            callback = callbackParam;
        }

        @Override
        protected void onPostResume() {
            super.onPostResume();
            if (started == false) {
                started = true;
                // getExtras is assumed non-null, which holds when the activity is launched through
                // startPermissionRequest. String and String[] are Serializable, so getSerializable
                // returns the values put there.
                permissions = (String[]) getIntent().getExtras().getSerializable("permissions");
                callingFunction = (String) getIntent().getExtras().getSerializable("callingFunction");
                broadcastReceiver = (String) getIntent().getExtras().getSerializable("broadcastReceiver");
                
                int code = 0;
                Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();

                boolean hasAllPermissions = true;

                // With no tracked activity or a null permissions array, the request is skipped and
                // the activity finishes.
                if (currentActivity != null && permissions != null) {
                    for (String permission : permissions) {
                        if (GalveraActivityCallbacks.getCurrentActivity().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                            hasAllPermissions = false;
                            break;
                        }
                    }
                } else {
                    hasAllPermissions = true;
                }

                if (hasAllPermissions == false) {
                    GalveraActivityCallbacks.getCurrentActivity().requestPermissions(permissions, code);
                } else {
                    finish();
                }
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            // Only request code 0, the one used above, is forwarded to the callback and closes the
            // activity. Other codes are ignored.
            switch (requestCode) {
                case 0:
                    callback.onPermissionResult(callingFunction, permissions, grantResults);
                    finish();
                    break;
            }
        }
    }
}
