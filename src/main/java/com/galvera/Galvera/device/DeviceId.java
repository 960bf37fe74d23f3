/*
 * Supplies the device's ANDROID_ID and a lowercase MD5 hash of it, keeping each in a static field
 * once it is obtained. The ID is read through the current activity's content resolver. When no
 * value can be had, both methods return the string from getPlaceholderId instead.
 */
package com.galvera.Galvera.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.provider.Settings;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;

public final class DeviceId
{
    private static String androidId = null;
    
    private static String hashedAndroidId = null;
    
    /**
     * Until a non-null ID has been read, every call retries the lookup, because a missing activity
     * or a failing query leaves the cached field null.
     */
    public static String getAndroidId()
    {
        if(androidId == null)
        {
            Activity activity = GalveraActivityCallbacks.getCurrentActivity(); 
            if(activity != null)
            {
                try
                {
                    androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
                catch(Exception e)
                {
                    androidId = null;
                }
            }
        }
        if(androidId != null)
        {
            return androidId;
        }
        return getPlaceholderId();
    }
    
    /**
     * Once hashed, the value is cached for the process. If the ID was unavailable at that moment,
     * the placeholder's hash is returned but not cached.
     */
    @SuppressLint("DefaultLocale")
    public static String getHashedAndroidId()
    {
        if(hashedAndroidId == null)
        {
            try
            {
                String hash = Utils.md5(getAndroidId()).toLowerCase();
                // getAndroidId leaves androidId null when it returned the placeholder, so this
                // check tells a real ID apart from the fallback.
                if(androidId == null)
                {
                    return hash;
                }
                hashedAndroidId = hash;
            }
            catch (Exception e)
            {
                hashedAndroidId = null;
            }
        }
        if(hashedAndroidId != null)
        {
            return hashedAndroidId;
        }
        return getPlaceholderId();
    }
    
    public static String getPlaceholderId()
    {
        return "unknown";
    }
}
