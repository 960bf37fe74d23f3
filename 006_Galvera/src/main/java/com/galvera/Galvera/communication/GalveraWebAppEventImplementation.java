/*
 * Bridges a web page running in a GalveraView to native Android features and reports results back
 * as named JSON events. Each public method whose name starts with EXT_ handles one command from
 * the page: it reads optional fields from the JSON argument, falls back to defaults when they are
 * missing or unreadable, and calls into account, session, navigation, mail, camera and system
 * helpers. Replies go through sendEvent to the view. Answers that arrive later come from the
 * callback objects each command creates, or from the login, A/B test, session and upload listener
 * methods at the end of the class, which turn those notifications into events. The view and UI
 * data fields are shared with tasks posted to the main looper, and destroy clears them so that
 * later events are dropped.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.DataUtils;
import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.R;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.common.SystemInfo;
import com.galvera.Galvera.communication.abtest.Account;
import com.galvera.Galvera.communication.http.ConnectionCallback;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.http.HttpResponses;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.communication.socialnetworks.GalveraFacebook;
import com.galvera.Galvera.communication.upload.UploadTask;
import com.galvera.Galvera.util.CacheFiles;
import com.galvera.Galvera.util.GameData;
import com.galvera.Galvera.util.videotrim.Session;
import com.galvera.Galvera.util.videotrim.SessionStore;
import com.galvera.Galvera.view.GalveraNavigator;
import com.galvera.Galvera.view.GalveraSocialActivity;
import com.galvera.Galvera.view.GalveraView;
import com.galvera.Galvera.view.LaunchMode;
import com.galvera.Galvera.view.StoreLaunchTask;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveraWebAppEventImplementation implements com.galvera.Galvera.account.LoginCallback, com.galvera.Galvera.account.AbTestsListener, com.galvera.Galvera.util.videotrim.SessionListener, com.galvera.Galvera.communication.abtest.AccountListener, com.galvera.Galvera.communication.upload.UploadListener
{
    /**
     * Raw list of SideMenuItem objects, rebuilt from scratch on every EXT_sidemenu_data call.
     * SideMenuUpdateTask receives this instance, so this field is the list that task can reach.
     */
    ArrayList sideMenuItems = null;
    /**
     * Latest top bar description from EXT_topbar_data, replaced on every call. destroy takes this
     * object's lock before clearing the field.
     */
    com.galvera.Galvera.util.TopBarData topBarData = null;
    /**
     * Action list from the most recent EXT_show_action_list call. It is replaced even when the
     * parsed list is not complete enough to be shown.
     */
    com.galvera.Galvera.util.ActionList actionList = null;
    /**
     * Target of every outgoing event. It becomes null after destroy; from then on sendEvent drops
     * events and the methods that check it do nothing.
     */
    GalveraView view = null;
    public GalveraWebAppEventImplementation(GalveraView view) {
        this.view = view;
    }

    /**
     * Detaches this bridge from its view. Commands that arrive afterwards still run their native
     * side effects, but any reply is dropped by sendEvent because view is null.
     */
    public void destroy() {
        view = null;
        actionList = null;
        sideMenuItems = null;
        if (topBarData != null) {
            synchronized (topBarData) {
                topBarData = null;
            }
        }
    }

    /**
     * Single outlet for replies to the page. evType is the event name the page listens for, and
     * many handlers build it per item, for example "session:" plus an id. When the view is gone
     * the event is not delivered.
     */
    final void sendEvent(String evType, JSONObject data) {
        if (view != null) {
            view.sendEvent(evType, data);
        } else {
            new StringBuilder("FAILED to send eventType: ").append(evType).append(" with data: ").append(data);
        }
    }

    /**
     * Copies the "text" field to the system clipboard. The lookup key "clipboard" is the value of
     * Context.CLIPBOARD_SERVICE. Nothing is sent back to the page either way.
     */
    public void EXT_copy_to_clipboard(JSONObject obj) {
        if (view != null && view.getContext() != null) {
            ClipboardManager clipboard = (ClipboardManager)view.getContext().getSystemService("clipboard");
            String str = "";
            try {
                str = obj.getString("text");
            } catch(JSONException e) {}
            // A missing "text" key leaves str as the empty string, so a missing or empty text
            // never overwrites the clipboard.
            if(str.length() == 0) return;
            // API levels below 11 only have the plain-text setter. Newer levels get a ClipData
            // labelled "text".
            if(android.os.Build.VERSION.SDK_INT < 11) {
                clipboard.setText(str);
            } else {
                clipboard.setPrimaryClip(ClipData.newPlainText("text", str));
            }
        }
    }

    /**
     * Both pong overloads end in view.pong(), so the page can send the command with either an
     * object or a string argument.
     */
    public void EXT_pong(JSONObject obj) {
        EXT_pong((String)null);
    }

    public void EXT_pong(String text) {
        if (view != null) {
            view.pong();
        }
    }

    /**
     * Replies with the A/B test loading flag and the test set, passed through DataUtils.encode,
     * under the event "ab_status".
     */
    public void EXT_ab_status(JSONObject obj) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("loading", Account.isLoading());
            ret.put("tests", DataUtils.encode(Account.getTests()));
            sendEvent("ab_status", ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply event name carries the test name. For test "color" the page gets "ab_test_color"
     * with selection and test, so concurrent queries for different tests do not mix. A missing
     * "test" key throws before anything is sent.
     */
    public void EXT_ab_test(JSONObject data) {
        try {
            String testName = data.getString("test");
            String choice = Account.getSelection(testName);
            JSONObject ret = new JSONObject();
            ret.put("selection", choice);
            ret.put("test", testName);
            sendEvent("ab_test_" + testName, ret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records a conversion for the named test without replying. A missing "test" key is only
     * printed.
     */
    public void EXT_ab_convert(JSONObject data) {
        try {
            String testName = data.getString("test");
            Account.convert(testName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signals that A/B tests are available. The payload is deliberately empty, so the page should
     * call EXT_ab_status or EXT_ab_test to read values.
     */
    @Override
    public void onTestsLoaded() {
        JSONObject ret = new JSONObject();
        sendEvent("ab_tests_loaded", ret);
    }

    /**
     * Serializes every stored session into the "sessions" array of a "session_list" event. An
     * empty store still produces a reply with an empty array.
     */
    public void EXT_list_sessions(String data) {
        ArrayList sessions = SessionStore.getAll();
        JSONArray array = new JSONArray();
        for (Session s : (ArrayList<Session>) sessions) {
            array.put(s.toJson());
        }
        JSONObject ret = new JSONObject();
        try {
            ret.put("sessions", array);
        } catch (JSONException e) {}
        sendEvent("session_list", ret);
    }

    /**
     * Replies on "session:<id>", the same event name used by EXT_update_session and onUpdate, so
     * one listener per session sees lookups and later changes. An unknown id gets {id, error:"not
     * found"}. A request without "id" gets no reply at all.
     */
    public void EXT_lookup_session(JSONObject data) {
        try {
            if (data != null && data.has("id") ) {
                String id = data.getString("id");
                Session session = SessionStore.find(id);
                if (session != null) {
                    sendEvent("session:" + id, session.toJson());
                } else {
                    JSONObject err = new JSONObject();
                    err.put("id", id);
                    err.put("error", "not found");
                    sendEvent("session:" + id, err);
                }
            }
        } catch (JSONException e) {}
    }

    /**
     * Success and failure use different event names, "session_thumbnail:<id>" and
     * "session_thumbnail_error:<id>". A session that exists but has no thumbnail path returns
     * without any event, so the page may wait indefinitely in that case.
     */
    public void EXT_session_thumbnail_url(JSONObject data) {
        try {
            if (data != null && data.has("id") ) {
                String id = data.getString("id");
                Session session = SessionStore.find(id);
                if (session == null) {
                    JSONObject err = new JSONObject();
                    err.put("id", id);
                    err.put("error", "not found");
                    sendEvent("session_thumbnail_error:" + id, err);
                    return;
                }
                String thumbnailPath = session.getThumbnailPath();
                if (thumbnailPath == null) return;
                // The thumbnail file is read whole and encoded, then placed after a jpg data-URL
                // prefix so the page can use it directly as an image source.
                String encoded = DataUtils.encode(CacheFiles.readBytes(thumbnailPath));
                JSONObject ret = new JSONObject();
                ret.put("id", id);
                ret.put("thumbnail_url", "data:image/jpg;base64, " + encoded);
                sendEvent("session_thumbnail:" + id, ret);

            }
        } catch (JSONException e) {}
    }

    /**
     * Requires "persist", "data" and "data.client_metadata" in addition to "id". If any of them is
     * missing, getBoolean or getJSONObject throws, the exception is swallowed, and no event is
     * sent, not even "not found".
     */
    public void EXT_update_session(JSONObject data) {
        try {
            if (data != null && data.has("id")) {
                String id = data.getString("id");
                boolean persist = data.getBoolean("persist");
                JSONObject dataContainer = null;
                dataContainer = data.getJSONObject("data");
                JSONObject metadata = null;
                metadata = dataContainer.getJSONObject("client_metadata");
                Session session = SessionStore.find(id);
                if (session != null) {
                    // The persist flag is applied before the metadata, and the reply is the full
                    // session JSON after both changes.
                    session.setPersist(persist);
                    session.updateMetadata(metadata);
                    sendEvent("session:" + id, session.toJson());
                } else {
                    JSONObject err = new JSONObject();
                    err.put("id", id);
                    err.put("error", "not found");
                    sendEvent("session:" + id, err);
                }

            }
        } catch (JSONException e) {}
    }

    /**
     * Starts the session's uploader and sends no immediate reply. Outcomes arrive later through
     * the upload listener methods of this class, such as onUploadSessionReceived and
     * onUploadFailed.
     */
    public void EXT_upload_session(JSONObject data) {
        new StringBuilder("upload_session: ").append(data.toString());
        try {
            if (data != null && data.has("id") ) {
                String id = data.getString("id");
                Session session = null;
                session = SessionStore.find(id);
                if (session != null) {
                    // The state check keeps a repeated request during an active upload from
                    // calling start() again.
                    if (session.getState() != com.galvera.Galvera.util.videotrim.SessionState.UPLOADING) {
                        session.getUploader().start();
                    }
                }

            }
        } catch (JSONException e) {}
    }

    /**
     * Lets the page discover which commands exist by checking for a public method named "EXT_"
     * plus each selector. For example, ["pong","foo"] yields {"pong":true,"foo":false}. Any
     * overload counts. If the array is missing or empty, no event is sent.
     */
    public void EXT_responds_to(JSONObject data) {
        if(data != null && data.has("selectors")) {
            JSONArray selectors = null;
            JSONObject result = new JSONObject();
            try {
                selectors = data.getJSONArray("selectors");
            } catch (Exception e) {
                GalveraLog.error("Could not find required property in JSON");
            }

            if (selectors != null && selectors.length() > 0) {
                String selector = null;
                for (int index = 0; index < selectors.length(); index++) {
                    try {
                        selector = selectors.getString(index);
                    } catch (Exception e) {
                        GalveraLog.error("Could not fetch selector name from array");
                    }
                    if(selector != null) {
                        new StringBuilder("CHECKING SELECTOR: ").append(selector);
                        boolean found = false;
                        // getMethods returns only public methods, including inherited ones, so a
                        // handler must stay public to be reported here.
                        for(Method m: this.getClass().getMethods()) {
                            if(m.getName().equals("EXT_" + selector)) {
                                found = true;
                                break;
                            }
                        }
                        try {
                            result.put(selector, found);
                        } catch(Exception e) {
                            GalveraLog.error("Problems adding selector to response");
                        }
                    }
                    // Reset on every pass so that a failed getString on the next element leaves
                    // null instead of re-reporting the previous selector.
                    selector = null;
                }
                result.toString();
                sendEvent("responds_to", result);
            }
        }
    }

    /**
     * Parses the action list, then shows it on the main thread because the view must be touched
     * there. The task is posted only when the list has a non-negative index, items and a title;
     * otherwise nothing is shown.
     */
    public void EXT_show_action_list(JSONObject data) {
        if(data != null) {
            data.toString();
            actionList = new com.galvera.Galvera.util.ActionList(data);
            if(actionList.index >= 0 && actionList.items != null && actionList.title != null)
                new Handler(Looper.getMainLooper()).post(new ShowActionListTask(this));
        }
    }

    /**
     * Rebuilds the side menu from an array of objects. An element that is not a JSONObject fails
     * the cast and is logged, and items without both label and action are dropped. The update task
     * is posted even when no item survives.
     */
    public void EXT_sidemenu_data(JSONArray data) {
        if(data != null) {
            data.toString();
            sideMenuItems = new ArrayList();
            for (int index=0;index < data.length();index++) {
                JSONObject obj = null;
                try {
                    obj = (JSONObject)data.get(index);
                }
                catch(Exception e) {
                    GalveraLog.error("Something went wrong while getting next index: " + e.getMessage());
                }
                if(obj != null) {
                    com.galvera.Galvera.util.SideMenuItem item = new com.galvera.Galvera.util.SideMenuItem(obj);
                    if(item.label != null && item.action != null) {
                        sideMenuItems.add(item);
                    }
                }
            }
            new Handler(Looper.getMainLooper()).post(new SideMenuUpdateTask(this));
        }
    }

    /**
     * Hides the whole Galvera UI. The argument is ignored.
     */
    public void EXT_close_webview(JSONObject data) {
        Galvera.hideGalvera();
    }

    public void EXT_sidemenu_toggle(JSONObject data) {
        if (view != null) {
            view.toggleSideMenu();
        }
    }

    /**
     * Shows or hides the native overlay according to "visible". A missing key does nothing; a
     * value that is not a boolean is logged and ignored.
     */
    public void EXT_show_native_overlay(JSONObject data) {

        if (data != null) {
            if( data.has("visible")) {
                boolean visible = false;
                try {
                    visible = data.getBoolean("visible");

                } catch (Exception e) {
                    GalveraLog.error("Native overlay data is broken");
                    return;
                }

                if(!visible) {
                    view.hideOverlay();
                } else {
                    view.showOverlay();
                }
            }

        }
    }

    /**
     * Stores the new top bar description and posts TopBarUpdateTask to the main looper so the view
     * is updated on the UI thread.
     */
    public void EXT_topbar_data(JSONObject data) {
        if(data != null) {
            data.toString();
            topBarData = new com.galvera.Galvera.util.TopBarData(data);
            if(topBarData != null ) {
                new Handler(Looper.getMainLooper()).post(new TopBarUpdateTask(this));
            }
        }
    }

    /**
     * "visible" is required; if it is unreadable the method returns silently. "animation_duration"
     * is optional: if it is missing or not a number it stays 0.0, which selects the immediate
     * variant. For example, {visible:true, animation_duration:0.3} calls showTopBar(0.3), and
     * {visible:false} calls hideTopBarImmediately().
     */
    public void EXT_show_native_topbar(JSONObject data) {
        if (data != null) {
            if(data.has("visible")) {
                boolean visible = false;
                double duration = 0.0;

                try {
                    visible = data.getBoolean("visible");
                } catch (Exception e) {
                    return;
                }

                try {
                    duration = data.getDouble("animation_duration");
                } catch (Exception e) {

                }

                if (duration > 0.0 ) {
                    if (!visible)
                        this.view.hideTopBar(duration);
                    else
                        this.view.showTopBar(duration);
                }
                else {
                    if(!visible)
                        this.view.hideTopBarImmediately();
                    else
                        this.view.showTopBarImmediately();
                }
            }

        }
    }

    /**
     * Replies with {status: true|false} under "wifi_status". The argument is ignored.
     */
    public void EXT_wifi_status(String str) {
        boolean status = SystemInfo.isWifiConnected();
        JSONObject response2JS = null;
        try {
            response2JS = new JSONObject();
            response2JS.put("status", status);
        } catch (Exception e) {
            GalveraLog.error("Error while creating response: " + e.getMessage());
        }
        if(response2JS != null) sendEvent("wifi_status", response2JS);
    }

    /**
     * Replies with the network type string from SystemInfo under "connection_status".
     */
    public void EXT_connection_status(String str) {

        String status = SystemInfo.getNetworkType();
        JSONObject response2JS = null;
        try {
            response2JS = new JSONObject();
            response2JS.put("status", status);
        } catch (Exception e) {
            GalveraLog.error("Error while creating response: " + e.getMessage());
        }
        if(response2JS != null) sendEvent("connection_status", response2JS);
    }
    public void EXT_list_sessions(Object obj1) {
        if(obj1 != null)
            obj1.toString();
    }

    /**
     * Needs both "path" and a non-empty "events" array. Each array element that is an object
     * becomes an AnalyticsEvent, and other elements are logged and skipped. For example, events
     * [{...}, 5] queues one event for the path. If no element survives, nothing is queued.
     */
    public void EXT_send_analytics_event(JSONObject data) {
        if(data != null) {
            data.toString();
            if(data.has("path") && data.has("events")) {
                JSONArray eventData = null;
                String paramPath = null;
                try {
                    paramPath = data.getString("path");
                    eventData = data.getJSONArray("events");
                } catch (Exception e) {
                    GalveraLog.error("Error fetching basic data for event: " + e.getMessage());
                    return;
                }
                if (paramPath != null && eventData != null && eventData.length() > 0) {
                    ArrayList events = new ArrayList();
                    for (int counter = 0; counter < eventData.length(); counter++) {
                        JSONObject object = null;
                        try {
                            object = eventData.getJSONObject(counter);
                        } catch (Exception e) {
                            GalveraLog.error("Error while getting event data: " + e.getMessage());
                        }
                        if (object != null) {
                            new StringBuilder("Creating event from data: ").append(object.toString());
                            com.galvera.Galvera.util.AnalyticsEvent anEvent = new com.galvera.Galvera.util.AnalyticsEvent(object);
                            events.add(anEvent);
                        } else {
                            GalveraLog.error("Event data is NULL");
                        }
                    }
                    if(paramPath != null && events.size() > 0 ) {
                        new StringBuilder("Sending ").append(events.size()).append(" event(s) to path: ").append(paramPath);
                        AnalyticsEventQueue.trackEvents(paramPath, events);
                    }
                }
            }
        }
    }
    
    /**
     * Opens a URL in a new browser activity. The close label is resolved in order: the literal
     * default, then the localized resource when a context exists, then "close_label" from the
     * data. A missing "url" means nothing is opened and no reply is sent.
     */
    public void EXT_open_browser(JSONObject data) {

        String url = null, closeLabel = "Cancel";
        boolean isModal = false;
        boolean bottomToolbar = true;
        String endPrefics = null;

        // Set cancel text to be localized text
        if (view != null && view.getContext() != null && view.getContext().getResources() != null ) {
            closeLabel = view.getContext().getResources().getString(R.string.galvera_cancel_text);
        }

        try {
            url = data.getString("url");
        } catch (Exception e) {
            GalveraLog.warning("Url missing from data, not opening browser!");
        }

        // All optional fields share one try block. A bad value, such as a string in "modal", skips
        // the fields read after it, which then keep their defaults.
        try {
            if (data.has("modal"))
                isModal = data.getBoolean("modal");

            if (data.has("show_toolbar"))
                bottomToolbar = data.getBoolean("show_toolbar");

            if (data.has("close_label"))
                closeLabel = data.getString("close_label");

            if (data.has("end_prefix"))
                endPrefics = data.getString("end_prefix");

        } catch (Exception e) {
            GalveraLog.error("Problems reading data: " + e.getMessage());
        }

        if (url != null) {

            // Defaults to -1 when "id" is absent. The value is echoed to OpenBrowserCallback in
            // responseId so the page can match the later result to this request.
            int selectionId = -1;

            try {
                selectionId = data.getInt("id");
            }
            catch (JSONException e) { }

            JSONObject responseId = new JSONObject();

            try {
                responseId.put("id",selectionId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (data.has("ensure_login")) {
                try {
                    data.getBoolean("ensure_login");
                } catch (Exception e) {
                    GalveraLog.warning("Should have fetched ensure_login -value, but couldn't");
                }
            }
            GalveraNavigator.openBrowser(url, selectionId, closeLabel, LaunchMode.NEW_ACTIVITY, bottomToolbar, isModal, endPrefics, new OpenBrowserCallback(this, responseId));
        }
    }


    /**
     * Fullscreen defaults to true, so a missing or unreadable "fullscreen" field turns it on. The
     * change is applied only while the current activity is a GalveraSocialActivity and the view
     * still exists.
     */
    public void EXT_set_fullscreen(JSONObject data) {

        boolean fullscreen = true;

        if (data != null) {
            if( data.has("fullscreen")) {
                try {
                    fullscreen = data.getBoolean("fullscreen");
                }
                catch (Exception e) {
                    GalveraLog.error("Could not fetch fullscreen property from data");
                }
            }

        }


        new StringBuilder("Fullscreen will be set to: ").append(fullscreen);

        Activity current = ActivityHolder.getCurrent();
        if( current != null && current instanceof GalveraSocialActivity && view != null) {
            view.setFullscreen(fullscreen);
        }
    }

    /**
     * GameData marks missing fields with negative numbers, and missing or invalid profile and
     * owner objects are also rejected. Each problem is logged separately so one call reports all
     * of them. The store opens only if every check passes.
     */
    public void EXT_open_store(JSONObject data) {
        if(data != null) {
            data.toString();
            GameData gData = new GameData(data);

            if(gData.id < 0) {
                GalveraLog.error("id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
            }
            if(gData.profileId < 0) {
                GalveraLog.error("profile_id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
            }
            if(gData.userId < 0) {
                GalveraLog.error("user_id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
            }
            if(gData.contentRating < 0) {
                GalveraLog.error("content_rating IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
            }
            if(gData.videoCount < 0 ) {
                GalveraLog.error("video_count IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
            }
            if(gData.profile == null || !gData.profile.isValid()) {
                GalveraLog.error("profile IS NULL or IS NOT VALID, data won't evaluate as valid GameData!");
            }
            if(gData.owner == null || !gData.owner.isValid()) {
                GalveraLog.error("owner IS NULL or IS NOT VALID, data won't evaluate as valid GameData!");
            }


            // Same checks as the log lines above, combined. Launching is posted to the main looper
            // because it starts UI.
            if(gData.id >= 0 && gData.profileId >= 0 && gData.userId >= 0 && gData.contentRating >= 0 && gData.videoCount >= 0 && gData.profile != null && gData.profile.isValid() && gData.owner != null && gData.owner.isValid()) {
                new Handler(Looper.getMainLooper()).post(
                        new StoreLaunchTask(gData));
            }
        }
    }

    /**
     * Opens the system picker for any image type. "scale" defaults to 0.25 and "quality" is an
     * integer used as given, default 100. The picked image is processed by ImageResultListener
     * using these options, and the result is reported through SelectImageCallback.
     */
    public void EXT_select_image(JSONObject data) {
        double scale = 0.25;
        int quality = 100;

        if(data.has("scale") ) {
            try {
                scale = data.getDouble("scale");
            } catch(JSONException e) { }
        }
        if(data.has("quality")) {
            try {
                quality = data.getInt("quality");
            } catch(JSONException e) { }
        }
        // Prepare data containers
        com.galvera.Galvera.util.ImageOptions options = new com.galvera.Galvera.util.ImageOptions(scale, quality);
        SelectImageCallback requestCallback = new SelectImageCallback(this);

        // Create image select intent
        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);

        // Launch image select intent
        com.galvera.Galvera.view.ActivityLauncher.launchWithCallback(i, new ImageResultListener(options, requestCallback));
    }

    /**
     * Unlike EXT_select_image, "quality" here is a fraction that is multiplied by 100 and
     * truncated. For example, 0.555 becomes 55, and the default 0.5 becomes 50. The camera app
     * writes the photo to a file in the cache images directory.
     */
    public void EXT_take_photo(JSONObject data) {
        double scale = 0.25, quality = 0.5;

        if(data.has("scale") ) {
            try {
                scale = data.getDouble("scale");
            } catch(JSONException e) { }
        }
        if(data.has("quality")) {
            try {
                quality = data.getDouble("quality");
            } catch(JSONException e) { }
        }


        // Prepare data containers
        com.galvera.Galvera.util.ImageOptions options = new com.galvera.Galvera.util.ImageOptions(scale, (int)(quality*100.0));
        TakePhotoCallback requestCallback = new TakePhotoCallback(this);

        // Create take photo intent first
        String outputPath = "tmp_pic_" + TempFileCounter.value++ + ".jpg";
        Uri tempUri = Uri.fromFile(new File(CacheFiles.getImagesDir() + "/" + outputPath));
        tempUri.toString();
        Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // Only the relative file name goes to PhotoResultListener. The camera receives the full
        // file Uri through EXTRA_OUTPUT.
        i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, tempUri);

        // Launch intent
        com.galvera.Galvera.view.ActivityLauncher.launchWithCallback(i, new PhotoResultListener(outputPath, requestCallback, options));

    }

    /**
     * Always replies unless reading the field fails. The bundle name is returned under the key
     * "url", and is_installed is false when no bundle was given, because JSONObject.put with a
     * null value leaves the key out.
     */
    public void EXT_is_bundle_installed(JSONObject data) {

        boolean payLoad = false;
        String bundle = null;

        if(data != null && data.has("bundle")) {
            try {
                bundle = data.getString("bundle");
            } catch(Exception e) {
                GalveraLog.error("Could not get bundle from data");
                return;
            }
        }

        if(bundle != null) {
            payLoad = SystemInfo.isPackageInstalled(bundle);
        }

        JSONObject response = new JSONObject();
        try {
            response.put("url", bundle);
            response.put("is_installed", payLoad);
        }
        catch (Exception e) {
            GalveraLog.error("Could not create response data");
            return;
        }
        sendEvent("is_bundle_installed", response);

    }

    /**
     * Reports whether any installed activity can handle ACTION_VIEW for the URL. The intent is
     * only queried, never launched. Without a "url" field, no event is sent.
     */
    public void EXT_can_open_url(JSONObject data) {
        boolean payLoad = false;
        String url = null;

        if(data != null && data.has("url")) {
            try {
                url = data.getString("url");
            } catch(Exception e) {
                GalveraLog.error("Could not fetch url");
            }
        }

        if(url != null) {
            // Check if we can start activity with this url
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            List list = com.galvera.Galvera.view.ActivityLauncher.queryActivities(i);
            if (list != null && list.size() > 0)
                payLoad = true;

            JSONObject response = new JSONObject();
            try {
                response.put("url", url);
                response.put("can_open", payLoad);
            }
            catch (Exception e) {
                GalveraLog.error("Could not create response data");
                return;
            }
            sendEvent("can_open_url", response);
        }
    }



    /**
     * Launches the package only when SystemInfo reports it installed. In every other case it
     * returns silently with no event.
     */
    public void EXT_start_bundle(JSONObject data) {
        String bundle = null;
        boolean bundleInstalled = false;

        if(data != null && data.has("bundle")) {
            try {
                bundle = data.getString("bundle");
            } catch(Exception e) {
                GalveraLog.error("Could not get bundle from data");
                return;
            }
        }
        if(bundle != null) {
            bundleInstalled = SystemInfo.isPackageInstalled(bundle);
        }

        if(bundleInstalled) {
            com.galvera.Galvera.view.ActivityLauncher.launchPackage(bundle);
        }
    }

    /**
     * Launches the URL only if at least one activity resolves the view intent. This avoids
     * starting an intent nobody handles, and failure is silent.
     */
    public void EXT_open_url(JSONObject data) {
        String url = null;

        if(data != null && data.has("url")) {
            try {
                url = data.getString("url");
            } catch(Exception e) {
                GalveraLog.error("Could not get url from data");
                return;
            }
        }
        if(url != null) {
            // Check if we can start activity with this url
            Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            List list = com.galvera.Galvera.view.ActivityLauncher.queryActivities(i);
            if (list != null && list.size() > 0) {
                com.galvera.Galvera.view.ActivityLauncher.launch(i);

            }
        }
    }

    /**
     * The mail intent is built only so it can be queried and is never launched. The reply is true
     * only when a current activity exists and ActivityLauncher finds at least one handler.
     */
    public void EXT_can_send_mail() {
        boolean responseCondition = false;

        // Create temporary mail instance for creating intent
        com.galvera.Galvera.util.MailData mailData = new com.galvera.Galvera.util.MailData("foo@foo.com", "none", "none");

        Activity mainActivity = ActivityHolder.getCurrent();
        Intent i = com.galvera.Galvera.communication.mail.MailIntents.createIntent(mailData);
        PackageManager pck = null;
        if (mainActivity != null) {
            pck = mainActivity.getPackageManager();
        }
        if (pck != null) {
            List list = com.galvera.Galvera.view.ActivityLauncher.queryActivities(i);
            if (list != null && list.size() > 0) {
                responseCondition = true;
            }
        }

        JSONObject response = null;
        try {
            response = new JSONObject();
            response.put("can_send_mail", responseCondition);
        }
        catch (Exception e) {
            GalveraLog.error("Could not create response data");
        }

        if(response != null) sendEvent("can_send_mail", response);
    }

    /**
     * Every mail field is optional and stays null when absent. The mail intent is wrapped in a
     * chooser, and MailResultListener reports back through SendMailCallback. Any exception,
     * including one from building the intent, is logged and nothing is sent to the page.
     */
    public void EXT_send_mail(JSONObject data) {
        try {
            // Create mail data object
            String recip = null, subject = null, body = null;
            String ccRecip = null, bccRecip = null;
            if (data.has("recipients")) recip = data.getString("recipients");
            if (data.has("subject")) subject = data.getString("subject");
            if (data.has("body")) body = data.getString("body");
            if (data.has("cc_recipients")) ccRecip = data.getString("cc_recipients");
            if (data.has("bcc_recipients")) bccRecip = data.getString("bcc_recipients");

            com.galvera.Galvera.util.MailData send = new com.galvera.Galvera.util.MailData(recip, subject, body, ccRecip, bccRecip);
            SendMailCallback sendMail = new SendMailCallback(this);

            Intent mailIntent = com.galvera.Galvera.communication.mail.MailIntents.createIntent(send);
            Intent chooser = Intent.createChooser(mailIntent, "Choose an Email client :");
            com.galvera.Galvera.view.ActivityLauncher.launchWithCallback(chooser, new com.galvera.Galvera.communication.mail.MailResultListener(sendMail));
        }
        catch(Exception e) {
            GalveraLog.error("Could not send email!");
        }

    }

    public void EXT_log(JSONObject data) {
        try {
            new StringBuilder("JSLOG: ").append(data.getString("text"));
        }
        catch (JSONException e) {
            GalveraLog.error("Invalid log event received!");
        }

    }

    /**
     * A missing "service" leaves connection null, which is still passed to AccountManager. The
     * service name goes into the payload given to AddConnectionCallback so the reply can identify
     * the request.
     */
    public void EXT_add_connection(JSONObject data) {

        String connection = null;
        try {
            connection = data.getString("service");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject exceptionResponse = new JSONObject();
        try {
            exceptionResponse.put("service", connection);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AccountManager.addConnection(connection, new AddConnectionCallback(this, exceptionResponse));
    }

    /**
     * String-argument form of the command. It forwards null because the reset takes no parameters.
     */
    public void EXT_reset_identifier(String obj) {
        EXT_reset_identifier((JSONObject) null);
    }

    public void EXT_reset_identifier(JSONObject obj) {
        AccountManager.resetIdentifier();
    }

    /**
     * Replaces the whole UserInfo of the logged-in account with one built from the argument, then
     * persists the account. When nobody is logged in the call is ignored without a reply.
     */
    public void EXT_update_user_info(JSONObject obj) {
        if(AccountManager.isLoggedIn()) {
            AccountManager.currentAccount().userInfo = new com.galvera.Galvera.util.UserInfo(obj);
            AccountManager.saveAccount();
        }
    }

    public void EXT_can_send_mail(String obj) {
        EXT_can_send_mail();
    }

    public void EXT_can_send_mail(JSONObject obj) {
        EXT_can_send_mail();
    }

    public void EXT_get_supported_shares(String obj) {
        EXT_get_supported_shares((JSONObject) null);
    }

    /**
     * Fixed answer: mail and sms are always reported as supported, without any device check.
     */
    public void EXT_get_supported_shares(JSONObject obj) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("mail", true);
            ret.put("sms", true);
        } catch (Exception e) {}
        sendEvent("get_supported_shares", ret);
    }

    public void EXT_deauthorize_user(String obj) {
        this.EXT_deauthorize_user((JSONObject) null);
    }

    /**
     * Deauthorizes the current account; the argument is ignored and no reply is sent here.
     */
    public void EXT_deauthorize_user(JSONObject obj) {
        AccountManager.deauthorize();
    }

    public void EXT_authorized_user(String obj) {
        this.EXT_authorized_user((JSONObject) null);
    }

    /**
     * If logged in, sends the account JSON at once and notifies account listeners. Otherwise it
     * fetches the account only when "fetch" is true, passing "create", and answers with an empty
     * object when it is not. For example, {fetch:true} with no login starts fetchAccount(false,
     * …). An unreadable "create" stops parsing before "fetch" is read, so fetch stays false.
     */
    public void EXT_authorized_user(JSONObject obj) {
        boolean create = false, fetch = false;
        if (obj != null) {
            try {
                if (obj.has("create")) create = obj.getBoolean("create");
                if (obj.has("fetch")) fetch = obj.getBoolean("fetch");
            } catch (Exception e) {}
        }
        if(AccountManager.isLoggedIn()) {
            sendEvent("authorized_user", AccountManager.currentAccount().toJson());
            AccountManager.notifyAccountUpdated();
        } else {
            if(fetch) {
                AccountManager.fetchAccount(create, new AuthorizeCallback(this));
            } else {
                sendEvent("authorized_user", new JSONObject());
            }
        }
    }

    /**
     * "reload" defaults to true. The String overload passes an empty object, so it always reloads.
     * The cached list is used only when reload is false and connections were already loaded. The
     * obj argument must not be null because has() is called on it directly.
     */
    public void EXT_list_connections(final JSONObject obj) {

        boolean reloadConnections = true;
        if ( obj.has("reload") ) {
            try {
                reloadConnections = obj.getBoolean("reload");
            } catch (JSONException e) { }
        }

        final com.galvera.Galvera.account.UserAccount account = AccountManager.currentAccount();
        if(account == null) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("error", "not logged in");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendEvent("connection_list", ret);
        } else {
            ConnectionCallback callback = new ConnectionListListener(this);
            if(reloadConnections || account.connections == null) {
                // The GET response is handled by ConnectionsResponseHandler with the account and
                // the listener, so the reply reaches the page through ConnectionListListener just
                // as the cached path does.
                HttpResponses.send(HttpMethod.GET, "/me/connections", (HttpEntity) null, new com.galvera.Galvera.account.ConnectionsResponseHandler(account, callback));
            } else {
                callback.onConnections(account.connections);
            }
        }
    }

    public void EXT_list_connections(String obj) {
        EXT_list_connections(new JSONObject());
    }

    public void EXT_authorize_user(String obj) {
        AccountManager.authorizeUser(new LoginListener(this));
    }

    /**
     * Hands the raw JSON to the navigator. Results come back through VideoResultHandler.
     */
    public void EXT_play_video(JSONObject obj) {
        GalveraNavigator.playVideo(obj, LaunchMode.NEW_ACTIVITY, new VideoResultHandler(this));
    }

    /**
     * The path defaults to the configured default and is overridden by "path". If a social
     * activity is already showing, the content loads in it; otherwise the navigator may reuse an
     * existing activity or start a new one.
     */
    public void EXT_open_galvera(JSONObject obj) {
        String path = com.galvera.Galvera.config.Config.get("kGalveraDefaultPathKey");
        if(obj != null && obj.has("path")) {
            try {
                path = obj.getString("path");
            } catch(Exception e) {
                GalveraLog.error("Path not found in open data");
            }

        }
        LaunchMode hownew = LaunchMode.OLD_OR_NEW_ACTIVITY;
        if(com.galvera.Galvera.view.ActivityLauncher.isSocialActivityShowing()) {
            hownew = LaunchMode.CURRENT_ACTIVITY;
        }
        GalveraNavigator.openGalvera(path, hownew, new OpenGalveraCallback(this));
    }

    /**
     * A missing or unreadable "id" means the editor is not opened and no reply is sent.
     */
    public void EXT_open_editor_with_session(JSONObject obj) {
        String sessionId = null;
        if(obj != null && obj.has("id")) {
            try {
                sessionId = obj.getString("id");
            } catch(Exception e) {
                GalveraLog.error("Could not fetch sessionId from data");
            }
        }
        if(sessionId != null) {
            GalveraNavigator.openEditor(sessionId, LaunchMode.NEW_ACTIVITY, new OpenEditorCallback(this));
        }
    }

    public void EXT_prefetch(String obj) {
        PrefetchManager.prefetch(new PrefetchListener(this));
    }

    /**
     * Builds the OAuth URL from the configured base and the lower-case enum name, so FACEBOOK
     * becomes "facebook". It then opens the URL in a new activity, and SocialOauthCallback carries
     * the network to the result.
     */
    public void openOauthFlow(com.galvera.Galvera.communication.socialnetworks.SocialNetwork network) {
        final String url = HttpResponses.buildUrl(com.galvera.Galvera.config.Config.get("kGalveraSocnetURLKey"), network.name().toLowerCase());
        GalveraNavigator.openUrl(url, LaunchMode.NEW_ACTIVITY, false, true, new SocialOauthCallback(this, network));
    }

    /**
     * Parsing stops at the first missing field, leaving later values null. Only Facebook is
     * supported: other networks get an error event, and Facebook without the SDK gets {sdk:false,
     * error}. Both are sent on "social_network_ensure_permissions:" plus the lower-case network
     * name.
     */
    public void EXT_social_network_ensure_permissions(JSONObject obj) {

        String networkType = null;
        String accessToken = null;
        String[] permissions = null;
        try {
            networkType = obj.getString("type");
            accessToken = obj.getString("access_token");
            JSONArray rawPermissions = obj.getJSONArray("permissions");
            permissions = new String[rawPermissions.length()];
            for(int i = 0; i < rawPermissions.length(); ++i)
                permissions[i] = rawPermissions.getString(i);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final com.galvera.Galvera.communication.socialnetworks.SocialNetwork type = com.galvera.Galvera.communication.socialnetworks.SocialNetwork.fromName(networkType);
        if(type != com.galvera.Galvera.communication.socialnetworks.SocialNetwork.FACEBOOK) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("error", "ensuring permissions not supported for " + type.toString());
            } catch (JSONException e) {}
            sendEvent("social_network_ensure_permissions:" + type.name().toLowerCase(), ret);
        } else if(!GalveraFacebook.isSdkInstalled()) {
            JSONObject ret = new JSONObject();
            try {
                ret.put("sdk", false);
                ret.put("error", "Facebook sdk not installed");
            } catch (JSONException e) {}
            sendEvent("social_network_ensure_permissions:" + type.name().toLowerCase(), ret);
        } else {
            // The original request object and the type go to the callback so it can report on the
            // same per-network event name.
            GalveraFacebook.ensurePermissions(accessToken, permissions, new EnsurePermissionsCallback(this, obj, type));
        }
    }

    /**
     * A missing "type" returns without a reply. Facebook with the SDK uses the native login; every
     * other network, and Facebook without the SDK, falls back to the web OAuth flow.
     */
    public void EXT_social_network_login(JSONObject obj) {
        String networkType = null;
        try {
            networkType = obj.getString("type");
        } catch (JSONException e) {}

        if(networkType == null) return;
        com.galvera.Galvera.communication.socialnetworks.SocialNetwork type = com.galvera.Galvera.communication.socialnetworks.SocialNetwork.fromName(networkType); 

        try {
            // The {type} payload is wrapped in SocialLoginCallback, which only the Facebook path
            // uses; the OAuth path reports through SocialOauthCallback instead.
            JSONObject exception = new JSONObject();
            exception.put("type", networkType);
            SocialLoginCallback callback = new SocialLoginCallback(this, exception);

            if(type == com.galvera.Galvera.communication.socialnetworks.SocialNetwork.FACEBOOK && GalveraFacebook.isSdkInstalled()) {
                GalveraFacebook.login(new FacebookLoginCallback(this, callback, type));
            } else {
                openOauthFlow(type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(Session paramSession)
    {

    }

    /**
     * Uses the same "session:<id>" event as the lookup and update commands, so a page listening
     * for one session gets every change pushed.
     */
    @Override
    public void onUpdate(Session paramSession) {
        this.sendEvent("session:" + paramSession.getId(), paramSession.toJson());
    }

    @Override
    public void onClean(Session paramSession)
    {

    }

    @Override
    public void onUploadStarted(UploadTask paramUploadTask)
    {

    }

    /**
     * Forwards the "video" object from the upload response as "session_video_info:<id>". If the
     * response has no such object, the exception is swallowed and no event is sent.
     */
    @Override
    public void onUploadSessionReceived(UploadTask paramUploadTask)
    {
        try {
            this.sendEvent("session_video_info:" + paramUploadTask.session.getId(), paramUploadTask.response.getJson().getJSONObject("video"));
        } catch (Exception e) {
        }

    }

    @Override
    public void onItemUploadStarted(com.galvera.Galvera.communication.upload.UploadExecutor paramUploadExecutor)
    {

    }

    @Override
    public void onUploadCompleted(UploadTask paramUploadTask)
    {

    }

    @Override
    public void onItemUploadCompleted(com.galvera.Galvera.communication.upload.UploadExecutor paramUploadExecutor)
    {

    }

    @Override
    public void onUploadProgress(UploadTask paramUploadTask)
    {

    }

    @Override
    public void onItemUploadProgress(com.galvera.Galvera.communication.upload.UploadExecutor paramUploadExecutor)
    {

    }

    /**
     * Reports the failure on "session_upload_error:<id>". An exception with a null message
     * produces an empty object, because put with null leaves the key out.
     */
    @Override
    public void onUploadFailed(UploadTask paramUploadTask, Exception paramException)
    {
        JSONObject err = new JSONObject();
        try {
            err.put("error",paramException.getMessage());
        } catch (JSONException e) { }
        this.sendEvent("session_upload_error:" + paramUploadTask.session.getId(), err);

    }

    @Override
    public void onItemUploadFailed(com.galvera.Galvera.communication.upload.UploadExecutor paramUploadExecutor, Exception paramException)
    {

    }

    @Override
    public void onRecordingStarted(Session paramSession)
    {

    }

    @Override
    public void onRecordingStopped(Session paramSession)
    {

    }
    @Override
    public void onOpen(Session paramSession)
    {

    }

    /**
     * Sends "account_store_did_change" with an error payload. onLogin sends the account JSON on
     * the same event name, so the page tells logout from login by the presence of "error".
     */
    @Override
    public boolean onLogout(com.galvera.Galvera.account.UserAccount paramUserAccount)
    {
        JSONObject ret = new JSONObject();
        try {
            ret.put("error", "not authorized");
        } catch (JSONException e) {}
        sendEvent("account_store_did_change", ret);
        return false;
    }

    /**
     * The payload is the full account JSON of the newly logged-in user.
     */
    @Override
    public boolean onLogin(com.galvera.Galvera.account.UserAccount paramUserAccount)
    {
        JSONObject ret = paramUserAccount.toJson();
        sendEvent("account_store_did_change", ret);
        return false;
    }

    /**
     * Login errors are not forwarded to the page; only the false return value is produced.
     */
    @Override
    public boolean onError(Exception paramException)
    {
        return false;
    }

}
