package com.galvera.Galvera.device;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;

/**
 * The device id rules: ids derive from the Android ID of the current activity's device, hashed
 * (MD5 for the device id, SHA-1 for ODIN1) as lowercase hex; without one they are "unknown".
 */
@RunWith(GalveraTestRunner.class)
public class DeviceIdsTest {

    private static final String ANDROID_ID = "3f5ad71c0b92e64a";

    /** DeviceIds keeps what it read for the process; each test starts from nothing read. */
    @Before
    public void forgetIds() throws Exception {
        for (String name : new String[] { "androidId", "hashedAndroidId", "odin1Id" }) {
            Field field = DeviceIds.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    private static String hex(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("ISO-8859-1"));
        return String.format("%0" + (digest.length * 2) + "x", new BigInteger(1, digest));
    }

    @Test
    public void idsAreLowercaseHashesOfTheAndroidId() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // the host activity resumes: it becomes the current one
        new GalveraActivityCallbacks().onActivityResumed(activity);

        assertEquals(ANDROID_ID, DeviceIds.getAndroidId());
        assertEquals(hex("MD5", ANDROID_ID), DeviceIds.getHashedAndroidId());
        assertEquals(hex("SHA-1", ANDROID_ID), DeviceIds.getOdin1Id());
    }

    @Test
    public void withoutAnActivityTheIdsAreUnknown() throws Exception {
        Field current = GalveraActivityCallbacks.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        Object before = current.get(null);
        current.set(null, null);
        try {
            assertEquals("unknown", DeviceIds.getAndroidId());
            assertEquals("unknown", DeviceIds.getOdin1Id());
            // the hash of "unknown" stands in for the hashed id
            assertEquals(hex("MD5", "unknown"), DeviceIds.getHashedAndroidId());
        } finally {
            current.set(null, before);
        }
    }

    @Test
    public void theHashOfUnknownIsNotKeptOnceTheAndroidIdCanBeRead() throws Exception {
        Field current = GalveraActivityCallbacks.class.getDeclaredField("currentActivity");
        current.setAccessible(true);
        current.set(null, null);
        assertEquals(hex("MD5", "unknown"), DeviceIds.getHashedAndroidId());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        new GalveraActivityCallbacks().onActivityResumed(activity);
        assertEquals(hex("MD5", ANDROID_ID), DeviceIds.getHashedAndroidId());
    }
}
