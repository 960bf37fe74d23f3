package com.galvera.Galvera.communication;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

import com.galvera.example.ExampleGame;

/**
 * Shared by the communication tests: a host activity for the SDK's file and preference paths, and
 * a wait that runs the main looper (where HttpHelper starts requests and delivers results) until a
 * condition holds.
 */
public final class CommTestSupport {
    private CommTestSupport() {
    }

    public static Activity attachHostActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A developer's build: the build-expiry check runs in force (its dialog shows).
        ExampleGame.signHostPackage();
        GalveraActivityCallbacks.attach(activity, null);
        return activity;
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for a while, for checks that something did not happen. */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
