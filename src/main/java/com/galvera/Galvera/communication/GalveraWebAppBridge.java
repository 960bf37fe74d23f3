package com.galvera.Galvera.communication;

import android.webkit.JavascriptInterface;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.NativeOverlayView;

import java.lang.reflect.Method;

import org.json.JSONTokener;

/**
 * Receives calls from the web view's JavaScript and routes each event to a matching EXT_ method on
 * GalveraWebAppEventImplementation.
 */
public class GalveraWebAppBridge {
    private GalveraWebAppEventImplementation eventImplementation   = null;
    private NativeOverlayView                  webView               = null;

    public GalveraWebAppBridge(NativeOverlayView webView) {
        this.webView = webView;

        // Registers one event implementation with every manager; destroy must unregister from the
        // same set.
        if (eventImplementation == null && this.webView != null) {
            eventImplementation = new GalveraWebAppEventImplementation(this.webView);
            SessionManager.addListener(eventImplementation);
            UploadManager.register(eventImplementation);
            AccountManager.addLoginListener(eventImplementation);
            AccountManager.addLogoutListener(eventImplementation);
            AbTestManager.addListener(eventImplementation);
        }
    }

    @JavascriptInterface
    public void setDisableMenuSwipe(boolean value) {
        if (this.webView != null) this.webView.setDisableMenuSwipe(value);
    }

    /**
     * Does nothing if called twice, because eventImplementation is null after the
     * first call.
     */
    public void destroy() {
        if (eventImplementation == null) return;
        SessionManager.removeListener(eventImplementation);
        UploadManager.unregister(eventImplementation);
        AccountManager.removeLoginListener(eventImplementation);
        AccountManager.removeLogoutListener(eventImplementation);
        AbTestManager.removeListener(eventImplementation);
        eventImplementation.destroy();
        eventImplementation = null;
    }

    /*
        @Description:
            Receives web events through javascript interface
        @Parameters:
            event type and parameters
        @Returns:
            return true when request is consumed
    */
    @JavascriptInterface
    public boolean trigger(String eventType, String parameters)
    {
        StringBuilder sb = new StringBuilder("Got event: '");
        sb.append(eventType);
        sb.append("' and data: ");
        sb.append(parameters);
        sb.toString();

        // Always return false for ap_convert events
        if (eventType != null && eventType.equals("ap_convert")) return false;

        // Try to convert parameters to Java JSON object
        Object jsonObject = null;
        // Accepts any JSON value: object, array, string, number, boolean, or JSONObject.NULL.
        try { jsonObject = new JSONTokener(parameters).nextValue(); }
        catch (Exception e) {
            StringBuilder sbr2 = new StringBuilder("Problems creating parameter object from data: ");
            sbr2.append(parameters);
            sbr2.append(", ");
            sbr2.append(jsonObject == null ? "null" : jsonObject.getClass().toString());
            GalveraLog.error(sbr2.toString());
            return false;
        }

        // Use Reflection to invoke right event handlers
        Method eventCallback = null;
        try {
            // The handler is looked up as "EXT_" plus eventType, typed by the parsed value's exact
            // runtime class, e.g. "share" with an object finds EXT_share(JSONObject); a handler
            // declared with a supertype is not found.
            if (jsonObject == null) eventCallback = GalveraWebAppEventImplementation.class.getDeclaredMethod(new StringBuilder("EXT_").append(eventType).toString());
            else eventCallback = GalveraWebAppEventImplementation.class.getDeclaredMethod(new StringBuilder("EXT_").append(eventType).toString(), jsonObject.getClass());
        } catch (Exception nsm) {
            StringBuilder sbr2 = new StringBuilder("Could not find implementation for: ");
            sbr2.append(eventType);
            sbr2.append(", ");
            sbr2.append(jsonObject == null ? "null" : jsonObject.getClass().toString());
            GalveraLog.warning(sbr2.toString());
            return false;
        }
        if (eventCallback != null && eventImplementation != null) {
            try {
                // For a null jsonObject the lookup found a no-arg method, which is invoked with an
                // empty argument list.
                if (jsonObject == null) eventCallback.invoke(eventImplementation);
                else eventCallback.invoke(eventImplementation, jsonObject);
            } catch (Exception e) {
                // Bad things happened when calling event implementation!
                e.printStackTrace();
                StringBuilder sbr2 = new StringBuilder("Error invoking implementation method for webapp event: ");
                sbr2.append(eventType);
                sbr2.append(", ");
                sbr2.append(e.getMessage());
                GalveraLog.error(sbr2.toString());
                return false;
            }
        } else {
            // Falls through and still returns true, so the event counts as consumed even though no
            // handler ran.
            StringBuilder sbr2 = new StringBuilder("Problem: ");
            sbr2.append(eventCallback);
            sbr2.append(", ");
            sbr2.append(eventImplementation);
            sbr2.toString();
        }

        // Return true to indicate event is consumed
        return true;
    }
}
