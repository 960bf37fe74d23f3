package com.galvera.Galvera.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.galvera.Galvera.GalveraTestRunner;
import com.galvera.Galvera.communication.GalveraActivityCallbacks;

/**
 * The build-expiry rule: a build not signed for release expires after BUILD_EXPIRY_DATE, and the
 * expired notice shows on the current activity.
 */
@RunWith(GalveraTestRunner.class)
public class AppInfoTest {

    /** Certificate with the subject of the Android debug key (CN=Android Debug,O=Android,C=US). */
    private static final String DEBUG_CERT = "MIIBiDCCAS6gAwIBAgIJAN1yP7/Y8S5dMAoGCCqGSM49BAMCMDcxCzAJBgNVBAYTAlVTMRAwDgYDVQQKEwdBbmRyb2lkMRYwFAYDVQQDEw1BbmRyb2lkIERlYnVnMCAXDTI2MTIxNDA5MDYzOVoYDzIxMjYxMTIwMDkwNjM5WjA3MQswCQYDVQQGEwJVUzEQMA4GA1UEChMHQW5kcm9pZDEWMBQGA1UEAxMNQW5kcm9pZCBEZWJ1ZzBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABHEqVAbHLaOvxGbR2ukUPA6gC26fkTKnky6EeFu4MprfIa1fou3pFekPvjZXk3SBjZ+ceGJ2yxcO4oA/Txem/x2jITAfMB0GA1UdDgQWBBQAIiZZt0ZCTKXrD9f/G9LAGmAOkTAKBggqhkjOPQQDAgNIADBFAiBulo1f/5ZPHfUNW5XlKhaOQfgwrmabOqG2SNFzGKjzmAIhALOOe1Wi0jPYyJW8mj1h2w7N918zVEFl8yheShsbQWdj";
    /** Certificate with any other subject (CN=Example Game,O=Example,C=US). */
    private static final String RELEASE_CERT = "MIIBhTCCASugAwIBAgIIRENYPKua/GIwCgYIKoZIzj0EAwIwNjELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0V4YW1wbGUxFTATBgNVBAMTDEV4YW1wbGUgR2FtZTAgFw0yNjEyMTQwOTA2NDFaGA8yMTI2MTEyMDA5MDY0MVowNjELMAkGA1UEBhMCVVMxEDAOBgNVBAoTB0V4YW1wbGUxFTATBgNVBAMTDEV4YW1wbGUgR2FtZTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABKQwej4zv7zsfm7Vb82VJOvZPJa5IdBIj+KZelSSP1MQXxdXE7rY7opI80NHNJvApyJUZ+FcQ9Atvk/DPhu2LuqjITAfMB0GA1UdDgQWBBTxRLz1jKRCW58/KP1Amm4E6nuJDzAKBggqhkjOPQQDAgNIADBFAiEAgE99gQG5Qc5zaeHDgJswKvvIWTJw0Wb+wEaZ+8EuBf0CICQcm633LBP+y4X0WynB9kPusWsexez31u/QZAWsNNA1";

    private static Activity hostSignedWith(String cert) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        info.signatures = new Signature[] { new Signature(Base64.getDecoder().decode(cert)) };
        // the host activity resumes: it becomes the current one
        new GalveraActivityCallbacks().onActivityResumed(activity);
        return activity;
    }

    @Test
    public void aDebugSignedBuildHasExpiredAndItsNoticeShows() {
        Activity activity = hostSignedWith(DEBUG_CERT);
        assertFalse(AppInfo.isReleaseSigned(activity));
        assertTrue(AppInfo.isBuildExpired());

        AppInfo.runOnMainThread();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("This build has expired, please upgrade",
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void aReleaseSignedBuildNeverExpires() {
        Activity activity = hostSignedWith(RELEASE_CERT);
        assertTrue(AppInfo.isReleaseSigned(activity));
        assertFalse(AppInfo.isBuildExpired());
    }
}
