package com.galvera.Galvera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;

/**
 * The "Do not keep activities" rule that canBeShown rests on: with the developer setting on,
 * Galvera cannot be shown and one notice asks to turn it off.
 */
@RunWith(GalveraTestRunner.class)
public class DoNotKeepActivitiesTest {

    private static Activity hostWithAlwaysFinish(int value) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new GalveraActivityCallbacks().onActivityResumed(activity);
        Settings.Global.putInt(activity.getContentResolver(), "always_finish_activities", value);
        // no notice left over from an earlier test
        Field dialog = DeviceUtils.class.getDeclaredField("dialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
        return activity;
    }

    @Test
    public void withTheSettingOnOneNoticeShowsUntilItIsDismissed() throws Exception {
        hostWithAlwaysFinish(1);

        assertTrue(DeviceUtils.checkDoNotKeepActivities());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        assertEquals("Please turn off \"Do not keep activities\" setting from Settings > Developer options",
                shadowOf(notice).getMessage().toString());

        // asked again while it shows: no second notice
        assertTrue(DeviceUtils.checkDoNotKeepActivities());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());

        notice.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DeviceUtils.checkDoNotKeepActivities());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(notice, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withTheSettingOffNothingShows() throws Exception {
        hostWithAlwaysFinish(0);
        ShadowAlertDialog.reset();

        assertFalse(DeviceUtils.checkDoNotKeepActivities());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
