package com.galvera.Galvera.communication;

import static com.galvera.Galvera.communication.CommTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.apiserver.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(GalveraTestRunner.class)
public class DeviceSettingsTest {
    private ApiServer server;
    private final int[] heard = new int[3];

    @Before
    public void start() throws Exception {
        server = new ApiServer().pointSdkAtMe();
        CommTestSupport.attachHostActivity();
        FileStorage.deleteFile(DeviceSettings.getSettingsPath());
        DeviceSettings.settings = new JSONObject();
        DeviceSettings.retryCount = 0;
        DeviceSettings.listeners.clear();
        DeviceSettings.addListener(new SettingsListener() {
            public void onSettingsLoaded() {
                heard[0]++;
            }

            public void onSettingsUpdated() {
                heard[1]++;
            }

            public void onSettingsFailed() {
                heard[2]++;
            }
        });
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void settingsFromTheServerAreAppliedAndKeptForTheNextStart() throws Exception {
        server.putSetting("recording_enabled", true);
        server.putSetting("limits", new JSONObject().put("max_seconds", 60));

        DeviceSettings.loadSettings();
        await("settings from the server", () -> heard[1] == 1);

        assertTrue(DeviceSettings.isFlagEnabled("recording_enabled"));
        assertEquals(60, DeviceSettings.getSettingObject("limits").getInt("max_seconds"));
        JSONObject sent = new JSONObject(server.requests("/api/android/settings").get(0).body);
        assertEquals("1210", sent.getString("build"));
        assertEquals(Build.MODEL, sent.getString("ro.product.model"));

        // The next start reports the saved copy before the server is asked again.
        DeviceSettings.settings = new JSONObject();
        DeviceSettings.retryCount = 5;
        server.fail("/api/android/settings", 500, 1);
        DeviceSettings.loadSettings();
        assertEquals(1, heard[0]);
        assertTrue(DeviceSettings.isFlagEnabled("recording_enabled"));
        await("the failed refresh", () -> heard[2] == 1);
        assertTrue(DeviceSettings.isFlagEnabled("recording_enabled"));
    }

    @Test
    public void aServerErrorOrBadJsonLeavesTheSettingsAndEndsInFailed() throws Exception {
        server.putSetting("recording_enabled", true);
        DeviceSettings.retryCount = 5;

        server.fail("/api/android/settings", 503, 1);
        DeviceSettings.loadSettings();
        await("the server error", () -> heard[2] == 1);

        server.breakJson("/api/android/settings");
        DeviceSettings.loadSettings();
        await("the bad JSON", () -> heard[2] == 2);

        assertEquals(0, heard[1]);
        assertFalse(DeviceSettings.isFlagEnabled("recording_enabled"));
    }
}
