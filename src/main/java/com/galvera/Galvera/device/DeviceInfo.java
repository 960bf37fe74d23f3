/*
 * Answers device questions from the current activity. Display metrics are captured into a static
 * cache and turned into a screen diagonal, which drives the tablet and phone checks. The network
 * answers come from the ConnectivityManager's active network, and the screen layout is cached on
 * its first read. isDoNotKeepActivitiesEnabled reads a developer setting through reflection and,
 * when it is on, builds one warning dialog held in a static field. The remaining checks read Build
 * constants, the package manager or the file system directly.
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

import com.galvera.Galvera.communication.GalveraActivityCallbacks;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Static device queries. Most of them need GalveraActivityCallbacks to have a current activity and fall
 * back to defaults when it has none.
 */
public final class DeviceInfo
{
    /**
     * Stays null until a current activity with a default display exists, and is captured again
     * while hasDisplayMetrics reports it unusable.
     */
    private static DisplayMetrics displayMetrics = null;
    /**
     * -1 means no size was ever computed; getScreenSizeInches overwrites it on each call that has
     * usable metrics.
     */
    private static double screenSizeInches = -1;
    private static int cachedScreenHeight = -1;
    /**
     * -1 until getScreenLayout reads the configuration while an activity is present.
     */
    private static int screenLayout = -1;
    private static int cachedSdkVersion = -1;

    /**
     * Runs at class load, which may happen before any activity exists, so getScreenSizeInches
     * retries the capture later.
     */
    static
    {
        initDisplayMetrics();
    }

    private static void initDisplayMetrics()
    {
        Activity activity;
        // Skipped when the cached metrics already have a positive width or height, so a usable
        // capture is taken only once.
        if(!hasDisplayMetrics())
        {
            activity = GalveraActivityCallbacks.getCurrentActivity();
            if(activity != null && activity.getWindowManager() != null && activity.getWindowManager().getDefaultDisplay() != null)
            {
                displayMetrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            }
        }
    }
    
    /**
     * While this is non-null, no new dialog is built, so repeated checks do not stack dialogs.
     */
    static AlertDialog dialog = null;
    /**
     * Returns true only when always_finish_activities reads exactly 1; it then logs a warning and
     * builds and shows the dialog if none is held. Without an activity or base context, or if any
     * reflective step fails, alwaysFinish stays 0 and the result is false.
     */
    public static boolean isDoNotKeepActivitiesEnabled()
    {
        Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
        int alwaysFinish = 0; 
        Context context = null;
        if(currentActivity != null)
        {
            context = currentActivity.getBaseContext();
        }
        if(context != null)
        {
            // For handling API version 16 and 17 differences we have to use reflection to check proper "always finish"-setting
            String className = "android.provider.Settings";
            Class clazz = null;
            String settingName = "always_finish_activities";
            Class globalOrSystem = null;
            
            String globalOrSystemName = "System";
            // Picks the nested class to load; for example, API 17 resolves
            // android.provider.Settings$Global, while API 16 resolves
            // android.provider.Settings$System.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                globalOrSystemName = "Global";
            }
            try
            {
                clazz = Class.forName(className);
            } 
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if(clazz != null)
            {
                try
                {
                    globalOrSystem = Class.forName(className + "$" + globalOrSystemName);
                }
                catch(Exception e)
                {
                    // class null will be handled below
                }
                if(globalOrSystem != null)
                {
                    Method getInt = null;
                    try
                    {
                        getInt = globalOrSystem.getMethod("getInt", new Class[]{ContentResolver.class, String.class, int.class});
                    }
                    catch(Exception e)
                    {
                        // method null will be handled below
                    }
                    if(getInt != null)
                    {
                        try
                        {
                            // getInt is static, so invoke gets a null receiver; the trailing 0 is
                            // the default that getInt returns when the setting is absent.
                            alwaysFinish = (Integer)getInt.invoke(null, new Object[]{context.getContentResolver(), settingName, 0});
                        }
                        catch(Exception e)
                        {
                            // Do not crash when trying to read "always_finish_activities" setting.
                        }
                    }
                }
            }
        }
        
