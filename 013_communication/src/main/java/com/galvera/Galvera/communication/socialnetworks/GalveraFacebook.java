/*
 * Runs a Facebook login or a permission request inside its own activity and returns the outcome to
 * the caller, reaching the Facebook SDK only through reflection. Lookup and call failures are
 * caught and reported as null or false. startLogin and startPermissionRequest launch the activity
 * with a "type" extra. onCreate then either reuses or opens a session for login, or hands off to
 * handleStartIntent for a permission request. The session it builds is cached in a field and
 * preferred over the SDK's own active session, and a proxy status callback is added to it once and
 * removed in onDestroy. Every exit goes through finishWithResult, carrying either token data or an
 * "error" string that the listener wrappers turn into callbacks.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.HttpMethod;
import com.galvera.Galvera.utils.ConfigStore;
import com.galvera.Galvera.utils.ContextHolder;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.BaseActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;

public class GalveraFacebook extends BaseActivity {
    /**
     * Session built by createSession or openSession; once set, getActiveSession returns it instead
     * of asking the SDK.
     */
    private Object session;
    /**
     * Proxy implementing the SDK's Session$StatusCallback interface; while it is non-null,
     * registerStatusCallback adds nothing further.
     */
    private Object statusCallback;
    /**
     * Set true in the login branch of onCreate and through markLoginStarted.
     */
    boolean loginStarted = false;
    /**
     * Cleared in onDestroy after the status callback is removed.
     */
    boolean running = true;

    /**
     * Reads the application id from the manifest meta-data; an unknown package, or a null metaData
     * bundle that raises the NullPointerException, yields null.
     */
    private String getAppIdFromManifest() {
        try {
            ApplicationInfo info = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lookup order is the config store, then an "app_id" string resource of the app, then the
     * manifest. The first non-null value wins.
     */
    private String getAppId() {
        String buildTimeAppId = ConfigStore.getValue("kGalveraFacebookAppId");
        if (buildTimeAppId == null) {
            // getIdentifier returns 0 when no string resource named app_id exists, which leaves
            // the value null and sends the lookup on to the manifest.
            int resourceId = getResources().getIdentifier("app_id", "string", getPackageName());
            if (resourceId != 0) {
                buildTimeAppId = this.getResources().getString(resourceId);
            } else {
                buildTimeAppId = null;
            }
        }
        String appId = buildTimeAppId != null ? buildTimeAppId : this.getAppIdFromManifest();
        return appId;
    }

    /**
     * Returns null instead of throwing when the SDK class cannot be loaded; the other class
     * helpers below follow the same rule.
     */
    private static Class getSessionClass() {
        Class retval = null;
        try {
            retval = Class.forName("com.facebook.Session");
        } catch (ClassNotFoundException e) {
        }
        return retval;
    }

    private static Class getAccessTokenClass() {
        Class retval = null;
        try {
            retval = Class.forName("com.facebook.AccessToken");
        } catch (ClassNotFoundException e) {
        }
        return retval;
    }

    private static Class getAccessTokenSourceClass() {
        Class retval = null;
        try {
            retval = Class.forName("com.facebook.AccessTokenSource");
        } catch (ClassNotFoundException e) {
        }
        return retval;
    }

    /**
     * Reads a public static int field by name from the given class; the result is -1 when the
     * class is null or the field is missing or unreadable.
     */
    private static int getResourceId(Class resourceClass, String key) {
        int resourceId = -1;
        try {
            if (resourceClass != null) {
                Field field = resourceClass.getField(key);
                if (field != null)
                    resourceId = field.getInt(null);
            }
        } catch (Exception e) {
        }
        return resourceId;
    }

    private static Class getSessionBuilderClass() {
        Class sessionBuilderClass = null;
        try {
            sessionBuilderClass = Class.forName("com.facebook.Session$Builder");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return sessionBuilderClass;
    }

    /**
     * True only when the exception is an instance of the SDK's cancellation exception; if that
     * class cannot be loaded, the answer is false.
     */
    private static boolean isCancellation(Exception e) {
        boolean isCancellation = false;
        try {
            Class cancellationException = Class.forName("com.facebook.FacebookOperationCanceledException");
            isCancellation = cancellationException.isInstance(e);
        } catch (ClassNotFoundException e2) {
            e2.printStackTrace();
        }
        return isCancellation;
    }

    private static Class getStatusCallbackClass() {
        Class statusCallbackClass = null;
        try {
            statusCallbackClass = Class.forName("com.facebook.Session$StatusCallback");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return statusCallbackClass;
    }

    /**
     * Falls back to the SDK's static getActiveSession when nothing is cached; null when neither
     * exists or the call fails.
     */
    private Object getActiveSession() {
        if(session != null) return session;
        Class sessionClass = getSessionClass();
        if (sessionClass == null) return null;
        try {
            return sessionClass.getMethod("getActiveSession").invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A missing session counts as closed, but a reflection failure counts as not closed, so
     * onCreate then skips building a new session.
     */
    private boolean isSessionClosed() {
        Object activeSession = getActiveSession();
        if(activeSession == null) return true;
        try {
            Object state = activeSession.getClass().getMethod("getState").invoke(activeSession);
            Object closed = state.getClass().getMethod("isClosed").invoke(state);
            //noinspection ConstantConditions
            return closed != null && (closed instanceof Boolean) && (Boolean) closed;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null session, a failed call or a non-Boolean result are all treated as not opened.
     */
    private boolean isSessionOpened() {
        Object activeSession = getActiveSession();
        if(activeSession == null) return false;
        try {
            Object opened = activeSession.getClass().getMethod("isOpened").invoke(activeSession);
            if(opened == null || (opened instanceof Boolean == false)) return false;
            return ((Boolean) opened).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves an enum constant through its static valueOf; an unknown class or an unknown
     * constant name gives null, the second because invokeStatic catches the thrown exception.
     */
    private static Object createEnumValue(String className, String name) {
        try {
            Class enumClass = Class.forName(className);
            return invokeStatic(enumClass, "valueOf", name);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Class getOpenRequestClass() {
        try {
            return Class.forName("com.facebook.Session$OpenRequest");
        } catch(ClassNotFoundException e) {
            return null;
        }
    }

    private static Class getNewPermissionsRequestClass() {
        Class cls = null;
        try {
            cls = Class.forName("com.facebook.Session$NewPermissionsRequest");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return cls;
    }

    /**
     * The constructor is named with List.class because an exact lookup by the argument's runtime
     * class would not match a declared List parameter; null when the class or constructor is
     * missing.
     */
    private Object createPermissionsRequest(String[] permissions) {
        Class permissionsRequestClass = getNewPermissionsRequestClass();
        if(permissionsRequestClass == null) return null;
        List permissionList = Arrays.asList(permissions);
        try {
            Constructor constructor = permissionsRequestClass.getConstructor(new Class[] {Activity.class, List.class});
            return constructor.newInstance(new Object[] {this, permissionList});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds an OpenRequest bound to this activity; null when the class or its Activity
     * constructor cannot be found.
     */
    private Object createOpenRequest() {
        Class openRequestClass = getOpenRequestClass();
        if(openRequestClass == null) return null;
        try {
            Constructor constructor = openRequestClass.getConstructor(new Class[] {Activity.class});
            return constructor.newInstance(new Object[] {this});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds the method by the exact runtime class of each argument, so a method declared with a
     * supertype or primitive parameter is not found, and a null argument makes getClass throw.
     * Every failure is caught and returned as false.
     */
    private static boolean tryInvoke(Object target, String name, Object... parameters) {
        try {
            Class[] parameterTypes = new Class[parameters.length];
            int i = 0;
            for (Object object : parameters) {
                parameterTypes[i++] = object.getClass();
            }
            Class clz = target.getClass();
            Method method = clz.getMethod(name, parameterTypes);
            method.invoke(target, parameters);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same exact-type lookup as tryInvoke, but it returns the call's result; null stands for
     * failure, a void method or a real null return. When the target method itself throws, the
     * underlying cause is printed.
     */
    private static Object invokeMethod(Object target, String name, Object... parameters) {
        try {
            Class[] parameterTypes = new Class[parameters.length];
            int i = 0;
            for (Object object : parameters) {
                parameterTypes[i++] = object.getClass();
            }
            Class clz = target.getClass();
            Method method = clz.getMethod(name, parameterTypes);
            return method.invoke(target, parameters);
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static counterpart of invokeMethod: it calls with a null receiver and returns null on any
     * failure.
     */
    private static Object invokeStatic(Class target, String name, Object... parameters) {
        try {
            Class[] parameterTypes = new Class[parameters.length];
            int i = 0;
            for (Object object : parameters) {
                parameterTypes[i++] = object.getClass();
            }
            Class clz = target;
            Method method = clz.getMethod(name, parameterTypes);
            return method.invoke(null, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Asks only for the basic public_profile read permission.
    private static boolean setPublicProfilePermission(Object openRequest) {
        String[] permissions = new String[]{"public_profile"};
        List permissionList = Arrays.asList(permissions);
        try {
            // setPermissions is looked up with List.class directly, since a lookup by the list's
            // runtime class would not match.
            Method setPermissions = openRequest.getClass().getMethod("setPermissions", List.class);
            setPermissions.invoke(openRequest, permissionList);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps an existing token string in an SDK AccessToken, with both Date arguments null, source
     * WEB_VIEW and no permission list; null if any reflective step fails.
     */
    private static Object createAccessToken(String token) {
        Object accessToken = null;
        try {
            Method createMethod = getAccessTokenClass().getMethod("createFromExistingAccessToken", String.class, Date.class, Date.class, getAccessTokenSourceClass(), List.class);
            accessToken = createMethod.invoke(null, token, null, null, GalveraFacebook.createEnumValue("com.facebook.AccessTokenSource", "WEB_VIEW"), null);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * Builds a session with the configured app id, caches it, attaches the status callback and
     * opens it with the given token. The order matters: registerStatusCallback finds its target
     * through getActiveSession, so the session must be cached first.
     */
    private Object openSession(String token) {
        Object sessionBuilder;
        Object session = null;
        try {
            Class sessionBuilderClass = getSessionBuilderClass();
            sessionBuilder = null;
            try {
                sessionBuilder = sessionBuilderClass.getConstructor(new Class[] { Context.class }).newInstance(new Object[] { this });
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(sessionBuilder == null) return null;
            String appId = this.getAppId();

            // A null app id also fails here, because tryInvoke cannot take the class of a null
            // argument.
            if(!tryInvoke(sessionBuilder, "setApplicationId", appId)) {
                return null;
            }
            session = invokeMethod(sessionBuilder, "build");
            this.session = session;

            registerStatusCallback();
            Object accessToken = createAccessToken(token);

            Method open = getSessionClass().getMethod("open", getAccessTokenClass(), getStatusCallbackClass());
            // The callback argument is null; this session already carries the proxy added by
            // registerStatusCallback.
            open.invoke(session, accessToken, null);
            return session;
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Filled by returnLoginResult just before the activity finishes; scopes is copied into the
     * result bundle as it stands.
     */
    private String accessToken;
    private long expiresAt;
    private String scopes;

    /**
     * Permission-request path. It needs a "permissions" string array extra and, when no session
     * exists yet, an "access_token" extra to open one.
     */
    final void handleStartIntent() {
        Intent intent = getIntent();
        String accessToken = intent.getStringExtra("access_token");
        Object permissionsRequest;
        if((permissionsRequest = createPermissionsRequest(intent.getStringArrayExtra("permissions"))) == null) {
            Bundle permissionsError = new Bundle();
            permissionsError.putString("error", "Could not construct permissions request");
            finishWithResult(Activity.RESULT_CANCELED, permissionsError);
            return;
        }
        Object session = getActiveSession();
        if(session == null) {
            // When a session first has to be opened, the method returns right after opening it
            // without requesting the new permissions in this call.
            if(openSession(accessToken) == null) {
                Bundle permissionsError = new Bundle();
                permissionsError.putString("error", "Could not open active session");
                finishWithResult(Activity.RESULT_CANCELED, permissionsError);
            }
            return;
        }
        // The existing session gets the callback before the request, so it can report the
        // request's outcome.
        registerStatusCallback();
        tryInvoke(session, "requestNewPublishPermissions", permissionsRequest);
    }

    /**
     * Packs the active session's token, its expiration in epoch milliseconds, scopes and granted
     * permissions into an OK result and finishes. It relies on an active session whose getters
     * succeed for the Date and List casts.
     */
    final void returnLoginResult() {
        Object sessionObject = getActiveSession();
        accessToken = (String) invokeMethod(sessionObject, "getAccessToken");
        expiresAt = ((Date) invokeMethod(sessionObject, "getExpirationDate")).getTime();
        Bundle resultBundle = new Bundle();
        resultBundle.putString("access_token", accessToken);
        resultBundle.putLong("expires_at", expiresAt);
        resultBundle.putString("scopes", scopes);
        resultBundle.putStringArray("permissions", ((List<String>) invokeMethod(sessionObject, "getPermissions")).toArray(new String[0]));
        this.finishWithResult(Activity.RESULT_OK, resultBundle);
    }

    /**
     * Same as the first half of openSession: it builds, caches and returns a session that is not
     * yet opened, or returns null if any step fails.
     */
    private Object createSession() {
        Object sessionBuilder;
        Class sessionBuilderClass = getSessionBuilderClass();
        sessionBuilder = null;
        try {
            sessionBuilder = sessionBuilderClass.getConstructor(new Class[] { Context.class }).newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(sessionBuilder == null) return null;
        String appId = this.getAppId();
        if(!tryInvoke(sessionBuilder, "setApplicationId", appId)) {
            return null;
        }
        Object session = invokeMethod(sessionBuilder, "build");
        if(session == null) {
            return null;
        }
        this.session = session;
        return session;
    }

    /**
     * Creates and adds the proxy only when the field is null; otherwise it returns true without
     * touching the session. The session must already be cached or active, because it is found
     * through getActiveSession.
     */
    private boolean registerStatusCallback() {
        boolean callbackAdded = true;
        Object activeSession = getActiveSession();
        if(statusCallback == null) {
            statusCallback = getStatusCallbackClass() == null ? null : Proxy.newProxyInstance(getStatusCallbackClass().getClassLoader(), new Class[] { getStatusCallbackClass() }, new StatusCallbackHandler(this));
            try {
                activeSession.getClass().getMethod("addCallback", getStatusCallbackClass()).invoke(activeSession, statusCallback);
            } catch(InvocationTargetException e) {
                callbackAdded = false;
                e.getTargetException().printStackTrace();
            } catch(Exception e) {
                callbackAdded = false;
                e.printStackTrace();
            }
        }
        return callbackAdded;
    }

    /**
     * Removes the proxy from the active session and clears the field; returns false on any
     * failure, for example when there is no session.
     */
    private boolean unregisterStatusCallback() {
        Object activeSession = getActiveSession();
        try {
            Method method = activeSession.getClass().getMethod("removeCallback", getStatusCallbackClass());
            method.invoke(activeSession, statusCallback);
            statusCallback = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Asks the server whether the Facebook SDK is enabled for the current game; SdkCheckCallback
     * turns the reply into a boolean for the listener.
     */
    public static void checkSdkEnabled(SdkEnabledListener listener) {
        String url = "/games/current?fields=facebook_sdk_enabled";
        ApiClient.request(HttpMethod.GET, url, (HttpEntity) null, new SdkCheckCallback(listener));
    }

    /**
     * True whenever the SDK's Session class can be loaded.
     */
    public static boolean isSdkAvailable() {
        Class sessionClass = getSessionClass();
        if(sessionClass == null) {
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The incoming requestCode is not used, and the receiver is whatever getActiveSession
        // returns.
        try {
            // Forwards the result to the session under a fixed request code
            getSessionClass().getMethod("onActivityResult", new Class[] {Activity.class, int.class, int.class, Intent.class}).invoke(getActiveSession(), (Activity) this, 64206, resultCode, data);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // The callback is removed before super.onDestroy, while the cached session can still be
        // reached.
        unregisterStatusCallback();
        running = false;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before any content view is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The "type" extra picks the flow: "login" comes from startLogin, and any other value,
        // such as "permissions" from startPermissionRequest, goes to handleStartIntent.
        if(this.getIntent().getStringExtra("type").equals("login")) {
            loginStarted = true;
            // A new session is built only when the current one is missing or reports closed.
            if(isSessionClosed() && createSession() == null) {
                Bundle loginError = new Bundle();
                loginError.putString("error", "Could not construct new active session");
                finishWithResult(Activity.RESULT_CANCELED, loginError);
                return;
            }
            // An already opened session skips the login dialog, and its token is returned at once
            // through returnLoginResult.
            if(!isSessionOpened()) {
                registerStatusCallback();
                Object openRequest = createOpenRequest();
                if(openRequest == null) {
                    Bundle loginError = new Bundle();
                    loginError.putString("error", "Could not open active session");
                    finishWithResult(Activity.RESULT_CANCELED, loginError);
                    return;
                }
                Object SessionDefaultAudience_FRIENDS;
                Object SSO_WITH_FALLBACK;
                Object session;

                // The steps run in order and short-circuit to a single error on the first failure:
                // FRIENDS default audience, SSO_WITH_FALLBACK login behaviour, the public_profile
                // permission, then openForRead on the active session.
                if( (SessionDefaultAudience_FRIENDS = createEnumValue("com.facebook.SessionDefaultAudience", "FRIENDS")) == null
                        || !tryInvoke(openRequest, "setDefaultAudience", SessionDefaultAudience_FRIENDS)
                        || (SSO_WITH_FALLBACK = createEnumValue("com.facebook.SessionLoginBehavior", "SSO_WITH_FALLBACK")) == null
                        || !tryInvoke(openRequest, "setLoginBehavior", SSO_WITH_FALLBACK)
                        || !setPublicProfilePermission(openRequest)
                        || (session = getActiveSession()) == null
                        || !tryInvoke(session, "openForRead", openRequest) ) {
                    Bundle loginError = new Bundle();
                    loginError.putString("error", "Could not open active session");
                    finishWithResult(Activity.RESULT_CANCELED, loginError);
                    return;
                }
                // On success the activity does not finish here; the outcome arrives later through
                // onActivityResult and the registered status callback.
                return;
            }
            returnLoginResult();
            return;
        }
        handleStartIntent();
    }

    /**
     * Launches this activity in permission mode; PermissionResultListener turns its result into
     * listener calls.
     */
    public static void startPermissionRequest(String accessToken, String[] permissions, PermissionsListener listener) {
        Intent data = new Intent(ContextHolder.getContext(), GalveraFacebook.class);
        data.putExtra("type", "permissions");
        data.putExtra("access_token", accessToken);
        data.putExtra("permissions", permissions);
        ActivityLauncher.startForResult(data, new PermissionResultListener(listener));
    }

    /**
     * Launches this activity in login mode; LoginResultListener turns its result into listener
     * calls.
     */
    public static void startLogin(LoginListener listener) {
        Intent data = new Intent(ContextHolder.getContext(), GalveraFacebook.class);
        data.putExtra("type", "login");
        ActivityLauncher.startForResult(data, new LoginResultListener(listener));
    }

    // Used by StatusCallbackHandler
    static boolean checkCancellation(Exception e) {
        return isCancellation(e);
    }

    // Used by StatusCallbackHandler
    static Object callMethod(Object target, String name, Object[] parameters) {
        return invokeMethod(target, name, parameters);
    }

    // Checks that the session holds every permission requested through the intent
    static Boolean hasRequestedPermissions(GalveraFacebook facebook, Object session) {
        // A missing permissions extra counts as not granted, while an empty array passes because
        // the loop has nothing to check. Example: requested {"email"} against granted
        // [public_profile] fails on "email" and returns false.
        String[] requested = facebook.getIntent().getStringArrayExtra("permissions");
        if (requested == null) {
            return false;
        }
        List granted = (List) invokeMethod(session, "getPermissions");
        for (String permission : requested) {
            if (granted.indexOf(permission) == -1) {
                return false;
            }
        }
        return true;
    }

    // Used by StatusCallbackHandler
    static boolean markLoginStarted(GalveraFacebook facebook) {
        facebook.loginStarted = true;
        return true;
    }
}
