/*
 * Provides the device's Android ID, read through the current activity's content resolver, and a
 * lowercase MD5 hash of it, caching each in a static field once obtained. Until an ID is read,
 * both getters fall back to getDefaultId, so callers always get a non-null string.
 */
package com.galvera.Galvera.util;

import android.annotation.SuppressLint;
import android.provider.Settings;

import com.galvera.Galvera.Utils;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;

public final class DeviceId
{
    /**
     * Cached after the first successful read and never cleared.
     */
    private static String androidId = null;
    /**
     * Cached only when it hashes a real ID.
     */
    private static String hashedAndroidId = null;
    
    public static String getAndroidId()
    {
        // Retried on each call while nothing is cached and an activity exists; an exception or a
        // null from settings leaves it uncached.
        if(androidId == null && GalveraActivityCallbacks.getCurrentActivity() != null)
        {
            try
            {
                androidId = Settings.Secure.getString(GalveraActivityCallbacks.getCurrentActivity().getContentResolver(), "android_id");
            }
            catch(Exception e)
            {
                androidId = null;
                new StringBuilder("Problems fetching androidId: ").append(e.getMessage()).toString();
            }
        }
        if(androidId != null)
        {
            return androidId;
        }
        return getDefaultId();
    }
    
    @SuppressLint({"DefaultLocale"})
    public static String getHashedAndroidId()
    {
        // If hashing fails, the unhashed default id is returned and the next call tries again.
        if(hashedAndroidId == null)
        {
            try
            {
                hashedAndroidId = Utils.md5(getAndroidId());
                hashedAndroidId = hashedAndroidId.toLowerCase();
                // The hash of the default is returned but not cached, so the real ID is hashed later.
                if(androidId == null)
                {
                    String defaultHash = hashedAndroidId;
                    hashedAndroidId = null;
                    return defaultHash;
                }
            }
            catch(Exception e)
            {
                hashedAndroidId = null;
                new StringBuilder("Problems fetching androidId: ").append(e.getMessage()).toString();
            }
        }
        if(hashedAndroidId != null)
        {
            return hashedAndroidId;
        }
        return getDefaultId();
    }
    
    /**
     * Fallback for both getters.
     */
    public static String getDefaultId()
    {
        return "unknown";
    }
}