        if(alwaysFinish == 1)
        {
            GalveraLog.warning("Please turn off \"Do not keep activities\" setting from Settings > Developer options");
            
            // currentActivity is non-null here, because alwaysFinish can only become 1 after a
            // context was taken from it.
            if(dialog == null)
            {
                final AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(currentActivity);
    
                dialogbuilder.setTitle("Galvera Couldn't Open");
                dialogbuilder.setMessage("Please turn off \"Do not keep activities\" setting from Settings > Developer options");
    
                dialog = dialogbuilder.create();
                dialog.setOnDismissListener(new DialogDismissListener());
                // The dialog is built on the calling thread, but showing it is posted to the
                // activity's UI thread.
                currentActivity.runOnUiThread(new ShowDialogTask());
            }
            return true;
        }
        return false;
    }

    /**
     * Strictly greater than 6.7 inches: 7.0 counts as a tablet, while 6.7 does not. Without
     * metrics the size is -1, so the answer is false.
     */
    public static boolean isTablet()
    {
        if(getScreenSizeInches() > 6.7d)
        {
            return true;
        }
        return false;
    }

    /**
     * Phone means at most 5.4 inches, so a 6.0-inch device is neither phone nor tablet. With no
     * display metrics the size stays -1, and the device counts as a phone.
     */
    public static boolean isPhone()
    {
        if(isTablet() || getScreenSizeInches() > 5.4d)
        {
            return false;
        }
        return true;
    }

    /**
     * Wi-Fi counts as fast. On mobile the subtype decides: UMTS, the EVDO variants, the HSPA
     * family, eHRPD and LTE give true; GPRS, EDGE, CDMA, 1xRTT, iDEN and unknown give false. No
     * active network, any other network type or an unlisted subtype returns false.
     */
    public static boolean isFastMobileNetwork()
    {
        NetworkInfo info = getActiveNetworkInfo();
        if(info == null)
        {
            return false;
        }
        if(info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return true;
        }
        else if(info.getType() == ConnectivityManager.TYPE_MOBILE)
        {
            int type = info.getSubtype();

            switch(type)
            {
                case TelephonyManager.NETWORK_TYPE_1xRTT: // 7
                    return false;
                case TelephonyManager.NETWORK_TYPE_CDMA: // 4
                    return false;
                case TelephonyManager.NETWORK_TYPE_EDGE: // 2
                    return false;
                case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
                    return true;
                case TelephonyManager.NETWORK_TYPE_GPRS: // 1
                    return false;
                case TelephonyManager.NETWORK_TYPE_HSDPA: // 8
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPA: // 10
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSUPA: // 9
                    return true;
                case TelephonyManager.NETWORK_TYPE_UMTS: // 3
                    return true;
                case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
                    return true;
                case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
                    return true;
                case TelephonyManager.NETWORK_TYPE_HSPAP: // 15
                    return true;
                case TelephonyManager.NETWORK_TYPE_IDEN: // 11
                    return false;
                case TelephonyManager.NETWORK_TYPE_LTE: // 13
                    return true;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN: // 0
                    return false;
            }
        }
        return false;
    }

    /**
     * Returns "none" when there is no activity or no active network, and also for any type other
     * than Wi-Fi or mobile.
     */
    public static String getNetworkType()
    {
        String value = "none";
        NetworkInfo info = getActiveNetworkInfo();
        if(info != null)
        {
            if(info.getType() == ConnectivityManager.TYPE_WIFI)
            {
                value = "wifi";
            }
            else if(info.getType() == ConnectivityManager.TYPE_MOBILE)
            {
                value = "mobile";
            }
        }
        return value;
    }

    /**
     * Recomputes the size on every call that has usable metrics. Without them it returns the last
     * computed value, or -1 if none was ever computed.
     */
    public static double getScreenSizeInches()
    {
        initDisplayMetrics();
        if(hasDisplayMetrics())
        {
            // Average of a density-bucket based estimate and a physical dpi based estimate
            double x = Math.pow((double)displayMetrics.widthPixels / displayMetrics.densityDpi, 2);
            double y = Math.pow((double)displayMetrics.heightPixels / displayMetrics.densityDpi, 2);
            // xdpi and ydpi are floats, so this division is already fractional; the casts above
            // keep the integer densityDpi divisions from truncating.
            double x2 = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
            double y2 = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
            // Example: 1080x1920 pixels at densityDpi 480 gives sides of 2.25 and 4.0, so this
            // estimate is about 4.59. With xdpi and ydpi near 440, estimate B is about 5.01, and
            // the average is about 4.80 inches.
            double screenTypeInchesA = Math.sqrt(x + y);
            double screenTypeInchesB = Math.sqrt(x2 + y2);
            screenSizeInches = (screenTypeInchesA + screenTypeInchesB) / 2.0;
        }
        
        // Falls back to 4.5 inches only when metrics are usable but the stored size still equals
        // -1 exactly.
        if(hasDisplayMetrics() && screenSizeInches == -1)
        {
            screenSizeInches = 4.5;
        }
        
        return screenSizeInches;
    }

    /**
     * Usable means non-null with a positive width or a positive height; the metrics are rejected
     * only when both are zero or less.
     */
    private static boolean hasDisplayMetrics()
    {
        if(displayMetrics == null)
        {
            return false;
        }
        if(displayMetrics != null && (displayMetrics.widthPixels <= 0 && displayMetrics.heightPixels <= 0))
        {
            return false;
        }
        return true;
    }

    public static String getSdkVersionString()
    {
        return "" + Build.VERSION.SDK_INT;
    }

    public static String getDeviceModel()
    {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * With no activity this returns the cached value, or -1 if it was never read. The first read
     * taken with an activity is kept for the life of the process, even if the configuration
     * changes later.
     */
    public static int getScreenLayout()
    {
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if(activity == null)
        {
            return screenLayout;
        }
        else if(screenLayout == -1)
        {
            screenLayout = activity.getResources().getConfiguration().screenLayout;
        }
        return screenLayout;
    }

    /**
     * Returns null when there is no activity or no ConnectivityManager. If the query throws, for
     * example for lack of the network-state permission, the error is logged and null is returned
     * as well.
     */
    private static NetworkInfo getActiveNetworkInfo()
    {
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if(activity != null)
        {
            ConnectivityManager cm;
            cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm == null)
            {
                return null;
            }
            NetworkInfo activeNetwork = null;
            try
            {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            catch(Exception e)
            {
                GalveraLog.warning("Could not fetch active network info, maybe you are missing ACCESS_NETWORK_STATE permissions.");
            }
            return activeNetwork;
        }
        return null;
    }

    /**
     * Only an active network that is Wi-Fi and also reports itself connected counts.
     */
    public static boolean isWifiConnected()
    {
        NetworkInfo info = getActiveNetworkInfo();
        if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
        {
            return info.isConnected();
        }
        return false;
    }
    
    /**
     * Only NameNotFoundException is caught, and it means the package is not installed. Without a
     * current activity the method returns false.
     */
    public final static boolean isPackageInstalled(final String packageName)
    {
        Activity activity = GalveraActivityCallbacks.getCurrentActivity();
        if(activity != null)
        {
            PackageManager pm = activity.getPackageManager();
            
            try
            {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Uses two heuristics: Build tags that contain test-keys, or an existing
     * /system/app/Superuser.apk. The file check is skipped once the tags have matched, and any
     * exception it throws is ignored.
     */
    public static boolean isRooted()
    {
        boolean rooted = false;
        String tags = Build.TAGS;
        if(tags != null)
        {
            if(tags.contains("test-keys"))
            {
                rooted = true;
            }
        }
        try
        {
            File superuser = new File("/system/app/Superuser.apk");
            if(!rooted && superuser.exists())
            {
                rooted = true;
            }
        }
        catch(Exception e)
        {
        }
        return rooted;
    }
}
