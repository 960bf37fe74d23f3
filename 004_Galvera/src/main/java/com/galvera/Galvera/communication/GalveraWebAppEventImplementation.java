/*
 * Connects a web app shown in a NativeOverlayView to native services. The page-facing entry points
 * are the public methods named EXT_<selector>, and EXT_responds_to reports a selector as supported
 * exactly when such a method exists. Each handler reads its JSON argument and calls a native
 * manager for sessions, accounts, A/B tests, devices, mail or view launching. Most handlers answer
 * by sending a named event back through webAppView.sendMessage. The class also implements the
 * login, logout, session, A/B test and upload listener interfaces and forwards those events to the
 * page. UI work is posted to the main looper through runnables and callbacks that receive this
 * instance and read its fields.
 */
package com.galvera.Galvera.communication;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.galvera.Galvera.Galvera;
import com.galvera.Galvera.Utils;
import com.galvera.Galvera.R;
import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.ConnectionsCallback;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.account.LogoutListener;
import com.galvera.Galvera.communication.abtest.AbTestManager;
import com.galvera.Galvera.communication.abtest.TestsListener;
import com.galvera.Galvera.communication.http.ConnectionsListener;
import com.galvera.Galvera.communication.http.HttpHelper;
import com.galvera.Galvera.communication.http.HttpMethod;
import com.galvera.Galvera.communication.email.MailIntents;
import com.galvera.Galvera.communication.sharing.AClosure;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.communication.socialnetworks.GalveraFacebook;
import com.galvera.Galvera.communication.socialnetworks.SocialNetwork;
import com.galvera.Galvera.communication.upload.UploadItem;
import com.galvera.Galvera.communication.upload.UploadListener;
import com.galvera.Galvera.communication.upload.UploadSession;
import com.galvera.Galvera.config.Config;
import com.galvera.Galvera.data.ActionList;
import com.galvera.Galvera.data.AnalyticsEvent;
import com.galvera.Galvera.data.FileStorage;
import com.galvera.Galvera.data.GameData;
import com.galvera.Galvera.data.ImageOptions;
import com.galvera.Galvera.data.MailMessage;
import com.galvera.Galvera.data.SideMenuItem;
import com.galvera.Galvera.data.TopBarConfig;
import com.galvera.Galvera.data.UserData;
import com.galvera.Galvera.session.EditSession;
import com.galvera.Galvera.session.SessionListener;
import com.galvera.Galvera.session.SessionManager;
import com.galvera.Galvera.session.TrackType;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.device.GalveraLog;
import com.galvera.Galvera.view.ActivityHelper;
import com.galvera.Galvera.view.OpenType;
import com.galvera.Galvera.view.GalveraSocialActivity;
import com.galvera.Galvera.view.NativeOverlayView;
import com.galvera.Galvera.view.PlayStoreOpener;
import com.galvera.Galvera.view.ViewLauncher;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalveraWebAppEventImplementation
  implements LoginListener, LogoutListener, SessionListener, TestsListener, UploadListener
{
  /**
   * Every outgoing event goes through this view. Most sends check it for null first, so once
   * destroy clears it those handlers still run but reply to nothing.
   */
  NativeOverlayView webAppView = null;
  /**
   * Holds the most recently parsed action list, kept on the instance that is handed to
   * ShowActionListRunnable, which runs later on the main thread.
   */
  ActionList actionListData = null;
  /**
   * Holds SideMenuItem objects; it is rebuilt from scratch on every EXT_sidemenu_data call and
   * handed on, through this instance, to WebAppLoadRunnable.
   */
  ArrayList sidemenuItems = null;

  /**
   * Set by EXT_topbar_data for TopBarRunnable. destroy clears it while holding the old object's
   * monitor.
   */
  TopBarConfig topbarData = null;

  /**
   * Keeps the view that every reply and forwarded listener event is sent to.
   */
  public GalveraWebAppEventImplementation(NativeOverlayView view)
  {
    this.webAppView = view;
  }

  /**
   * Of the session lifecycle callbacks, only onUpdate sends anything to the page; open, close,
   * clean and the recording callbacks are empty.
   */
  public void onOpen(EditSession session)
  {
  }

  public void onClose(EditSession session)
  {
  }

  public void onClean(EditSession session)
  {
  }

  /**
   * Always returns false and ignores the exception.
   */
  public boolean onError(Exception error)
  {
    return false;
  }

  public void onRecordingStarted(EditSession session)
  {
  }

  public void onRecordingStopped(EditSession session)
  {
  }

  /**
   * Uses the channel "session:<sessionId>", the same one that EXT_lookup_session and
   * EXT_update_session reply on, so the page sees every change to a session on one event name.
   */
  public void onUpdate(EditSession session)
  {
    if (this.webAppView != null)
      this.webAppView.sendMessage("session:" + session.sessionId, session.toPublicJson());
  }

  /**
   * The page receives the account JSON under account_store_did_change. onLogout uses the same
   * event with an error object, so the page can tell the two apart by the "error" key. Always
   * returns false.
   */
  public boolean onLogin(Account account)
  {
    if (this.webAppView != null)
      this.webAppView.sendMessage("account_store_did_change", account.toJson());
    return false;
  }

  /**
   * The progress and per-item upload callbacks are empty; only a failed session and a received
   * session reach the page.
   */
  public void onUploadStarted(UploadSession session)
  {
  }

  public void onUploadCompleted(UploadSession session)
  {
  }

  public void onUploadProgress(UploadSession session)
  {
  }

  public void onItemUploadStarted(UploadItem item)
  {
  }

  public void onItemUploadCompleted(UploadItem item)
  {
  }

  public void onItemUploadProgress(UploadItem item)
  {
  }

  /**
   * Wraps the exception message as {"error": message} and sends it on "session_upload_error:<id>".
   * With org.json, putting a null value removes the key, so an exception without a message arrives
   * as an empty object.
   */
  public void onUploadFailed(UploadSession session, Exception error)
  {
    JSONObject message = new JSONObject();
    try
    {
      message.put("error", error.getMessage());
    }
    catch (JSONException e)
    {
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("session_upload_error:" + session.sessionInfo.sessionId, message);
  }

  public void onItemUploadFailed(UploadItem item, Exception error)
  {
  }

  /**
   * Sends only the "video" object of the uploaded session's data, on "session_video_info:<id>".
   * Any exception, including a missing "video" key, is swallowed and nothing is sent.
   */
  public void onUploadSessionReceived(UploadSession session)
  {
    try
    {
      if (this.webAppView != null)
        this.webAppView.sendMessage("session_video_info:" + session.sessionInfo.sessionId, session.sessionData.getJson().getJSONObject("video"));
      return;
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Reports logout on account_store_did_change with {"error":"not authorized"}, so a listener on
   * that event gets a reply whichever way the login state changes.
   */
  public boolean onLogout(Account account)
  {
    JSONObject message = new JSONObject();
    try
    {
      message.put("error", "not authorized");
    }
    catch (JSONException e)
    {
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("account_store_did_change", message);
    return false;
  }

  /**
   * Signals that A/B tests have loaded, with an empty payload; the page can then ask for variants
   * through EXT_ab_status or EXT_ab_test.
   */
  public void onTestsLoaded()
  {
    if (this.webAppView != null)
      this.webAppView.sendMessage("ab_tests_loaded", new JSONObject());
  }

  /**
   * Ignores its argument and replies on ab_status with the AbTestManager loaded flag under
   * "loading" and the current selections, converted by Utils.toJson, under "tests".
   */
  public void EXT_ab_status(JSONObject data)
  {
    try
    {
      JSONObject response = new JSONObject();
      response.put("loading", AbTestManager.isLoaded());
      response.put("tests", Utils.toJson(AbTestManager.getSelections()));
      if (this.webAppView != null)
        this.webAppView.sendMessage("ab_status", response);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Replies on an event named after the test. For example, {"test":"intro"} leads to the event
   * "ab_test_intro" with {"selection": <variant>, "test":"intro"}. A missing "test" key throws
   * JSONException, and nothing is sent.
   */
  public void EXT_ab_test(JSONObject data)
  {
    try
    {
      String test = data.getString("test");
      String selection = AbTestManager.resolveVariant(test);
      JSONObject response = new JSONObject();
      response.put("selection", selection);
      response.put("test", test);
      if (this.webAppView != null)
        this.webAppView.sendMessage("ab_test_" + test, response);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Records a conversion for the named test and sends no reply; a missing "test" key only prints
   * the stack trace.
   */
  public void EXT_ab_convert(JSONObject data)
  {
    try
    {
      AbTestManager.recordConversion(data.getString("test"));
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * The argument is unused. The sessions are serialised in the order
   * SessionManager.getSortedSessions returns them. With no sessions the page still gets
   * {"sessions":[]}.
   */
  public void EXT_list_sessions(String data)
  {
    ArrayList sessions = SessionManager.getSortedSessions();
    JSONArray sessionList = new JSONArray();
    Iterator iterator = sessions.iterator();
    while (iterator.hasNext())
      sessionList.put(((EditSession)iterator.next()).toPublicJson());
    JSONObject response = new JSONObject();
    try
    {
      response.put("sessions", sessionList);
    }
    catch (JSONException e)
    {
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("session_list", response);
  }

  /**
   * A request without an "id" is dropped silently. An unknown id is answered on the same
   * "session:<id>" channel with {"id", "error":"not found"}, so a page waiting on that channel
   * always gets a reply.
   */
  public void EXT_lookup_session(JSONObject data)
  {
    try
    {
      if ((data != null) && (data.has("id")))
      {
        String id = data.getString("id");
        EditSession session = SessionManager.getSession(id);
        if (session != null)
        {
          if (this.webAppView != null)
            this.webAppView.sendMessage("session:" + id, session.toPublicJson());
        }
        else
        {
          JSONObject response = new JSONObject();
          response.put("id", id);
          response.put("error", "not found");
          if (this.webAppView != null)
            this.webAppView.sendMessage("session:" + id, response);
          return;
        }
      }
      return;
    }
    catch (JSONException e)
    {
    }
  }

  /**
   * Errors use their own channel, "session_thumbnail_error:<id>", while successes use
   * "session_thumbnail:<id>". The image is sent inline as a base64 data URL, not as a file path.
   */
  public void EXT_session_thumbnail_url(JSONObject data)
  {
    try
    {
      if ((data != null) && (data.has("id")))
      {
        String id = data.getString("id");
        EditSession session = SessionManager.getSession(id);
        if (session == null)
        {
          JSONObject response = new JSONObject();
          response.put("id", id);
          response.put("error", "not found");
          if (this.webAppView != null)
            this.webAppView.sendMessage("session_thumbnail_error:" + id, response);
        }
        else
        {
          ArrayList thumbnails = session.getItems(TrackType.THUMBNAIL);
          // Takes the last THUMBNAIL item. An empty list yields null, and the method then returns
          // with no reply at all, so the page receives neither a thumbnail nor an error.
          String thumbnailPath = thumbnails.isEmpty() ? null : (String)thumbnails.get(thumbnails.size() - 1);
          if (thumbnailPath == null)
            return;
          // Reads the whole thumbnail file into memory before encoding it; base64 makes the
          // payload about four thirds of the file size.
          String encoded = Utils.base64Encode(FileStorage.readBytes(thumbnailPath));
          JSONObject response = new JSONObject();
          response.put("id", id);
          response.put("thumbnail_url", "data:image/jpg;base64, " + encoded);
          if (this.webAppView != null)
            this.webAppView.sendMessage("session_thumbnail:" + id, response);
        }
      }
      return;
    }
    catch (JSONException e)
    {
    }
  }

  /**
   * Needs "persist", "data" and "data.client_metadata". These are read before the session is
   * looked up, so if any of them is missing, getX throws and the whole request is dropped without
   * a reply, even for an existing session.
   */
  public void EXT_update_session(JSONObject data)
  {
    try
    {
      if ((data != null) && (data.has("id")))
      {
        String id = data.getString("id");
        boolean persist = data.getBoolean("persist");
        JSONObject sessionData = data.getJSONObject("data");
        JSONObject clientMetadata = sessionData.getJSONObject("client_metadata");
        EditSession session = SessionManager.getSession(id);
        if (session != null)
        {
          // Sets the persist flag first and then merges the metadata. The reply carries the
          // session's public JSON after both changes.
          session.persist = persist;
          session.mergeClientMetadata(clientMetadata);
          if (this.webAppView != null)
            this.webAppView.sendMessage("session:" + id, session.toPublicJson());
        }
        else
        {
          JSONObject response = new JSONObject();
          response.put("id", id);
          response.put("error", "not found");
          if (this.webAppView != null)
            this.webAppView.sendMessage("session:" + id, response);
          return;
        }
      }
      return;
    }
    catch (JSONException e)
    {
    }
  }

  /**
   * Starts the upload only when the session exists and is not already UPLOADING, so a repeated
   * request does not start a second upload. There is no direct reply; results reach the page only
   * through the UploadListener callbacks above.
   */
  public void EXT_upload_session(JSONObject data)
  {
    new StringBuilder("upload_session: ").append(data.toString()).toString();
    try
    {
      if ((data != null) && (data.has("id")))
      {
        String id = data.getString("id");
        EditSession session = SessionManager.getSession(id);
        if ((session != null) && (session.status != EditSession.SessionState.UPLOADING))
          session.upload.startSession();
      }
      return;
    }
    catch (JSONException e)
    {
    }
  }

  /**
   * For each selector name, checks through reflection for a public method called "EXT_" + selector
   * on the runtime class, whatever its parameters. For example, {"selectors":["log","foo"]} gives
   * {"log":true,"foo":false}. Nothing is sent if "selectors" is missing or empty.
   */
  public void EXT_responds_to(JSONObject data)
  {
    if ((data != null) && (data.has("selectors")))
    {
      JSONArray selectors = null;
      JSONObject response = new JSONObject();
      try
      {
        selectors = data.getJSONArray("selectors");
      }
      catch (Exception e)
      {
        GalveraLog.error("Could not find required property in JSON");
      }
      if ((selectors != null) && (selectors.length() > 0))
      {
        String selector = null;
        for (int i = 0; i < selectors.length(); i++)
        {
          try
          {
            selector = selectors.getString(i);
          }
          catch (Exception e)
          {
            GalveraLog.error("Could not fetch selector name from array");
          }
          if (selector != null)
          {
            new StringBuilder("CHECKING SELECTOR: ").append(selector).toString();
            // A selector is supported when a public EXT_<selector> method exists
            Method[] methods = getClass().getMethods();
            boolean found = false;
            for (int k = 0; k < methods.length; k++)
            {
              Method method = methods[k];
              if (method.getName().equals("EXT_" + selector))
              {
                found = true;
                break;
              }
            }
            try
            {
              response.put(selector, found);
            }
            catch (Exception e)
            {
              GalveraLog.error("Problems adding selector to response");
            }
          }
          // Resetting the selector here means that if reading the next entry fails, that entry is
          // skipped instead of being reported under the previous selector's name.
          selector = null;
        }
        response.toString();
        if (this.webAppView != null)
          this.webAppView.sendMessage("responds_to", response);
      }
    }
  }

  /**
   * Parses the payload and shows the list only if it has a non-negative index, a title and items.
   * Showing it is posted to the main looper because views may only be touched on the UI thread.
   */
  public void EXT_show_action_list(JSONObject data)
  {
    if (data != null)
    {
      data.toString();
      this.actionListData = new ActionList(data);
      if ((this.actionListData.index >= 0) && (this.actionListData.title != null) && (this.actionListData.items != null))
        new Handler(Looper.getMainLooper()).post(new ShowActionListRunnable(this));
    }
  }

  /**
   * Keeps only entries that cast to JSONObject and yield a SideMenuItem with both text and id.
   * Other entries throw or are filtered out, and are logged or skipped. WebAppLoadRunnable is
   * posted even when no item survives.
   */
  public void EXT_sidemenu_data(JSONArray data)
  {
    if (data != null)
    {
      data.toString();
      this.sidemenuItems = new ArrayList();
      for (int i = 0; i < data.length(); i++)
      {
        JSONObject itemData = null;
        try
        {
          itemData = (JSONObject)data.get(i);
        }
        catch (Exception e)
        {
          GalveraLog.error("Something went wrong while getting next index: " + e.getMessage());
        }
        if (itemData != null)
        {
          SideMenuItem item = new SideMenuItem(itemData);
          if ((item.text != null) && (item.id != null))
            this.sidemenuItems.add(item);
        }
      }
      new Handler(Looper.getMainLooper()).post(new WebAppLoadRunnable(this));
    }
  }

  /**
   * Hides the whole Galvera UI through Galvera.hideGalvera; the payload is ignored.
   */
  public void EXT_close_webview(JSONObject data)
  {
    Galvera.hideGalvera();
  }

  public void EXT_sidemenu_toggle(JSONObject data)
  {
    if (this.webAppView != null)
      this.webAppView.toggleSideMenu();
  }

  /**
   * "visible": false hides the side-menu button and true shows it. A missing key does nothing, and
   * a value that is not a boolean is logged before the method returns.
   */
  public void EXT_show_native_overlay(JSONObject data)
  {
    if ((data != null) && (data.has("visible")))
    {
      boolean visible;
      try
      {
        visible = data.getBoolean("visible");
      }
      catch (Exception e)
      {
        GalveraLog.info("Native overlay data is broken");
        return;
      }
      if (!visible)
      {
        this.webAppView.hideSideMenuButton();
        return;
      }
      this.webAppView.showSideMenuButton();
    }
  }

  /**
   * Stores the new configuration and posts TopBarRunnable to the main looper so the bar is updated
   * on the UI thread.
   */
  public void EXT_topbar_data(JSONObject data)
  {
    if (data != null)
    {
      data.toString();
      this.topbarData = new TopBarConfig(data);
      if (this.topbarData != null)
        new Handler(Looper.getMainLooper()).post(new TopBarRunnable(this));
    }
  }

  /**
   * "visible" is required. When "animation_duration" is positive, hiding calls setTopBarProgress
   * and showing calls setTopBarHeight, each with that duration; otherwise the bar is hidden or
   * shown at once. For example, {"visible":true,"animation_duration":0.3} calls
   * setTopBarHeight(0.3).
   */
  public void EXT_show_native_topbar(JSONObject data)
  {
    if ((data != null) && (data.has("visible")))
    {
      boolean visible;
      double duration;
      try
      {
        visible = data.getBoolean("visible");
        duration = 0.0D;
      }
      catch (Exception e)
      {
        return;
      }
      // A missing or non-numeric animation_duration leaves duration at 0, which selects the
      // immediate hideTopBar or showTopBar path.
      try
      {
        duration = data.getDouble("animation_duration");
      }
      catch (Exception e)
      {
      }
      if (duration > 0.0D)
      {
        if (!visible)
        {
          this.webAppView.setTopBarProgress(duration);
          return;
        }
        this.webAppView.setTopBarHeight(duration);
        return;
      }
      if (!visible)
      {
        this.webAppView.hideTopBar();
        return;
      }
      this.webAppView.showTopBar();
    }
  }

  /**
   * The JSON overload delegates to the String overload, so the payload type makes no difference.
   */
  public void EXT_pong(JSONObject data)
  {
    EXT_pong((String)null);
  }

  /**
   * Closes the view's controller; the payload is ignored.
   */
  public void EXT_pong(String data)
  {
    if (this.webAppView != null)
      this.webAppView.closeController();
  }

  /**
   * Replies on wifi_status with the boolean from DeviceUtils.isWifiConnected.
   */
  public void EXT_wifi_status(String data)
  {
    boolean connected = DeviceUtils.isWifiConnected();
    JSONObject response = null;
    try
    {
      response = new JSONObject();
      response.put("status", connected);
    }
    catch (Exception e)
    {
      GalveraLog.error("Error while creating response: " + e.getMessage());
    }
    if ((response != null) && (this.webAppView != null))
      this.webAppView.sendMessage("wifi_status", response);
  }

  /**
   * Replies on connection_status with the network type string from DeviceUtils.getNetworkType,
   * sent as it is.
   */
  public void EXT_connection_status(String data)
  {
    String networkType = DeviceUtils.getNetworkType();
    JSONObject response = null;
    try
    {
      response = new JSONObject();
      response.put("status", networkType);
    }
    catch (Exception e)
    {
      GalveraLog.error("Error while creating response: " + e.getMessage());
    }
    if ((response != null) && (this.webAppView != null))
      this.webAppView.sendMessage("connection_status", response);
  }

  /**
   * Unlike the String overload, this overload sends nothing.
   */
  public void EXT_list_sessions(Object data)
  {
    if (data != null)
      data.toString();
  }

  /**
   * Needs "path" and a non-empty "events" array. Each entry that can be read as an object becomes
   * an AnalyticsEvent, and other entries are logged and skipped. The events go to
   * AnalyticsEventQueue as one batch for the path, and only if at least one was built. No reply is
   * sent.
   */
  public void EXT_send_analytics_event(JSONObject data)
  {
    if (data != null)
    {
      data.toString();
      if ((data.has("path")) && (data.has("events")))
      {
        String path;
        JSONArray eventList;
        try
        {
          path = data.getString("path");
          eventList = data.getJSONArray("events");
        }
        catch (Exception e)
        {
          GalveraLog.error("Error fetching basic data for event: " + e.getMessage());
          return;
        }
        if ((path != null) && (eventList != null) && (eventList.length() > 0))
        {
          ArrayList events = new ArrayList();
          for (int i = 0; i < eventList.length(); i++)
          {
            JSONObject eventData = null;
            try
            {
              eventData = eventList.getJSONObject(i);
            }
            catch (Exception e)
            {
              GalveraLog.error("Error while getting event data: " + e.getMessage());
            }
            if (eventData != null)
            {
              new StringBuilder("Creating event from data: ").append(eventData.toString()).toString();
              events.add(new AnalyticsEvent(eventData));
            }
            else
            {
              GalveraLog.error("Event data is NULL");
            }
          }
          if ((path != null) && (events.size() > 0))
          {
            new StringBuilder("Sending ").append(events.size()).append(" event(s) to path: ").append(path).toString();
            AnalyticsEventQueue.queueEvents(path, events);
          }
        }
      }
    }
  }

  /**
   * Defaults: the toolbar is shown, the browser is not modal, and the close label comes from the
   * galvera_cancel_text resource. The label stays "Cancel" when the view, context or resources are
   * unavailable. data must not be null, because data.getString and data.has are called on it
   * directly.
   */
  public void EXT_open_browser(JSONObject data)
  {
    boolean showToolbar = true;
    boolean modal = false;
    String closeLabel = "Cancel";
    if ((this.webAppView != null) && (this.webAppView.getContext() != null) && (this.webAppView.getContext().getResources() != null))
      closeLabel = this.webAppView.getContext().getResources().getString(R.string.galvera_cancel_text);
    String url = null;
    try
    {
      url = data.getString("url");
    }
    catch (Exception e)
    {
      GalveraLog.warning("Url missing from data, not opening browser!");
    }
    try
    {
      // "modal" only ever turns modal on, and "show_toolbar" only ever turns the toolbar off. All
      // three keys share one try block, so a non-boolean "modal" throws before show_toolbar and
      // close_label are read, and those keep their defaults.
      if ((data.has("modal")) && (data.getBoolean("modal")))
        modal = true;
      if ((data.has("show_toolbar")) && (!data.getBoolean("show_toolbar")))
        showToolbar = false;
      if (data.has("close_label"))
        closeLabel = data.getString("close_label");
    }
    catch (Exception e)
    {
      GalveraLog.error("Problems reading data: " + e.getMessage());
    }
    if (url != null)
    {
      // Stays -1 when "id" is absent or not an int. It is echoed in the response handed to
      // BrowserCallback so that the page can match the callback to its request.
      int id = -1;
      try
      {
        id = data.getInt("id");
      }
      catch (JSONException e)
      {
      }
      JSONObject response = new JSONObject();
      try
      {
        response.put("id", id);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      if (data.has("ensure_login"))
      {
        try
        {
          data.getBoolean("ensure_login");
        }
        catch (Exception e)
        {
          GalveraLog.warning("Should have fetched ensure_login -value, but couldn't");
        }
      }
      // Always opens the URL in a new activity.
      ViewLauncher.openUrlWithOptions(url, id, closeLabel, OpenType.NEW_ACTIVITY, showToolbar, modal, null, new BrowserCallback(this, response));
    }
  }

  /**
   * fullscreen defaults to true when the key is absent or unreadable. The change is applied only
   * while the current activity is a GalveraSocialActivity and the view exists; otherwise it is
   * silently ignored.
   */
  public void EXT_set_fullscreen(JSONObject data)
  {
    boolean fullscreen = true;
    if ((data != null) && (data.has("fullscreen")))
    {
      try
      {
        fullscreen = data.getBoolean("fullscreen");
      }
      catch (Exception e)
      {
        GalveraLog.error("Could not fetch fullscreen property from data");
      }
    }
    new StringBuilder("Fullscreen will be set to: ").append(fullscreen).toString();
    if ((GalveraActivityCallbacks.getCurrentActivity() != null) && ((GalveraActivityCallbacks.getCurrentActivity() instanceof GalveraSocialActivity)) && (this.webAppView != null))
      this.webAppView.setFullscreen(fullscreen);
  }

  /**
   * Logs every failing field separately, then checks the same conditions together. PlayStoreOpener
   * is posted to the main looper only when every numeric field is non-negative and both profile
   * and owner are non-null and valid. No reply is sent either way.
   */
  public void EXT_open_store(JSONObject data)
  {
    if (data != null)
    {
      data.toString();
      GameData game = new GameData(data);
      if (game.id < 0)
        GalveraLog.error("id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if (game.profileId < 0)
        GalveraLog.error("profile_id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if (game.userId < 0)
        GalveraLog.error("user_id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if (game.contentRating < 0)
        GalveraLog.error("content_rating IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if (game.videoCount < 0)
        GalveraLog.error("video_count IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if ((game.profile == null) || (!game.profile.isValid()))
        GalveraLog.error("profile IS NULL or IS NOT VALID, data won't evaluate as valid GameData!");
      if ((game.owner == null) || (!game.owner.isValid()))
        GalveraLog.error("owner IS NULL or IS NOT VALID, data won't evaluate as valid GameData!");
      boolean valid = (game.id >= 0) && (game.profileId >= 0) && (game.userId >= 0)
          && (game.contentRating >= 0) && (game.videoCount >= 0)
          && (game.profile != null) && (game.profile.isValid())
          && (game.owner != null) && (game.owner.isValid());
      if (valid)
      {
        PlayStoreOpener opener = new PlayStoreOpener(game);
        new Handler(Looper.getMainLooper()).post(opener);
      }
    }
  }

  public void EXT_select_image(JSONObject data)
  {
    double scale = 0.25D;
    int quality = 100;
    if (data.has("scale"))
    {
      try
      {
        scale = data.getDouble("scale");
      }
      catch (JSONException e)
      {
      }
    }
    if (data.has("quality"))
    {
      try
      {
        quality = data.getInt("quality");
      }
      catch (JSONException e)
      {
      }
    }
    ImageOptions options = new ImageOptions(scale, quality);
    WebAppImageCallback callback = new WebAppImageCallback(this);
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction("android.intent.action.GET_CONTENT");
    ActivityHelper.startActivityWithCallback(intent, new GalleryResultHandler(options, callback));
  }

  /**
   * Here "quality" is a fraction, not the integer that EXT_select_image takes; it defaults to 0.5.
   * data must not be null, because data.has is called on it directly.
   */
  public void EXT_take_photo(JSONObject data)
  {
    double scale = 0.25D;
    double quality = 0.5D;
    if (data.has("scale"))
    {
      try
      {
        scale = data.getDouble("scale");
      }
      catch (JSONException e)
      {
      }
    }
    if (data.has("quality"))
    {
      try
      {
        quality = data.getDouble("quality");
      }
      catch (JSONException e)
      {
      }
    }
    // Converts the fraction to a percentage, and the int cast truncates: 0.5 gives 50, and 0.999
    // gives 99, not 100.
    int qualityPercent = (int)(100.0D * quality);
    ImageOptions options = new ImageOptions(scale, qualityPercent);
    WebAppCameraImageCallback callback = new WebAppCameraImageCallback(this);
    // The shared static ImageUtils.counter is post-incremented, so successive captures in the same
    // process get different names, such as tmp_pic_N.jpg and then tmp_pic_N+1.jpg, and do not
    // overwrite an earlier photo.
    String fileName = "tmp_pic_" + ImageUtils.counter++ + ".jpg";
    Uri uri = Uri.fromFile(new File(FileStorage.getImagesDir() + "/" + fileName));
    uri.toString();
    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
    // The "output" extra asks the camera app to write the full image to this file.
    // ImagePickResultHandler receives the same file name so it can find the image later.
    intent.putExtra("output", uri);
    ActivityHelper.startActivityWithCallback(intent, new ImagePickResultHandler(fileName, options, callback));
  }

  /**
   * Replies even when no "bundle" was given; in that case installed stays false. The bundle name
   * is echoed under the key "url".
   */
  public void EXT_is_bundle_installed(JSONObject data)
  {
    String bundle = null;
    boolean installed = false;
    if ((data != null) && (data.has("bundle")))
    {
      try
      {
        bundle = data.getString("bundle");
      }
      catch (Exception e)
      {
        GalveraLog.error("Could not get bundle from data");
        return;
      }
    }
    if (bundle != null)
      installed = DeviceUtils.isPackageInstalled(bundle);
    JSONObject response = new JSONObject();
    try
    {
      // A null bundle removes the "url" key, so the reply is {"is_installed":false}.
      response.put("url", bundle);
      response.put("is_installed", installed);
    }
    catch (Exception e)
    {
      GalveraLog.error("Could not create response data");
      return;
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("is_bundle_installed", response);
  }

  /**
   * can_open is true when at least one activity resolves a VIEW intent for the parsed URI. No
   * reply is sent when "url" is missing or unreadable.
   */
  public void EXT_can_open_url(JSONObject data)
  {
    String url = null;
    boolean canOpen = false;
    if ((data != null) && (data.has("url")))
    {
      try
      {
        url = data.getString("url");
      }
      catch (Exception e)
      {
        GalveraLog.error("Could not fetch url");
      }
    }
    if (url != null)
    {
      List activities = ActivityHelper.queryActivities(new Intent("android.intent.action.VIEW", Uri.parse(url)));
      if ((activities != null) && (activities.size() > 0))
        canOpen = true;
      JSONObject response = new JSONObject();
      try
      {
        response.put("url", url);
        response.put("can_open", canOpen);
      }
      catch (Exception e)
      {
        GalveraLog.error("Could not create response data");
        return;
      }
      if (this.webAppView != null)
        this.webAppView.sendMessage("can_open_url", response);
    }
  }

  /**
   * Launches the package only after DeviceUtils.isPackageInstalled confirms it is installed. No
   * reply is sent.
   */
  public void EXT_start_bundle(JSONObject data)
  {
    String bundle = null;
    boolean installed = false;
    if ((data != null) && (data.has("bundle")))
    {
      try
      {
        bundle = data.getString("bundle");
      }
      catch (Exception e)
      {
        GalveraLog.error("Could not get bundle from data");
        return;
      }
    }
    if (bundle != null)
      installed = DeviceUtils.isPackageInstalled(bundle);
    if (installed)
      ActivityHelper.launchApp(bundle);
  }

  /**
   * The VIEW intent is started only if some activity resolves it, because starting an intent with
   * no handler throws ActivityNotFoundException. No reply is sent.
   */
  public void EXT_open_url(JSONObject data)
  {
    String url = null;
    if ((data != null) && (data.has("url")))
    {
      try
      {
        url = data.getString("url");
      }
      catch (Exception e)
      {
        GalveraLog.error("Could not get url from data");
        return;
      }
    }
    if (url != null)
    {
      Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
      List activities = ActivityHelper.queryActivities(intent);
      if ((activities != null) && (activities.size() > 0))
        ActivityHelper.startActivity(intent);
    }
  }

  /**
   * Builds an email intent and reports whether any activity can handle it. canSend stays false
   * when there is no current activity or it has no package manager.
   */
  public void EXT_can_send_mail()
  {
    MailMessage message = new MailMessage("foo@foo.com", "none", "none");
    Activity activity = GalveraActivityCallbacks.getCurrentActivity();
    Intent intent = MailIntents.createEmailIntent(message);
    PackageManager packageManager = null;
    boolean canSend = false;
    if (activity != null)
      packageManager = activity.getPackageManager();
    if (packageManager != null)
    {
      List activities = ActivityHelper.queryActivities(intent);
      if ((activities != null) && (activities.size() > 0))
        canSend = true;
    }
    JSONObject response = null;
    try
    {
      response = new JSONObject();
      response.put("can_send_mail", canSend);
    }
    catch (Exception e)
    {
      GalveraLog.error("Could not create response data");
    }
    if ((response != null) && (this.webAppView != null))
      this.webAppView.sendMessage("can_send_mail", response);
  }

  /**
   * Every field is optional and left null when absent. The mail intent is wrapped in a chooser,
   * and the result goes to MailCallback through AClosure. Any exception, including a null data, is
   * logged, and nothing is sent.
   */
  public void EXT_send_mail(JSONObject data)
  {
    try
    {
      String recipients = null;
      if (data.has("recipients"))
        recipients = data.getString("recipients");
      String subject = null;
      if (data.has("subject"))
        subject = data.getString("subject");
      String body = null;
      if (data.has("body"))
        body = data.getString("body");
      String ccRecipients = null;
      if (data.has("cc_recipients"))
        ccRecipients = data.getString("cc_recipients");
      String bccRecipients = null;
      if (data.has("bcc_recipients"))
        bccRecipients = data.getString("bcc_recipients");
      MailMessage message = new MailMessage(recipients, subject, body, ccRecipients, bccRecipients);
      MailCallback callback = new MailCallback(this);
      Intent intent = Intent.createChooser(MailIntents.createEmailIntent(message), "Choose an Email client :");
      ActivityHelper.startActivityWithCallback(intent, new AClosure(callback));
      return;
    }
    catch (Exception e)
    {
      GalveraLog.error("Could not send email!");
    }
  }

  /**
   * Reads "text"; a payload without it is logged as an invalid log event.
   */
  public void EXT_log(JSONObject data)
  {
    try
    {
      String text = data.getString("text");
      new StringBuilder("JSLOG: ").append(text).toString();
      return;
    }
    catch (JSONException e)
    {
      GalveraLog.error("Invalid log event received!");
    }
  }

  /**
   * The service name is echoed in the response carried by ConnectionCallback. If "service" is
   * missing, connectService is still called with null, and the response has no "service" key.
   */
  public void EXT_add_connection(JSONObject data)
  {
    String service = null;
    try
    {
      service = data.getString("service");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    JSONObject response = new JSONObject();
    try
    {
      response.put("service", service);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    AccountManager.connectService(service, new ConnectionCallback(this, response));
  }

  /**
   * The String overload forwards with null; the JSON overload ignores its payload.
   */
  public void EXT_reset_identifier(String data)
  {
    EXT_reset_identifier((JSONObject)null);
  }

  public void EXT_reset_identifier(JSONObject data)
  {
    AccountManager.resetVerification();
  }

  /**
   * Only when logged in: the account's user data is replaced wholesale by a UserData built from
   * the payload, then AccountManager.persist is called. The call is ignored while logged out, and
   * no reply is sent.
   */
  public void EXT_update_user_info(JSONObject data)
  {
    if (AccountManager.isLoggedIn())
    {
      Account account = AccountManager.getCurrent();
      account.user = new UserData(data);
      AccountManager.persist();
    }
  }

  /**
   * Both payload types lead to the argument-free check.
   */
  public void EXT_can_send_mail(String data)
  {
    EXT_can_send_mail();
  }

  public void EXT_can_send_mail(JSONObject data)
  {
    EXT_can_send_mail();
  }

  public void EXT_get_supported_shares(String data)
  {
    EXT_get_supported_shares((JSONObject)null);
  }

  /**
   * Always reports both mail and sms as supported; nothing about the device is checked.
   */
  public void EXT_get_supported_shares(JSONObject data)
  {
    JSONObject response = new JSONObject();
    try
    {
      response.put("mail", true);
      response.put("sms", true);
    }
    catch (Exception e)
    {
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("get_supported_shares", response);
  }

  public void EXT_deauthorize_user(String data)
  {
    EXT_deauthorize_user((JSONObject)null);
  }

  /**
   * Sends no reply of its own. The page hears of the logout through onLogout when this instance is
   * registered as a LogoutListener.
   */
  public void EXT_deauthorize_user(JSONObject data)
  {
    AccountManager.logout();
  }

  public void EXT_authorized_user(String data)
  {
    EXT_authorized_user((JSONObject)null);
  }

  /**
   * There are three outcomes. Logged in: the account JSON is sent right away, then verification is
   * checked. Logged out with "fetch" true: the reply waits for AccountManager.whenLoggedIn, with
   * "create" passed on. Otherwise an empty object is sent. create and fetch default to false, and
   * if reading "create" throws, fetch also stays false.
   */
  public void EXT_authorized_user(JSONObject data)
  {
    boolean create = false;
    boolean fetch = false;
    if (data != null)
    {
      try
      {
        create = (data.has("create")) && (data.getBoolean("create"));
        fetch = (data.has("fetch")) && (data.getBoolean("fetch"));
      }
      catch (Exception e)
      {
      }
    }
    if (AccountManager.isLoggedIn())
    {
      if (this.webAppView != null)
        this.webAppView.sendMessage("authorized_user", AccountManager.getCurrent().toJson());
      AccountManager.checkVerified();
      return;
    }
    if (fetch)
    {
      AccountManager.whenLoggedIn(create, new AuthorizedUserListener(this));
      return;
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("authorized_user", new JSONObject());
  }

  /**
   * reload defaults to true. A logged-out user gets {"error":"not logged in"}. With reload false
   * and cached connections, the answer is given at once from account.connections. Otherwise GET
   * /me/connections is issued, and ConnectionsCallback receives the account and this listener.
   * data must not be null, because data.has is called on it directly.
   */
  public void EXT_list_connections(JSONObject data)
  {
    boolean reload = true;
    if (data.has("reload"))
    {
      try
      {
        reload = data.getBoolean("reload");
      }
      catch (JSONException e)
      {
        reload = true;
      }
    }
    Account account = AccountManager.getCurrent();
    if (account == null)
    {
      JSONObject response = new JSONObject();
      try
      {
        response.put("error", "not logged in");
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      if (this.webAppView != null)
        this.webAppView.sendMessage("connection_list", response);
      return;
    }
    ConnectionsListener callback = new ConnectionListCallback(this);
    if ((!reload) && (account.connections != null))
    {
      callback.onSuccess(account.connections);
      return;
    }
    HttpHelper.executeWithEntity(HttpMethod.GET, "/me/connections", (HttpEntity)null, new ConnectionsCallback(account, callback));
  }

  /**
   * Passes an empty object, so reload takes its default of true and the list is always fetched
   * again.
   */
  public void EXT_list_connections(String data)
  {
    EXT_list_connections(new JSONObject());
  }

  /**
   * Starts the account auth flow, and the result goes to UserAuthorizationListener; the payload is
   * ignored.
   */
  public void EXT_authorize_user(String data)
  {
    AccountManager.startAuthFlow(new UserAuthorizationListener(this));
  }

  /**
   * The whole payload goes to the video player unchanged, in a new activity.
   */
  public void EXT_play_video(JSONObject data)
  {
    ViewLauncher.openVideoPlayer(data, OpenType.NEW_ACTIVITY, new VideoUpdateResultHandler(this));
  }

  /**
   * path defaults to the configured default path and is overridden by "path". If the social
   * activity is already open, it is reused (CURRENT_ACTIVITY); otherwise OLD_OR_NEW_ACTIVITY is
   * used.
   */
  public void EXT_open_galvera(JSONObject data)
  {
    String path = Config.getConfigValue("kGalveraDefaultPathKey");
    if ((data != null) && (data.has("path")))
    {
      try
      {
        path = data.getString("path");
      }
      catch (Exception e)
      {
        GalveraLog.error("Path not found in open data");
      }
    }
    OpenType openType = OpenType.OLD_OR_NEW_ACTIVITY;
    if (ActivityHelper.isSocialActivityOpen())
      openType = OpenType.CURRENT_ACTIVITY;
    ViewLauncher.openSocial(path, openType, new GalveraActionResultHandler(this));
  }

  /**
   * Opens the editor only when a session id can be read; the id is not checked against
   * SessionManager first.
   */
  public void EXT_open_editor_with_session(JSONObject data)
  {
    if ((data != null) && (data.has("id")))
    {
      String sessionId = null;
      try
      {
        sessionId = data.getString("id");
      }
      catch (Exception e)
      {
        GalveraLog.error("Could not fetch sessionId from data");
      }
      if (sessionId != null)
        ViewLauncher.openVideoEditor(sessionId, OpenType.NEW_ACTIVITY, new OldOrNewActivityResultHandler(this));
    }
  }

  /**
   * Refreshes prefetched data, and the result goes to PrefetchCallback; the payload is ignored.
   */
  public void EXT_prefetch(String data)
  {
    PrefetchManager.refreshWithCallback(new PrefetchCallback(this));
  }

  /**
   * The target is the configured social-network base URL joined with the lower-cased enum name;
   * for example, FACEBOOK adds "facebook". The page is opened in a new activity, and the result
   * goes to SocialLoginResultHandler.
   */
  public void openOauthFlow(SocialNetwork network)
  {
    ViewLauncher.openUrl(HttpHelper.joinUrl(Config.getConfigValue("kGalveraSocnetURLKey"), network.name().toLowerCase()), OpenType.NEW_ACTIVITY, false, true, new SocialLoginResultHandler(this, network));
  }

  /**
   * type, access_token and permissions are read in one try, so a failure leaves every later value
   * null.
   */
  public void EXT_social_network_ensure_permissions(JSONObject data)
  {
    String accessToken = null;
    String[] permissions = null;
    String type = null;
    try
    {
      type = data.getString("type");
      accessToken = data.getString("access_token");
      JSONArray permissionList = data.getJSONArray("permissions");
      permissions = new String[permissionList.length()];
      for (int i = 0; i < permissionList.length(); i++)
        permissions[i] = permissionList.getString(i);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    SocialNetwork network = SocialNetwork.fromString(type);
    // Networks other than FACEBOOK get an error on "social_network_ensure_permissions:<network>".
    if (network != SocialNetwork.FACEBOOK)
    {
      JSONObject response = new JSONObject();
      try
      {
        response.put("error", "esuring permissions not supported for " + network.toString());
      }
      catch (JSONException e)
      {
      }
      if (this.webAppView != null)
        this.webAppView.sendMessage("social_network_ensure_permissions:" + network.name().toLowerCase(), response);
      return;
    }
    if (!GalveraFacebook.isFacebookSdkAvailable())
    {
      JSONObject response = new JSONObject();
      try
      {
        response.put("sdk", false);
        response.put("error", "Facebook sdk not installed");
      }
      catch (JSONException e)
      {
      }
      if (this.webAppView != null)
        this.webAppView.sendMessage("social_network_ensure_permissions:" + network.name().toLowerCase(), response);
    }
    // The original payload and the network are handed to SocialPermissionsCallback together with
    // the permission request.
    GalveraFacebook.startPermissionsRequest(accessToken, permissions, new SocialPermissionsCallback(this, data, network));
  }

  /**
   * Returns silently if "type" is missing. Facebook uses native login only when the SDK is
   * available, and the callback carries {"type": type}. Any other network, or Facebook without the
   * SDK, goes through the web OAuth flow in openOauthFlow.
   */
  public void EXT_social_network_login(JSONObject data)
  {
    String type = null;
    try
    {
      type = data.getString("type");
    }
    catch (JSONException e)
    {
    }
    if (type == null)
      return;
    SocialNetwork network = SocialNetwork.fromString(type);
    JSONObject response = new JSONObject();
    try
    {
      response.put("type", type);
      SocialLoginCallback callback = new SocialLoginCallback(this, response);
      if ((network == SocialNetwork.FACEBOOK) && (GalveraFacebook.isFacebookSdkAvailable()))
      {
        GalveraFacebook.startLogin(callback);
        return;
      }
      openOauthFlow(network);
      return;
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Dropping these references makes later calls skip their sends. Runnables already posted see
   * whatever fields remain.
   */
  public void destroy()
  {
    this.webAppView = null;
    this.actionListData = null;
    this.sidemenuItems = null;
    if (this.topbarData != null)
    {
      // The field is cleared while this instance holds the TopBarConfig's monitor, so it waits for
      // any code synchronized on that same object.
      synchronized (this.topbarData)
      {
        this.topbarData = null;
      }
    }
  }

  /**
   * Does nothing when there is no view context, or when "text" is missing or empty. Before
   * Honeycomb the plain setText call is used; on later versions a plain-text ClipData labelled
   * "text" becomes the primary clip.
   */
  public void EXT_copy_to_clipboard(JSONObject data)
  {
    if ((this.webAppView == null) || (this.webAppView.getContext() == null))
      return;
    ClipboardManager clipboard = (ClipboardManager)this.webAppView.getContext().getSystemService("clipboard");
    String text = "";
    try
    {
      text = data.getString("text");
    }
    catch (JSONException e)
    {
    }
    if (text.length() == 0)
      return;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      clipboard.setText(text);
      return;
    }
    clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
  }
}
