/*
 * Runs a Facebook login or a publish-permission request inside an activity and hands the outcome
 * back to the caller as an activity result. The static startLogin and startPermissionsRequest
 * methods launch the activity with a "type" extra. onCreate then either opens a read session or
 * asks for publish permissions. A proxied status callback watches the session and ends the
 * activity with a token bundle (result -1) or an "error" string (result 0). The session field, the
 * proxy and the permissionsRequested flag are shared by onCreate, the callback and the helpers.
 * The callback is attached before any open or permission request, because the finish that follows
 * a successful open happens only inside it.
 */
package com.galvera.Galvera.communication.socialnetworks;

import android.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraActivityTracker;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.RequestCallback;
import com.galvera.Galvera.communication.api.RequestListener;
import com.galvera.Galvera.config.ApiConfig;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.GalveraActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

// The Facebook SDK is optional, so all of its classes are reached through reflection.
public class GalveraFacebook extends GalveraActivity
{
    /**
     * Session built by this activity; while set, getActiveSession returns it ahead of the SDK's
     * global active session.
     */
    private Object session;
    /**
     * Cleared in onDestroy so that status notifications arriving after destruction do nothing.
     */
    boolean active = true;
    /**
     * Once true, an OPENED state finishes with the token even if some requested permissions are
     * missing, so publish permissions are asked for at most one extra time.
     */
    boolean permissionsRequested = false;
    /**
     * Non-null means addStatusCallback has already built the proxy and returns at once without
     * attaching another.
     */
    private Object statusCallback;
    private String accessToken;
    /**
     * Expiry in milliseconds since the epoch, taken from Date.getTime in finishWithToken.
     */
    private long expiresAt;
    private String scopes;
    
