package com.galvera.Galvera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

import com.galvera.Galvera.GalveraTestRunner;

@RunWith(GalveraTestRunner.class)
public class GalveraLogTest {

    @After
    public void restore() {
        GalveraLog.enabled = true;
        GalveraLog.warningEnabled = true;
    }

    @Test
    public void linesNameTheCallerAndLevelsSwitchOff() {
        ShadowLog.clear();
        GalveraLog.error("broken");
        GalveraLog.warningEnabled = false;
        GalveraLog.warning("hidden");
        GalveraLog.info("");
        GalveraLog.enabled = false;
        GalveraLog.error("off");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Galvera");
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg, logs.get(0).msg.startsWith(GalveraLogTest.class.getName()
                + ".linesNameTheCallerAndLevelsSwitchOff() (line:"));
        assertTrue(logs.get(0).msg.endsWith(" :: broken"));
        assertTrue(logs.get(1).msg.endsWith(":: DO NOT USE EMPTY MESSAGES, use GalveraDeviceLog.entered() instead"));
    }
}
