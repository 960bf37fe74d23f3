/*
 * Reads the device's Android ID through the currently tracked activity and caches it in a static
 * field, together with a lowercase hash of it, falling back to the getUnknownId string whenever
 * the lookup fails.
 */
package com.galvera.Galvera.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.provider.Settings;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.Hashing;

public final class DeviceIds {

    private static String androidId = null;
    private static String androidIdHash = null;

    public static String getAndroidId() {
        // The lookup runs only while nothing is cached and an activity is tracked. With no
        // activity the fallback is returned and nothing is cached, so a later call tries again.
        if (androidId == null) {
            Activity currentActivity = GalveraActivityCallbacks.getCurrentActivity();
            if (currentActivity != null) {
                try {
                    androidId = Settings.Secure.getString(currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception e) {
                    androidId = null;
                    new StringBuilder("Problems fetching androidId: ").append(e.getMessage());
                }
            }
        }
        if (androidId != null) {
            return androidId;
        }

        return getUnknownId();
    }

    @SuppressLint("DefaultLocale")
    public static String getHashedAndroidId() {
        // If getAndroidId fell back, this hashes the string "unknown" without caching it, so the
        // lookup is retried on the next call.
        if (androidIdHash == null) {
            try {
                // getAndroidId never returns null, so Hashing.hash always receives either the real
                // ID or the fallback string.
                String hash = Hashing.hash(getAndroidId()).toLowerCase();
                if (androidId == null) {
                    return hash;
                }
                androidIdHash = hash;
            } catch (Exception e) {
                androidIdHash = null;
                new StringBuilder("Problems fetching androidId: ").append(e.getMessage());
            }
        }
        // If hashing threw, the raw fallback string is returned rather than a hash of it.
        if (androidIdHash != null) {
            return androidIdHash;
        }
        return getUnknownId();
    }

    public static String getUnknownId() {
        return "unknown";
    }
}
