/*
 * Exposes a set of JavaScript-callable methods to a page in a GalveraWebView and answers each call
 * by running window.auth.callback_<id>(json) in the page. The constructor builds a script that
 * defines window.auth helpers plus one wrapper per public ai_ method, and stores it in the script
 * field. Every ai_ method hands its work to runAction, which moves it onto the WebView thread and
 * runs it only when the page's host matches the configured auth URL's host. Social login either
 * goes through the Facebook SDK or opens a social-network URL in a new Activity, whose result code
 * becomes the callback payload. Closing and top-bar changes are passed on to the optional
 * AuthListener.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.socialnetworks.GalveraFacebook;
import com.galvera.Galvera.communication.socialnetworks.SdkEnabledListener;
import com.galvera.Galvera.communication.socialnetworks.LoginListener;
import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.ViewLauncher;
import com.galvera.Galvera.view.GalveraWebView;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class WebAuthBridge {
    /**
     * Holds the generated window.auth script; the wrappers it defines call window.auth.ai_<name>,
     * so they only work where these methods are reachable on window.auth.
     */
    public String script;
    GalveraWebView webView;
    /**
     * May stay null, in which case close and top-bar requests are ignored.
     */
    public AuthListener listener;

    /**
     * Once the host check passes, the answer is always {"allowed":true}; pages on other hosts get
     * runAction's error object instead.
     */
    @JavascriptInterface
    public void ai_isAllowed(final String callbackId) {
        runAction(callbackId, new AuthAction() {
            @Override
            public void execute() {
                JSONObject map = new JSONObject();
                try {
                    map.put("allowed", true);
                } catch (JSONException e) {
                }
                // The callback id is placed straight into the script; it must be the numeric id
                // from window.auth.createCallback.
                webView.evaluateJs(String.format("window.auth.callback_%s(%s)", callbackId, map));
            }
        });
    }

    /**
     * The script depends on the page sending its callback ids and object arguments in the shape
     * processArgs produces.
     */
    public WebAuthBridge(GalveraWebView webView) {
        this.webView = webView;
        String script = "";
        script += "window.auth = window.auth || {};";
        script += "window.auth.cb_id = 0;";
        // Each JavaScript callback deletes itself after its first call, so every id answers only
        // once.
        script += "window.auth.createCallback = function (fn) { var id = window.auth.cb_id++; window.auth['callback_' + id] = function () { var args = Array.prototype.slice.call(arguments); fn.apply(null, args); delete window.auth['callback_' + id]; }; return id; };";
        // Objects are turned into JSON strings because only strings cross the bridge; a trailing
        // function is swapped for its callback id.
        script += "window.auth.processArgs = function (argumentObject) { var args = Array.prototype.slice.call(argumentObject); for (var i = 0; i < args.length; i++) { if (typeof args[i] === 'object') { args[i] = JSON.stringify(args[i]); } } if (typeof args[args.length - 1] === 'function') { args[args.length - 1] = window.auth.createCallback(args[args.length - 1]); } return args; };";

        // Each public ai_ method gets a JavaScript wrapper without the prefix, so a new bridge
        // method only needs this naming to be exposed.
        for (Method method : getClass().getMethods()) {
            String name = method.getName();
            if (name.startsWith("ai_")) {
                // For ai_sendAnalyticsEvent this yields window.auth.sendAnalyticsEvent; a page
                // call sendAnalyticsEvent({a:1}, fn) becomes ai_sendAnalyticsEvent('{"a":1}', 0)
                // for the first callback.
                script += "window.auth." + name.substring("ai_".length()) + " = function () { var args = window.auth.processArgs(arguments); window.auth." + name + ".apply(window.auth, args); };";
            }
        }

        this.script = script;
    }

    /**
     * The opened Activity reports back through result codes, and the callback id is kept so the
     * page's waiting callback can be answered from onActivityResult.
     */
    public void launchSocialLogin(final SocialNetwork network, final String callbackId) {
        ViewLauncher.openUrl(HttpHelper.joinUrl(Config.getConfigValue("kGalveraSocnetURLKey"), network.name().toLowerCase()), OpenType.NEW_ACTIVITY, false, true, new ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data, Bundle resultData) {
                switch (resultCode) {
                    // 50005 is read as a user cancel and returns an error object to the page.
                    case 50005:
                    {
                        JSONObject map = new JSONObject();
                        try {
                            map.put("error", "user cancelled");
                        } catch (JSONException e) {
                        }
                        webView.evaluateJs(String.format("window.auth.callback_%s(%s)", callbackId, map));
                        return;
                    }
                    // 50006 carries the login result as a JSON string under the "data" key of
                    // resultData.
                    case 50006:
                    {
                        // An empty or missing payload gives an empty object; JSON that cannot be
                        // parsed leaves the page callback never called.
                        String dataString = resultData.getString("data");
                        try {
                            JSONObject map;
                            if (dataString != null && dataString.length() > 0) {
                                map = new JSONObject(dataString);
                            }
                            else {
                                map = new JSONObject();
                            }

                            webView.evaluateJs(String.format("window.auth.callback_%s(%s)", callbackId, map));
                            return;
                        }
                        catch (JSONException e) {
                            break;
                        }
                    }
                    // Any other result code leaves the page callback unanswered.
                    default:
                    {
                        break;
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void ai_socialNetworkLogin(final String type, final String callbackId) {
        runAction(callbackId, new AuthAction() {

            @Override
            public void execute() {
                // The raw type string is also echoed back under "type", so the page sees what it
                // asked for even on error.
                final SocialNetwork network = SocialNetwork.fromString(type);
                final JSONObject returnInfo = new JSONObject();
                try {
                    returnInfo.put("type", type);
                    // This listener is only used on the Facebook SDK path; the web login path
                    // answers through launchSocialLogin's result handling instead.
                    final LoginListener loginCallback = new LoginListener() {
                        @Override
                        public void onSuccess(SocialNetwork network1, String providedAccessToken, long providedExpiresAt, String providedScopes) {
                            try {
                                returnInfo.put("access_token", providedAccessToken);
                                returnInfo.put("scopes", providedScopes);
                                returnInfo.put("expires_at", providedExpiresAt);
                            } catch (JSONException e) {
                            }
                            webView.evaluateJs(String.format("window.auth.callback_%s(%s)", callbackId, returnInfo));
                        }

                        @Override
                        public void onError(SocialNetwork network, Exception error) {
                            try {
                                returnInfo.put("error", error.toString());
                            } catch (JSONException e) {
                            }
                            webView.evaluateJs(String.format("window.auth.callback_%s(%s)", callbackId, returnInfo));
                        }
                    };

                    // The Facebook SDK is used only when it is present and reported as enabled;
                    // otherwise the web login is used.
                    if (network == SocialNetwork.FACEBOOK && GalveraFacebook.isFacebookSdkAvailable()) {
                        // The enabled check is asynchronous, so the choice between SDK and web
                        // login happens inside onResult.
                        GalveraFacebook.fetchFacebookSdkEnabled(new SdkEnabledListener() {
                            @Override
                            public void onResult(boolean facebookSdkEnabled) {
                                if (facebookSdkEnabled) {
                                    GalveraFacebook.startLogin(loginCallback);
                                } else {
                                    launchSocialLogin(network, callbackId);
                                }
                            }
                        });
                    } else {
                        launchSocialLogin(network, callbackId);
                    }

                    // After this return the action ends; the page callback is answered later by
                    // the SDK listener or by the login Activity's result.
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // Analytics
    @JavascriptInterface
    public void ai_sendAnalyticsEvent(final String json, final String callbackId) {

        // Events are queued under the "event/nativeauth" path, separate from the "event/ui" events
        // the Activity tracker queues.
        runAction(callbackId, new AuthAction() {

            @Override
            public void execute() {

                try {
                    AnalyticsEvent event = new AnalyticsEvent(new JSONObject(json));
                    AnalyticsEventQueue.queueEvent("event/nativeauth", event);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The page callback always receives an empty object, even when the JSON could not
                // be parsed and nothing was queued.
                webView.evaluateJs(String.format("window.auth.callback_%s(%s)", callbackId, new JSONObject()));
            }
        });
    }

    @JavascriptInterface
    public void ai_close(final String callbackId) {
        // No page callback is called here, so a callback passed to close is never answered.
        runAction(callbackId, new AuthAction() {

            @Override
            public void execute() {
                if (listener != null) {
                    listener.close();
                }
            }
        });
    }

    @JavascriptInterface
    public void ai_changeTopBar(final String json, final String callbackId) {
        // Malformed JSON is only printed; as with close, the page callback is never answered.
        runAction(callbackId, new AuthAction() {

            @Override
            public void execute() {

                try {
                    JSONObject topBar = new JSONObject(json);

                    if (listener != null) {
                        listener.changeTopBar(topBar);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every bridge method goes through here, so the host check guards all of them.
     */
    private void runAction(final String callbackId, final AuthAction action) {
        // Posted to the WebView thread because JavaScript interface calls arrive on a background
        // thread and getUrl must run on the UI thread.
        webView.post(new Runnable() {
            public void run() {
                // The auth URL is read again on each call, so a config change takes effect on the
                // next action.
                Uri authUrl = Uri.parse(Config.getConfigValue("kGalveraAuthURLKey"));

                // A WebView with no loaded page gives a null URL, and the host comparison below
                // then depends on how Uri.parse and getHost handle it.
                Uri webViewUrl = Uri.parse(webView.getUrl());

                // Actions run only for pages on the same host as the auth URL; any other page gets
                // an error through its callback.
                if (!authUrl.getHost().equalsIgnoreCase(webViewUrl.getHost())){
                    JSONObject map = new JSONObject();
                    try {
                        map.put("error", "accessing auth interfaces is not allowed from host " + webViewUrl.getHost());
                    } catch (JSONException e) {
                    }
                    webView.evaluateJs(String.format("window.auth.callback_%s(%s)", callbackId, map));
                } else {
                    action.execute();
                }
            }
        });
    }

    /**
     * Implemented by the screen hosting the WebView; both calls arrive on the WebView's UI thread
     * through runAction.
     */
    public interface AuthListener {
        void close();
        void changeTopBar(JSONObject topBar);
    }

    /**
     * One deferred unit of bridge work, run by runAction only after the host check passes.
     */
    private static interface AuthAction {
        void execute();
    }
}