    /**
     * Reads the "com.facebook.sdk.ApplicationId" entry from the application's manifest meta-data.
     * It returns null when the package is not found, or when there is no meta-data bundle and the
     * resulting NullPointerException is caught.
     */
    private String getAppIdFromManifest() {
        try {
            return this.getPackageManager().getApplicationInfo(this.getPackageName(), 128).metaData.getString("com.facebook.sdk.ApplicationId");
        }
        catch (PackageManager.NameNotFoundException ex) {
        }
        catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Resolves the app id in this order: the "kGalveraFacebookAppId" config value, then an app_id
     * string resource found by reflection on the app's R$string class, then the manifest
     * meta-data. It returns null when none of them yields a value.
     */
    private String getApplicationId() {
        String appId;
        if ((appId = ApiConfig.getString("kGalveraFacebookAppId")) == null) {
            // getStaticIntConstant gives -1 when R$string cannot be loaded or has no app_id field,
            // and -1 skips the resource lookup.
            final int resourceId = getStaticIntConstant(loadClassOrNull(getPackageName() + ".R$string"), "app_id");
            if (resourceId != -1) {
                appId = this.getResources().getString(resourceId);
            }
            else {
                appId = null;
            }
        }
        if (appId == null) {
            appId = this.getAppIdFromManifest();
        }
        final Object[] args = { appId };
        return appId;
    }
    
    /**
     * Returns null instead of throwing when a class is absent, covering both the checked lookup
     * failure and a NoClassDefFoundError, so callers can test for the SDK.
     */
    private static Class<?> loadClassOrNull(final String name) {
        try {
            return Class.forName(name);
        }
        catch (NoClassDefFoundError noClassDefFoundError) {
            return null;
        }
        catch (ClassNotFoundException ex) {
            return null;
        }
    }
    
    /**
     * Reads a public static int field with -1 as the not-found value; a null class, a missing
     * field or a field that cannot be read as int all end in the catch and give -1.
     */
    private static int getStaticIntConstant(final Class<?> clazz, final String fieldName) {
        int value = -1;
        try {
            final Field field = clazz.getField(fieldName);
            if (field != null) {
                value = field.getInt(null);
            }
        }
        catch (Exception ex) {}
        return value;
    }
    
    /**
     * Prefers the session this activity built, otherwise calls the SDK's static
     * Session.getActiveSession; returns null when the SDK is missing or the call fails.
     */
    private Object getActiveSession() {
        if (this.session != null) {
            return this.session;
        }
        final Class<?> sessionClass = loadClassOrNull("com.facebook.Session");
        if (sessionClass == null) {
            return null;
        }
        try {
            return sessionClass.getMethod("getActiveSession", new Class[0]).invoke(null, new Object[0]);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Treats "no session" as closed, so onCreate builds a new one. Otherwise it reads
     * getState().isClosed(), and a reflection failure reports not closed.
     */
    private boolean isSessionClosed() {
        final Object activeSession = this.getActiveSession();
        if (activeSession == null) {
            return true;
        }
        try {
            final Object state = activeSession.getClass().getMethod("getState", new Class[0]).invoke(activeSession, new Object[0]);
            final Object closed = state.getClass().getMethod("isClosed", new Class[0]).invoke(state, new Object[0]);
            return closed != null && closed instanceof Boolean && (Boolean)closed;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * True only when isOpened() returns a Boolean true; no session or a reflection failure gives
     * false.
     */
    private boolean isSessionOpened() {
        final Object activeSession = this.getActiveSession();
        if (activeSession == null) {
            return false;
        }
        try {
            final Object opened = activeSession.getClass().getMethod("isOpened", new Class[0]).invoke(activeSession, new Object[0]);
            return opened != null && opened instanceof Boolean && (Boolean)opened;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Resolves an enum constant through the enum's static valueOf(String). An absent class gives
     * null here, and an unknown name makes valueOf throw, which invokeStaticMethod turns into
     * null.
     */
    private static Object getEnumConstant(final String className, final String constantName) {
        try {
            return invokeStaticMethod(Class.forName(className), "valueOf", constantName);
        }
        catch (NoClassDefFoundError noClassDefFoundError) {
            return null;
        }
        catch (ClassNotFoundException ex) {
            return null;
        }
    }
    
    /**
     * Builds Session.NewPermissionsRequest(Activity, List). The constructor is looked up with
     * List.class because Arrays.asList returns a private List implementation whose runtime class
     * would not match the declared parameter.
     */
    private Object createPermissionsRequest(final String[] permissions) {
        final Class<?> requestClass = loadClassOrNull("com.facebook.Session$NewPermissionsRequest");
        if (requestClass == null) {
            return null;
        }
        final List<String> permissionList = Arrays.asList(permissions);
        try {
            return requestClass.getConstructor(Activity.class, List.class).newInstance(this, permissionList);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Builds a Session.OpenRequest bound to this activity, or null when the class or constructor
     * is unavailable.
     */
    private Object createOpenRequest() {
        final Class<?> requestClass = loadClassOrNull("com.facebook.Session$OpenRequest");
        if (requestClass == null) {
            return null;
        }
        try {
            return requestClass.getConstructor(Activity.class).newInstance(this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns false instead of throwing on any failure. Because getMethod needs exact types, a
     * method whose parameter is declared as a supertype or interface is not found, and a null
     * first argument fails as well. Example: a String argument finds setApplicationId(String).
     */
    private static boolean invokeMethodSafely(final Object target, final String methodName, final Object... args) {
        boolean success = true;
        try {
            // The method is looked up by the type of the first argument only
            final Class<?>[] parameterTypes = new Class[1];
            parameterTypes[0] = args[0].getClass();
            target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
            return success;
        }
        catch (Exception ex) {
            success = false;
            final Object[] details = { target.getClass(), target, methodName, args };
            ex.printStackTrace();
            return success;
        }
    }
    
    /**
     * Looks the method up by the runtime classes of all args, so an empty args array finds a
     * no-arg method such as "build". Any failure gives null, which is also what a void method
     * returns. For an InvocationTargetException, the exception thrown inside the target is
     * printed.
     */
    private static Object invokeMethod(final Object target, final String methodName, final Object... args) {
        try {
            final Class<?>[] parameterTypes = new Class[args.length];
            int index = 0;
            for (final Object arg : args) {
                parameterTypes[index++] = arg.getClass();
            }
            return target.getClass().getMethod(methodName, parameterTypes).invoke(target, args);
        }
        catch (InvocationTargetException ex) {
            final Object[] details = { target.getClass(), target, methodName, args };
            ex.getTargetException().printStackTrace();
            return null;
        }
        catch (Exception ex) {
            final Object[] details = { target.getClass(), target, methodName, args };
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Static counterpart of invokeMethodSafely that returns the call's result, or null on any
     * failure; used for the enum valueOf(String) lookups.
     */
    private static Object invokeStaticMethod(final Class<?> clazz, final String methodName, final Object... args) {
        try {
            // The method is looked up by the type of the first argument only
            final Class<?>[] parameterTypes = new Class[1];
            parameterTypes[0] = args[0].getClass();
            return clazz.getMethod(methodName, parameterTypes).invoke(null, args);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Sets the open request's permissions to just "public_profile". setPermissions is looked up
     * with List.class, since the runtime class of Arrays.asList would not match; any failure
     * returns false.
     */
    private static boolean setPublicProfilePermission(final Object openRequest) {
        boolean success = true;
        final String[] permissions = { "public_profile" };
        try {
            final Class<?>[] parameterTypes = new Class[1];
            parameterTypes[0] = List.class;
            openRequest.getClass().getMethod("setPermissions", parameterTypes).invoke(openRequest, Arrays.asList(permissions));
            return success;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            success = false;
            return success;
        }
    }
    
    /**
     * Wraps a raw token string through AccessToken.createFromExistingAccessToken, passing null for
     * both Date arguments and the List argument and WEB_VIEW as the source. If the AccessToken
     * class is absent, tokenClass is null and the resulting exception yields null.
     */
    private static Object createAccessToken(final String token) {
        try {
            final Class<?> tokenClass = loadClassOrNull("com.facebook.AccessToken");
            final Class[] parameterTypes = new Class[5];
            parameterTypes[0] = String.class;
            parameterTypes[1] = Date.class;
            parameterTypes[2] = Date.class;
            parameterTypes[3] = loadClassOrNull("com.facebook.AccessTokenSource");
            parameterTypes[4] = List.class;
            return tokenClass.getMethod("createFromExistingAccessToken", (Class<?>[])parameterTypes).invoke(null, token, null, null, getEnumConstant("com.facebook.AccessTokenSource", "WEB_VIEW"), null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Builds a session for the resolved app id, stores it, attaches the status callback, then
     * opens it with an AccessToken made from the given token. A null StatusCallback argument is
     * passed because the callback was added just before. Returns the session, or null on any
     * failure.
     */
    private Object openSessionWithToken(final String token) {
        try {
            final Class<?> builderClass = loadClassOrNull("com.facebook.Session$Builder");
            Object builder = null;
            try {
                builder = builderClass.getConstructor(Context.class).newInstance(this);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (builder == null) {
                return null;
            }
            if (!invokeMethodSafely(builder, "setApplicationId", this.getApplicationId())) {
                return null;
            }
            // Assigned before addStatusCallback so that getActiveSession, which addStatusCallback
            // uses, returns this new session.
            this.session = invokeMethod(builder, "build", new Object[0]);
            this.addStatusCallback();
            final Object[] args = { token };
            final Class<?> sessionClass = loadClassOrNull("com.facebook.Session");
            final Class<?>[] parameterTypes = new Class[2];
            parameterTypes[0] = loadClassOrNull("com.facebook.AccessToken");
            parameterTypes[1] = loadClassOrNull("com.facebook.Session$StatusCallback");
            // open is looked up with the exact AccessToken and StatusCallback classes, since a
            // null second argument has no runtime class to match by.
            sessionClass.getMethod("open", parameterTypes).invoke(this.session, createAccessToken(token), null);
            return this.session;
        }
        catch (InvocationTargetException ex) {
            ex.getTargetException().printStackTrace();
            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Runs for any non-"login" type and again from the status callback. With no active session it
     * opens one from the intent's token; otherwise it asks the existing session for the intent's
     * publish permissions. Failing to build the request or open the session finishes at once with
     * result 0 and an "error" message; on success the outcome arrives through the status callback.
     */
    final void requestPublishPermissions() {
        final String token = this.getIntent().getStringExtra("access_token");
        final Object permissionsRequest = this.createPermissionsRequest(this.getIntent().getStringArrayExtra("permissions"));
        if (permissionsRequest == null) {
            final Bundle result = new Bundle();
            result.putString("error", "Could not construct permissions request");
            this.finishWithResult(0, result);
            return;
        }
        final Object activeSession = this.getActiveSession();
        // If the token session opens without a requested permission, the callback sets
        // permissionsRequested and calls back into this method; the cached session then sends that
        // second call into the else branch.
        if (activeSession == null) {
            if (this.openSessionWithToken(token) == null) {
                final Bundle result = new Bundle();
                result.putString("error", "Could not open active session");
                this.finishWithResult(0, result);
            }
        }
        else {
            this.addStatusCallback();
            // Its outcome reaches the status callback, which decides whether to finish or ask once
            // more.
            invokeMethodSafely(activeSession, "requestNewPublishPermissions", permissionsRequest);
        }
    }
    
    /**
     * Reads the token, expiry date and granted permissions from the active session and finishes
     * with result -1. The bundle holds access_token, expires_at, scopes and permissions, the keys
     * that startLogin and startPermissionsRequest read back.
     */
    final void finishWithToken() {
        final Object activeSession = this.getActiveSession();
        this.accessToken = (String)invokeMethod(activeSession, "getAccessToken", new Object[0]);
        this.expiresAt = ((Date)invokeMethod(activeSession, "getExpirationDate", new Object[0])).getTime();
        final Bundle bundle = new Bundle();
        bundle.putString("access_token", this.accessToken);
        bundle.putLong("expires_at", this.expiresAt);
        bundle.putString("scopes", this.scopes);
        // The SDK's permission list is copied into a String[] because a Bundle stores string
        // arrays rather than lists.
        bundle.putStringArray("permissions", (String[])((List)invokeMethod(activeSession, "getPermissions", new Object[0])).toArray(new String[0]));
        this.finishWithResult(-1, bundle);
    }
    
    /**
     * Builds a session for the resolved app id and caches it, returning null if the builder,
     * setApplicationId or build fails. The cached session is replaced only when build returns
     * non-null.
     */
    private Object createSession() {
        final Class<?> builderClass = loadClassOrNull("com.facebook.Session$Builder");
        Object builder = null;
        try {
            builder = builderClass.getConstructor(Context.class).newInstance(this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (builder == null) {
            return null;
        }
        if (!invokeMethodSafely(builder, "setApplicationId", this.getApplicationId())) {
            return null;
        }
        final Object newSession = invokeMethod(builder, "build", new Object[0]);
        if (newSession == null) {
            return null;
        }
        return this.session = newSession;
    }
    
    /**
     * Creates the status-callback proxy once per activity and attaches it with addCallback.
     * addCallback is looked up with the StatusCallback interface because the proxy's runtime class
     * is generated and would not match. Returns true at once when a proxy already exists, and
     * false when attaching fails.
     */
    private boolean addStatusCallback() {
        final Object activeSession = this.getActiveSession();
        if (this.statusCallback != null) {
            return true;
        }
        final Class<?> callbackClass = loadClassOrNull("com.facebook.Session$StatusCallback");
        Object callback;
        if (callbackClass == null) {
            callback = null;
        }
        else {
            // Proxy implementing com.facebook.Session$StatusCallback
            this.statusCallback = Proxy.newProxyInstance(callbackClass.getClassLoader(), new Class[] { callbackClass }, new InvocationHandler() {
                @Override
                public final Object invoke(final Object proxy, final Method method, final Object[] args) {
                    // Only the interface's call(session, state, exception) is acted on; every
                    // other method invoked on the proxy returns null.
                    if (method.getName().equalsIgnoreCase("call")) {
                        final Object callbackSession = args[0];
                        final Object state = args[1];
                        final Exception exception = (Exception)args[2];
                        // After onDestroy clears active, notifications are ignored, so nothing is
                        // finished from a destroyed activity.
                        if (GalveraFacebook.this.active) {
                            final Object[] details = { proxy, state, exception };
                            final Class<?> cancelledClass = loadClassOrNull("com.facebook.FacebookOperationCanceledException");
                            // A cancellation maps to "User cancelled" and any other exception to
                            // its toString text; both finish with result 0.
                            if (cancelledClass != null && cancelledClass.isInstance(exception)) {
                                final Bundle result = new Bundle();
                                result.putString("error", "User cancelled");
                                GalveraFacebook.this.finishWithResult(0, result);
                            }
                            else if (exception != null) {
                                final Bundle result = new Bundle();
                                result.putString("error", exception.toString());
                                GalveraFacebook.this.finishWithResult(0, result);
                            }
                            else {
                                // Without an exception, the state's enum name decides. OPENED and
                                // OPENED_TOKEN_UPDATED proceed; any other non-null name is ignored
                                // while the activity waits for the next call.
                                final String stateName = (String)invokeMethod(state, "name", new Object[0]);
                                if (stateName == null) {
                                    final Bundle result = new Bundle();
                                    result.putString("error", "Could not read session state");
                                    GalveraFacebook.this.finishWithResult(0, result);
                                }
                                else if (stateName.equalsIgnoreCase("OPENED") || stateName.equalsIgnoreCase("OPENED_TOKEN_UPDATED")) {
                                    final String[] requested = GalveraFacebook.this.getIntent().getStringArrayExtra("permissions");
                                    boolean hasAllPermissions;
                                    // A login intent carries no "permissions" extra, so
                                    // hasAllPermissions stays false and the login still finishes,
                                    // because onCreate set permissionsRequested.
                                    if (requested == null) {
                                        hasAllPermissions = false;
                                    }
                                    else {
                                        final List granted = (List)invokeMethod(callbackSession, "getPermissions", new Object[0]);
                                        final Object[] grantedDetails = { granted };
                                        hasAllPermissions = true;
                                        // Example: requested [x, y] with granted [x] stops at y
                                        // with false; with both granted the loop ends with true.
                                        for (final String permission : requested) {
                                            final Object[] permissionDetails = { permission };
                                            if (granted.indexOf(permission) == -1) {
                                                hasAllPermissions = false;
                                                break;
                                            }
                                        }
                                    }
                                    // Missing permissions are requested once; any later OPENED
                                    // state finishes with whatever was granted, so a refused
                                    // permission cannot loop the activity.
                                    if (hasAllPermissions || GalveraFacebook.this.permissionsRequested) {
                                        GalveraFacebook.this.finishWithToken();
                                    }
                                    else {
                                        GalveraFacebook.this.permissionsRequested = true;
                                        GalveraFacebook.this.requestPublishPermissions();
                                    }
                                }
                            }
                        }
                    }
                    return null;
                }
            });
            callback = this.statusCallback;
        }
        // With no active session this call throws and false is returned.
        try {
            activeSession.getClass().getMethod("addCallback", loadClassOrNull("com.facebook.Session$StatusCallback")).invoke(activeSession, callback);
            return true;
        }
        catch (InvocationTargetException ex) {
            ex.getTargetException().printStackTrace();
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Detaches the proxy and clears statusCallback, so a later addStatusCallback would build a new
     * one. Any failure, including no session, returns false and leaves the field set.
     */
    private boolean removeStatusCallback() {
        final Object activeSession = this.getActiveSession();
        try {
            final Method method = activeSession.getClass().getMethod("removeCallback", loadClassOrNull("com.facebook.Session$StatusCallback"));
            final Object[] details = { loadClassOrNull("com.facebook.Session$StatusCallback").isInstance(this.statusCallback) };
            method.invoke(activeSession, this.statusCallback);
            this.statusCallback = null;
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Asks the game API whether the Facebook SDK is enabled and reports the answer through the
     * callback. It reports true only when the response has a facebook_sdk_enabled value readable
     * as boolean true; a missing field, an unreadable value or a request error all give false.
     */
    public static void fetchFacebookSdkEnabled(final FacebookSdkCallback facebookSdkCallback) {
        ApiClient.request(ApiClient.HttpMethod.GET, "/games/current?fields=facebook_sdk_enabled", (HttpEntity)null, (RequestCallback)new RequestListener() {
            @Override
            public final void onProgress(final long progress) {
            }
            
            @Override
            public final void onSuccess(final Object response) {
                final JSONObject jsonObject = (JSONObject)response;
                final Object[] details = { jsonObject.toString() };
                try {
                    facebookSdkCallback.onResult(jsonObject.has("facebook_sdk_enabled") && jsonObject.getBoolean("facebook_sdk_enabled"));
                }
                catch (JSONException ex) {
                    final Object[] errorDetails = { ex };
                    facebookSdkCallback.onResult(false);
                }
            }
            
            @Override
            public final void onError(final Exception ex) {
                final Object[] details = { ex };
                facebookSdkCallback.onResult(false);
            }
        });
    }
    
    /**
     * True exactly when com.facebook.Session can be loaded.
     */
    public static boolean isFacebookSdkAvailable() {
        if (loadClassOrNull("com.facebook.Session") != null) {
            return true;
        }
        return false;
    }
    
    /**
     * Forwards every activity result to the active session's onActivityResult(Activity, int, int,
     * Intent), passing the fixed request code 64206 in place of the received requestCode. The int
     * parameters use Integer.TYPE because the method takes primitive ints; invoke unboxes the
     * Integer arguments.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        try {
            final Object[] details = { 64206, resultCode, data };
            final Class<?> sessionClass = loadClassOrNull("com.facebook.Session");
            final Class<?>[] parameterTypes = new Class[4];
            parameterTypes[0] = Activity.class;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = Integer.TYPE;
            parameterTypes[3] = Intent.class;
            sessionClass.getMethod("onActivityResult", parameterTypes).invoke(this.getActiveSession(), this, 64206, resultCode, data);
        }
        catch (NoSuchMethodException ex) {
            ex.printStackTrace();
        }
        catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
        catch (InvocationTargetException ex) {
            ex.getTargetException().printStackTrace();
        }
    }
    
    /**
     * Detaches the callback while the session is still reachable, then clears active so any
     * notification still delivered is ignored.
     */
    @Override
    protected void onDestroy() {
        this.removeStatusCallback();
        this.active = false;
        super.onDestroy();
    }
    
    /**
     * The "type" extra selects the path: "login" opens a read session, and any other value runs
     * requestPublishPermissions.
     */
    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(1);
        if (this.getIntent().getStringExtra("type").equals("login")) {
            // Marks permissions as already requested, so the first OPENED state finishes with the
            // token instead of asking for publish permissions.
            this.permissionsRequested = true;
            // A new session is built only when the current one is closed or absent; an existing
            // session that is not closed is reused.
            if (this.isSessionClosed() && this.createSession() == null) {
                final Bundle result = new Bundle();
                result.putString("error", "Could not construct new active session");
                this.finishWithResult(0, result);
                return;
            }
            // The callback is attached before openForRead so the login outcome can finish the
            // activity.
            if (!this.isSessionOpened()) {
                this.addStatusCallback();
                boolean opened = false;
                final Object openRequest = this.createOpenRequest();
                // Configuration is chained: default audience FRIENDS, login behaviour
                // SSO_WITH_FALLBACK, permission public_profile, then openForRead; a failure at any
                // step leaves opened false.
                if (openRequest != null) {
                    final Object audience = getEnumConstant("com.facebook.SessionDefaultAudience", "FRIENDS");
                    if (audience != null && invokeMethodSafely(openRequest, "setDefaultAudience", audience)) {
                        final Object loginBehavior = getEnumConstant("com.facebook.SessionLoginBehavior", "SSO_WITH_FALLBACK");
                        if (loginBehavior != null && invokeMethodSafely(openRequest, "setLoginBehavior", loginBehavior) && setPublicProfilePermission(openRequest)) {
                            final Object activeSession = this.getActiveSession();
                            opened = activeSession != null && invokeMethodSafely(activeSession, "openForRead", openRequest);
                        }
                    }
                }
                if (!opened) {
                    final Bundle result = new Bundle();
                    result.putString("error", "Could not open active session");
                    this.finishWithResult(0, result);
                    return;
                }
            }
            else {
                // An already open session needs no login step and finishes straight away with its
                // token.
                this.finishWithToken();
            }
        }
        else {
            this.requestPublishPermissions();
        }
    }
    
    /**
     * Launches this activity in permissions mode with the token and permission names, then maps
     * its result. A -1 result passes the bundle's granted permissions to onSuccess, 0 passes the
     * "error" text to onError, and other codes are ignored.
     */
    public static void startPermissionsRequest(final String token, final String[] permissions, final PermissionsCallback permissionsCallback) {
        final Intent intent = new Intent(GalveraActivityTracker.getContext(), GalveraFacebook.class);
        intent.putExtra("type", "permissions");
        intent.putExtra("access_token", token);
        intent.putExtra("permissions", permissions);
        final Object[] tokenDetails = { token };
        for (final String permission : permissions) {
            final Object[] permissionDetails = { permission };
        }
        ActivityLauncher.startForResult(intent, new ActivityResultListener() {
            @Override
            public final void onActivityResult(final int resultCode, final Intent intent, final Bundle bundle) {
                switch (resultCode) {
                    case -1: {
                        permissionsCallback.onSuccess(Arrays.asList(bundle.getStringArray("permissions")));
                        return;
                    }
                    case 0: {
                        permissionsCallback.onError(new Exception(bundle.getString("error")));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }
    
    /**
     * Launches this activity in login mode. A -1 result calls onSuccess with FACEBOOK plus
     * access_token, expires_at and scopes from the bundle, 0 calls onError with the "error" text,
     * and other codes are ignored.
     */
    public static void startLogin(final LoginCallback loginCallback) {
        final Intent intent = new Intent(GalveraActivityTracker.getContext(), GalveraFacebook.class);
        intent.putExtra("type", "login");
        ActivityLauncher.startForResult(intent, new ActivityResultListener() {
            @Override
            public final void onActivityResult(final int resultCode, final Intent intent, final Bundle bundle) {
                switch (resultCode) {
                    case -1: {
                        loginCallback.onSuccess(LoginCallback.Network.FACEBOOK, bundle.getString("access_token"), bundle.getLong("expires_at"), bundle.getString("scopes"));
                        return;
                    }
                    case 0: {
                        loginCallback.onError(LoginCallback.Network.FACEBOOK, new Exception(bundle.getString("error")));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        });
    }
    
    /**
     * Receives the outcome of startPermissionsRequest: the permissions the session holds
     * afterwards, or an exception whose message is the activity's error text.
     */
    public interface PermissionsCallback
    {
        void onError(final Exception p0);
        
        void onSuccess(final List<String> p0);
    }
}
