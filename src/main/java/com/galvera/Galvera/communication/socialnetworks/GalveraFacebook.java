/*
 * Runs an activity that drives the Facebook SDK entirely through reflection, so no SDK type is
 * referenced at compile time, and hands login or permission results back to its caller. startLogin
 * and startPermissionsRequest launch it with a type extra. onCreate then either opens a read
 * session asking for public_profile, or requests publish permissions on a given token. The SDK
 * reports progress through a proxied status callback handled by FacebookSessionHandler, which
 * calls back into handlePermissionsRequest or returnTokenResult. Each completed path ends in
 * finishWithResult, with either an error string or the token bundle.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.config.DeviceInfo;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.GalveraBaseActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;

public class GalveraFacebook extends GalveraBaseActivity {
    /**
     * Session built here by createActiveSession or openSessionWithToken. While it is set,
     * getActiveSession returns it instead of asking the SDK's static getActiveSession.
     */
    private Object sessionObject;
    /**
     * Proxy registered on the session. addStatusCallback creates it once, and removeStatusCallback
     * clears it.
     */
    private Object statusCallback;
    private String accessToken;
    private long expiresAt;
    private String scopes;
    /**
     * Set on the login path, and by FacebookSessionHandler after its first permissions request, so
     * permissions are requested at most once.
     */
    boolean loginRequested = false;
    /**
     * Cleared in onDestroy so that status callbacks delivered after destruction are dropped.
     */
    boolean alive = true;

    /**
     * Last fallback for the app id, read from the manifest meta-data key
     * com.facebook.sdk.ApplicationId. A missing package, or an absent meta-data bundle (which
     * raises NullPointerException), yields null.
     */
    private String readAppIdFromManifest() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            return bundle.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks the app id up in order: the config value kGalveraFacebookAppId, then a string resource
     * named app_id, then the manifest meta-data. Returns null if none has it, which later makes
     * setApplicationId fail and session building return null.
     */
    private String getAppId() {
        String appId = Config.getConfigValue("kGalveraFacebookAppId");
        if (appId == null) {
            // getIdentifier returns 0 when no such resource exists, hence the check before
            // getString.
            int resourceId = getResources().getIdentifier("app_id", "string", getPackageName());
            if (resourceId != 0) {
                appId = getResources().getString(resourceId);
            }
        }
        if (appId == null) {
            appId = readAppIdFromManifest();
        }
        return appId;
    }

    /**
     * Returns null when the SDK is not on the classpath; isFacebookSdkAvailable relies on this.
     */
    private static Class getSessionClass() {
        final String CLASSNAME = "com.facebook.Session";
        try {
            return Class.forName(CLASSNAME);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Class getAccessTokenClass() {
        final String CLASSNAME = "com.facebook.AccessToken";
        try {
            return Class.forName(CLASSNAME);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Class getAccessTokenSourceClass() {
        final String CLASSNAME = "com.facebook.AccessTokenSource";
        try {
            return Class.forName(CLASSNAME);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns -1 when the class is null, the field is missing or not an int, or reading it fails.
     */
    private static int getStaticIntField(Class resClass, String key) {
        int value = -1;
        try {
            if (resClass != null) {
                Field field = resClass.getField(key);
                if (field != null) {
                    value = field.getInt(null);
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * No session counts as closed, so onCreate builds a new one. A reflection failure counts as
     * not closed.
     */
    private boolean isSessionClosed() {
        Object currentSession = getActiveSession();

        if (currentSession == null) {
            return true;
        }

        try {
            Method getState = currentSession.getClass().getMethod("getState");
            Object sessionState = getState.invoke(currentSession);

            Method isClosed = sessionState.getClass().getMethod("isClosed");
            Object result = isClosed.invoke(sessionState);

            if (result != null && result instanceof Boolean) {
                return (Boolean) result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Class getSessionBuilderClass() {
        try {
            return Class.forName("com.facebook.Session$Builder");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True only if the exception is the SDK's cancel type. A null exception or an absent SDK gives
     * false, since isInstance(null) is false.
     */
    static boolean isCancelledException(Exception exception) {
        try {
            Class operationCancelledClass = Class.forName("com.facebook.FacebookOperationCanceledException");
            if (operationCancelledClass.isInstance(exception)) {
                return true;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Class getStatusCallbackClass() {
        try {
            return Class.forName("com.facebook.Session$StatusCallback");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * No session, or a reflection failure, counts as not opened, which sends onCreate down the
     * open path.
     */
    private boolean isSessionOpened() {
        Object currentSession = getActiveSession();

        if (currentSession == null) {
            return false;
        }

        try {
            Method isOpened = currentSession.getClass().getMethod("isOpened");
            Object result = isOpened.invoke(currentSession);

            if (result != null && result instanceof Boolean) {
                return (Boolean) result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Resolves an SDK enum constant through its static valueOf. An unknown name makes valueOf
     * throw inside callStaticMethod, so the result is null, just as for a missing class.
     */
    private static Object parseEnum(String classNameStr, String value) {
        try {
            Class cls = Class.forName(classNameStr);
            return callStaticMethod(cls, "valueOf", value);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Class getOpenRequestClass() {
        try {
            return Class.forName("com.facebook.Session$OpenRequest");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Prefers the session this activity built, so a session the SDK does not yet treat as active
     * is still found.
     */
    private Object getActiveSession() {
        if (sessionObject != null) {
            return sessionObject;
        }
        Class sessionClass = getSessionClass();

        if (sessionClass == null) {
            return null;
        }
        Method m;
        try {
            m = sessionClass.getMethod("getActiveSession");
            return m.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Class getNewPermissionsRequestClass() {
        final String SESSION_CLASSNAME = "com.facebook.Session$NewPermissionsRequest";
        try {
            return Class.forName(SESSION_CLASSNAME);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a NewPermissionsRequest through its (Activity, List) constructor, with this activity
     * and the permission names as a fixed-size list.
     */
    private Object createNewPermissionsRequest(String[] permissions) {
        Class requestClass = getNewPermissionsRequestClass();

        if (requestClass == null) {
            return null;
        }
        List<String> permissionsList = Arrays.asList(permissions);

        try {
            Constructor c = requestClass.getConstructor(Activity.class, List.class);

            return c.newInstance(this, permissionsList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private Object createOpenRequest() {
        Class requestClass = getOpenRequestClass();

        if (requestClass == null) {
            return null;
        }
        try {
            Constructor c = requestClass.getConstructor(Activity.class);

            return c.newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks the method up by the runtime classes of the arguments, so it matches only a method
     * declared with exactly those types, not a supertype or interface. A null argument throws
     * inside the try and gives false.
     */
    private static boolean invokeMethod(Object obj, String methodName, Object... paramValues) {
        try {
            Class[] paramTypes = new Class[paramValues.length];
            int i = 0;
            for (Object o : paramValues) {
                paramTypes[i++] = o.getClass();
            }
            Method m = obj.getClass().getMethod(methodName, paramTypes);
            m.invoke(obj, paramValues);
            return true;
        } catch (Exception e) {
            Object[] details = {obj.getClass(), obj, methodName, paramValues};
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same lookup as invokeMethod, but returns the method's result, or null on failure.
     * InvocationTargetException is unwrapped so that the SDK's own exception is printed.
     */
    static Object callMethod(Object obj, String methodName, Object... paramValues) {
        try {
            Class[] paramTypes = new Class[paramValues.length];
            int i = 0;
            for (Object o : paramValues) {
                paramTypes[i++] = o.getClass();
            }
            Method m = obj.getClass().getMethod(methodName, paramTypes);
            return m.invoke(obj, paramValues);
        } catch (InvocationTargetException e) {
            Object[] details = {obj.getClass(), obj, methodName, paramValues};
            e.getTargetException().printStackTrace();
        } catch (Exception e) {
            Object[] details = {obj.getClass(), obj, methodName, paramValues};
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static counterpart of callMethod; the method is invoked with a null receiver.
     */
    private static Object callStaticMethod(Class cls, String methodName, Object... paramValues) {
        try {
            Class[] paramTypes = new Class[paramValues.length];
            int i = 0;
            for (Object o : paramValues) {
                paramTypes[i++] = o.getClass();
            }
            Method m = cls.getMethod(methodName, paramTypes);
            return m.invoke(null, paramValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the request's permissions to the single entry public_profile. The lookup names
     * List.class explicitly, because the runtime class of Arrays.asList would not match a List
     * parameter in invokeMethod's exact-type lookup.
     */
    private static boolean requestPublicProfile(Object obj) {
        String[] publicProfile = new String[]{"public_profile"};
        try {
            Method setPermissions = obj.getClass().getMethod("setPermissions", List.class);
            setPermissions.invoke(obj, Arrays.asList(publicProfile));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Wraps a raw token string in an SDK AccessToken marked as a WEB_VIEW source. Both dates and
     * the permission list are passed as null.
     */
    private static Object createAccessToken(String accessToken) {
        Class accessTokenClass = getAccessTokenClass();

        try {
            Method createAccessToken = accessTokenClass.getMethod("createFromExistingAccessToken", String.class, Date.class,
                    Date.class, getAccessTokenSourceClass(), List.class);

            Object webViewObj = parseEnum("com.facebook.AccessTokenSource", "WEB_VIEW");
            Object newAccessToken = createAccessToken.invoke(null,
                    accessToken,
                    null,
                    null,
                    webViewObj,
                    null);
            return newAccessToken;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a fresh session for the app id, stores it and registers the status callback before
     * opening it with the caller's token, so the state change caused by open reaches
     * FacebookSessionHandler. Returns null if the builder, the app id or the open call fails.
     */
    private Object openSessionWithToken(String accessToken) {

        try {
            Class builderClass = getSessionBuilderClass();
            Object builder = null;
            try {
                Constructor constructor = builderClass.getConstructor(Context.class);
                builder = constructor.newInstance(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (builder == null) {
                return null;
            }

            if (!invokeMethod(builder, "setApplicationId", getAppId())) {
                return null;
            }
            Object newSession = callMethod(builder, "build");
            // Must be stored before addStatusCallback, because that method attaches the proxy to
            // whatever getActiveSession returns.
            sessionObject = newSession;
            addStatusCallback();

            Method open = getSessionClass().getMethod("open", getAccessTokenClass(), getStatusCallbackClass());
            Object newAccessToken = createAccessToken(accessToken);
            open.invoke(newSession, newAccessToken, null);

            return newSession;
        } catch (InvocationTargetException ex) {
            ex.getTargetException().printStackTrace();
        } catch (Exception x) {
            x.printStackTrace();
        }
        return null;
    }

    /**
     * On the permissions path with no session yet, this only opens one from the token. The first
     * opened callback then finds permissions missing and comes back here. Now the stored session
     * exists, so publish permissions are requested, and the next opened callback returns the
     * token.
     */
    final void handlePermissionsRequest() {
        String accessToken = getIntent().getStringExtra("access_token");
        String[] permissions = getIntent().getStringArrayExtra("permissions");

        Object newPermissionsRequest = createNewPermissionsRequest(permissions);

        if (newPermissionsRequest == null) {
            Bundle result = new Bundle();
            result.putString("error", "Could not construct permissions request");
            finishWithResult(Activity.RESULT_CANCELED, result);
            return;
        }
        Object existingSession = getActiveSession();
        if (existingSession == null) {
            if (openSessionWithToken(accessToken) == null) {
                Bundle result = new Bundle();
                result.putString("error", "Could not open active session");
                finishWithResult(Activity.RESULT_CANCELED, result);
            }
            return;
        }
        addStatusCallback();
        // The outcome arrives through the status callback, which finishes the activity.
        invokeMethod(existingSession, "requestNewPublishPermissions", newPermissionsRequest);
    }

    /**
     * Reads the token, the expiry and the granted permissions from the active session, then
     * finishes with RESULT_OK. expires_at is milliseconds since the epoch from Date.getTime. The
     * scopes field is put into the bundle as it stands.
     */
    final void returnTokenResult() {
        Object sessionObject = getActiveSession();
        accessToken = (String) callMethod(sessionObject, "getAccessToken");
        Date expiresAtDate = (Date) callMethod(sessionObject, "getExpirationDate");
        expiresAt = expiresAtDate.getTime();

        Bundle result = new Bundle();
        result.putString("access_token", accessToken);
        result.putLong("expires_at", expiresAt);
        result.putString("scopes", scopes);

        List<String> permissions = (List<String>) callMethod(sessionObject, "getPermissions");
        result.putStringArray("permissions", permissions.toArray(new String[0]));

        finishWithResult(Activity.RESULT_OK, result);
    }

    /**
     * Builds and stores a session for the app id without opening it; onCreate opens it afterwards
     * with openForRead. Returns null if any reflective step fails.
     */
    private Object createActiveSession() {
        Class builderClass = getSessionBuilderClass();
        Object builder = null;
        try {
            Constructor constructor = builderClass.getConstructor(Context.class);
            builder = constructor.newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (builder == null) {
            return null;
        }

        if (!invokeMethod(builder, "setApplicationId", getAppId())) {
            return null;
        }
        Object newSession = callMethod(builder, "build");
        if (newSession == null) {
            return null;
        }
        sessionObject = newSession;
        return newSession;
    }

    /**
     * Once a proxy exists, this returns true without attaching it again, so repeated calls from
     * onCreate, openSessionWithToken and handlePermissionsRequest do not register duplicate
     * callbacks.
     */
    private boolean addStatusCallback() {
        Object currentSession = getActiveSession();

        if (statusCallback != null) {
            return true;
        }
        // Session.StatusCallback is implemented through a proxy, as the Facebook SDK is only reached via reflection
        Class callbackClass = getStatusCallbackClass();
        if (callbackClass != null) {
            statusCallback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class[]{callbackClass},
                    new FacebookSessionHandler(this));
        }
        try {
            Method m = currentSession.getClass().getMethod("addCallback", getStatusCallbackClass());
            m.invoke(currentSession, statusCallback);
            return true;
        } catch (InvocationTargetException ex) {
            ex.getTargetException().printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Detaches the proxy from the current session and forgets it. With no session, the reflective
     * call throws, the error is printed and false is returned.
     */
    private boolean removeStatusCallback() {
        Object currentSession = getActiveSession();

        try {
            Method m = currentSession.getClass().getMethod("removeCallback", getStatusCallbackClass());
            getStatusCallbackClass().isInstance(statusCallback);
            m.invoke(currentSession, statusCallback);
            statusCallback = null;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Availability is judged only by whether com.facebook.Session can be loaded.
     */
    public static boolean isFacebookSdkAvailable() {
        Class sessionClass = getSessionClass();
        if (sessionClass != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Forwards the login activity result to the active session, so the SDK can finish the login
     * and fire the status callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parameter types are given explicitly because int parameters cannot be found from
        // boxed argument classes, which is why callMethod is not used here.
        try {
            Method m = getSessionClass().getMethod("onActivityResult", new Class[]{Activity.class, int.class, int.class, Intent.class});
            Object[] details = {Integer.valueOf(0xFACE), Integer.valueOf(resultCode), data};
            m.invoke(getActiveSession(), new Object[]{GalveraFacebook.this, Integer.valueOf(0xFACE), Integer.valueOf(resultCode), data});
            return;

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException ex) {
            ex.getTargetException().printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        removeStatusCallback();
        alive = false;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();

        String type = intent.getStringExtra("type");

        if (type.equals("login")) {
            // Set before opening so that the opened callback returns the token rather than
            // requesting permissions.
            loginRequested = true;

            if (isSessionClosed()) {
                Object newSessionObject = createActiveSession();
                if (newSessionObject == null) {
                    Bundle result = new Bundle();
                    result.putString("error", "Could not construct new active session");
                    finishWithResult(Activity.RESULT_CANCELED, result);
                    return;
                }
            }
            if (!isSessionOpened()) {
                // Registered before openForRead so that the state change from opening reaches the
                // handler.
                addStatusCallback();

                Object openRequest = createOpenRequest();
                if (openRequest == null) {
                    Bundle result = new Bundle();
                    result.putString("error", "Could not open active session");
                    finishWithResult(Activity.RESULT_CANCELED, result);
                    return;
                }
                final String SESSION_DEFAULT_AUDIENCE_CLASSNAME = "com.facebook.SessionDefaultAudience";

                Object defaultAudience = parseEnum(SESSION_DEFAULT_AUDIENCE_CLASSNAME, "FRIENDS");
                if (defaultAudience == null || !invokeMethod(openRequest, "setDefaultAudience", defaultAudience)) {
                    Bundle result = new Bundle();
                    result.putString("error", "Could not open active session");
                    finishWithResult(Activity.RESULT_CANCELED, result);
                    return;
                }

                final String SESSION_LOGIN_BEHAVIOR_CLASSNAME = "com.facebook.SessionLoginBehavior";

                Object loginBehavior = parseEnum(SESSION_LOGIN_BEHAVIOR_CLASSNAME, "SSO_WITH_FALLBACK");
                if (loginBehavior == null || !invokeMethod(openRequest, "setLoginBehavior", loginBehavior)) {
                    Bundle result = new Bundle();
                    result.putString("error", "Could not open active session");
                    finishWithResult(Activity.RESULT_CANCELED, result);
                    return;
                }
                if (!requestPublicProfile(openRequest)) {
                    Bundle result = new Bundle();
                    result.putString("error", "Could not open active session");
                    finishWithResult(Activity.RESULT_CANCELED, result);
                    return;
                }
                // When the session was not closed, none was built above, so this picks up the
                // SDK's current session.
                Object activeSessionObject = getActiveSession();
                if (activeSessionObject == null) {
                    Bundle result = new Bundle();
                    result.putString("error", "Could not open active session");
                    finishWithResult(Activity.RESULT_CANCELED, result);
                    return;
                }
                // On success the activity stays open. The result comes later through
                // onActivityResult and the status callback.
                if (invokeMethod(activeSessionObject, "openForRead", openRequest)) {
                    return;
                }
                Bundle result = new Bundle();
                result.putString("error", "Could not open active session");
                finishWithResult(Activity.RESULT_CANCELED, result);
                return;
            }
            returnTokenResult();
        } else {
            handlePermissionsRequest();
        }
    }

    /**
     * Launches this activity from the top activity with the token and the wanted permissions. The
     * wrapping listener receives the result the activity finishes with.
     */
    public static void startPermissionsRequest(String accessToken, String[] permissions, PermissionsListener callback) {
        Intent intent = new Intent(DeviceInfo.getTopActivity(), GalveraFacebook.class);
        intent.putExtra("type", "permissions");
        intent.putExtra("access_token", accessToken);
        intent.putExtra("permissions", permissions);

        ActivityHelper.startActivityWithCallback(intent,
                new PermissionResultListener(callback));
    }

    /**
     * Launches the login flow; the finished result goes to the wrapping LoginResultListener.
     */
    public static void startLogin(LoginListener loginCallback) {
        Intent intent = new Intent(DeviceInfo.getTopActivity(), GalveraFacebook.class);
        intent.putExtra("type", "login");
        ActivityHelper.startActivityWithCallback(intent,
                new LoginResultListener(loginCallback));
    }

    /**
     * Asks the server whether the game has the Facebook SDK enabled. Only a present, true
     * "facebook_sdk_enabled" field gives true; errors give false.
     */
    public static void fetchFacebookSdkEnabled(SdkEnabledListener listener) {
        // A GET with no request entity; the fields filter in the query limits the response to the
        // one flag.
        HttpHelper.executeWithEntity(HttpMethod.GET, "/games/current?fields=facebook_sdk_enabled", (HttpEntity) null,
                new SdkCheckCallback(listener));
    }

}
