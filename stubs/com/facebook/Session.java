/*
 * Stand-in for the Facebook SDK's com.facebook.Session (SDK 3.x), which is not available here.
 * It holds only the members that GalveraFacebook reaches by reflection. It signs nobody in: every
 * open or permission request ends closed and cancelled (FacebookOperationCanceledException)
 * unless a test has called Session.signInForTest(...) first. Answers arrive on the main looper,
 * as the real SDK's would after its login screen.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static String testToken;
    private static Date testExpiration;
    private static List<String> testPermissions;

    private final String applicationId;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private Date expirationDate;
    private List<String> permissions = new ArrayList<String>();

    Session(String applicationId) {
        this.applicationId = applicationId;
    }

    /** Test hook: the next login dialog succeeds as this user, granting these permissions. */
    public static void signInForTest(String token, Date expiration, List<String> grantedPermissions) {
        testToken = token;
        testExpiration = expiration;
        testPermissions = grantedPermissions == null ? new ArrayList<String>() : new ArrayList<String>(grantedPermissions);
    }

    /** Test hook: back to the default answer (not signed in, cancelled). */
    public static void resetForTest() {
        testToken = null;
        testExpiration = null;
        testPermissions = null;
        activeSession = null;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** The login dialog: signs in as the test user, or is cancelled. */
    public void openForRead(OpenRequest request) {
        state = SessionState.OPENING;
        if (testToken == null) {
            answer(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted."), null);
            return;
        }
        accessToken = testToken;
        expirationDate = testExpiration != null ? testExpiration : new Date(System.currentTimeMillis() + 3600000L);
        permissions = new ArrayList<String>(request != null ? request.getPermissions() : new ArrayList<String>());
        answer(SessionState.OPENED, null, null);
    }

    /** Opens with a token the app already holds; no dialog is shown. */
    public void open(AccessToken token, StatusCallback callback) {
        accessToken = token != null ? token.getToken() : null;
        expirationDate = token != null && token.getExpires() != null ? token.getExpires() : new Date(System.currentTimeMillis() + 3600000L);
        permissions = new ArrayList<String>(token != null ? token.getPermissions() : new ArrayList<String>());
        addCallback(callback);
        answer(accessToken != null ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED, null, null);
    }

    /** The permission dialog: grants what the test user allows, or is cancelled. */
    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (testToken == null) {
            answer(state, new FacebookOperationCanceledException("User canceled permissions dialog."), null);
            return;
        }
        final List<String> granted = new ArrayList<String>(permissions);
        for (String permission : request.getPermissions()) {
            if (testPermissions.contains(permission) && !granted.contains(permission)) {
                granted.add(permission);
            }
        }
        answer(SessionState.OPENED_TOKEN_UPDATED, null, granted);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void answer(final SessionState newState, final Exception exception, final List<String> newPermissions) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                state = newState;
                if (newPermissions != null) {
                    permissions = newPermissions;
                }
                for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    public static class Builder {
        private String applicationId;

        public Builder(Context context) {
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            return new Session(applicationId);
        }
    }

    public static class OpenRequest {
        private List<String> permissions = new ArrayList<String>();
        private SessionDefaultAudience defaultAudience;
        private SessionLoginBehavior loginBehavior;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
            return this;
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            this.defaultAudience = defaultAudience;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }

        List<String> getPermissions() {
            return permissions;
        }
    }

    public static class NewPermissionsRequest {
        private final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = new ArrayList<String>(permissions);
        }

        List<String> getPermissions() {
            return permissions;
        }
    }
}
