package com.galvera.Galvera.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.device.DeviceUtils;

/**
 * Config's rules: URLs from the environment's table (a system property overrides one), and UI
 * sizes from the table of the screen size.
 */
@RunWith(GalveraTestRunner.class)
public class ConfigTest {

    @Test
    public void urlsComeFromTheEnvironmentTableUnlessAPropertyOverridesThem() {
        String key = "kGalveraPrivacyPolicyURLKey";
        String before = System.getProperty(key);
        try {
            System.clearProperty(key);
            assertEquals("https://videoplatform.example/privacy-policy", Config.getConfigValue(key));
            assertNull(Config.getConfigValue("kGalveraNoSuchKey"));

            System.setProperty(key, "http://127.0.0.1:8080/privacy");
            assertEquals("http://127.0.0.1:8080/privacy", Config.getConfigValue(key));
        } finally {
            if (before == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, before);
            }
        }
    }

    /** DeviceUtils reads the display once; the test makes it read the display set up here. */
    private static void forgetDisplay() throws Exception {
        for (String name : new String[] { "displayMetrics", "screenSize" }) {
            Field field = DeviceUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("screenSize") ? (Object) (-1.0d) : null);
        }
    }

    private static Activity hostWithScreen(String qualifiers) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the host activity resumes: it becomes the current one
        new GalveraActivityCallbacks().onActivityResumed(activity);
        forgetDisplay();
        return activity;
    }

    @Test
    public void aFourAndAHalfInchScreenTakesTheV4Sizes() throws Exception {
        // 1080x1920 px at 480 dpi
        Activity activity = hostWithScreen("w360dp-h640dp-xxhdpi");
        double inches = DeviceUtils.getScreenSizeInches();
        assertEquals(4.59, inches, 0.01);

        assertEquals(28, Config.getVersionedSize(2001));
        assertEquals(44, Config.getVersionedSize(2002));
        assertEquals(40, Config.getVersionedSize(4003));
        assertEquals(296, Config.getVersionedSize(7001));
        // dp to px at density 3
        assertEquals(132, Config.toScaledPixels(2002));
        assertEquals(135, Config.toPixels(45));
    }

    @Test
    public void smallAndLargeScreensTakeTheDefaultSizes() throws Exception {
        // 320x470 dp at 160 dpi: about 3.2 inches
        hostWithScreen("w320dp-h470dp-mdpi");
        assertEquals(38, Config.getVersionedSize(2001));
        assertEquals(365, Config.getVersionedSize(7001));

        // 800x1280 dp at 160 dpi: about 9.4 inches
        hostWithScreen("w800dp-h1280dp-mdpi");
        assertEquals(58, Config.getVersionedSize(2002));
        assertEquals(50, Config.getVersionedSize(4003));
    }
}
