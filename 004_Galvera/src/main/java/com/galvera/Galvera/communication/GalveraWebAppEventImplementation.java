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
  NativeOverlayView webAppView = null;
  ActionList actionListData = null;
  ArrayList sidemenuItems = null;

  TopBarConfig topbarData = null;

  public GalveraWebAppEventImplementation(NativeOverlayView paramNativeOverlayView)
  {
    this.webAppView = paramNativeOverlayView;
  }

  public void onOpen(EditSession paramRecordingSession)
  {
  }

  public void onClose(EditSession paramRecordingSession)
  {
  }

  public void onClean(EditSession paramRecordingSession)
  {
  }

  public boolean onError(Exception paramException)
  {
    return false;
  }

  public void onRecordingStarted(EditSession paramRecordingSession)
  {
  }

  public void onRecordingStopped(EditSession paramRecordingSession)
  {
  }

  public void onUpdate(EditSession paramRecordingSession)
  {
    if (this.webAppView != null)
      this.webAppView.sendMessage("session:" + paramRecordingSession.sessionId, paramRecordingSession.toPublicJson());
  }

  public boolean onLogin(Account paramAccount)
  {
    if (this.webAppView != null)
      this.webAppView.sendMessage("account_store_did_change", paramAccount.toJson());
    return false;
  }

  public void onUploadStarted(UploadSession paramUploadSession)
  {
  }

  public void onUploadCompleted(UploadSession paramUploadSession)
  {
  }

  public void onUploadProgress(UploadSession paramUploadSession)
  {
  }

  public void onItemUploadStarted(UploadItem paramUploadItem)
  {
  }

  public void onItemUploadCompleted(UploadItem paramUploadItem)
  {
  }

  public void onItemUploadProgress(UploadItem paramUploadItem)
  {
  }

  public void onUploadFailed(UploadSession paramUploadSession, Exception paramException)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("error", paramException.getMessage());
    }
    catch (JSONException localJSONException)
    {
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("session_upload_error:" + paramUploadSession.sessionInfo.sessionId, localJSONObject);
  }

  public void onItemUploadFailed(UploadItem paramUploadItem, Exception paramException)
  {
  }

  public void onUploadSessionReceived(UploadSession paramUploadSession)
  {
    try
    {
      if (this.webAppView != null)
        this.webAppView.sendMessage("session_video_info:" + paramUploadSession.sessionInfo.sessionId, paramUploadSession.sessionData.getJson().getJSONObject("video"));
      return;
    }
    catch (Exception localException)
    {
    }
  }

  public boolean onLogout(Account paramAccount)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("error", "not authorized");
    }
    catch (JSONException localJSONException)
    {
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("account_store_did_change", localJSONObject);
    return false;
  }

  public void onTestsLoaded()
  {
    if (this.webAppView != null)
      this.webAppView.sendMessage("ab_tests_loaded", new JSONObject());
  }

  public void EXT_ab_status(JSONObject paramJSONObject)
  {
    try
    {
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("loading", AbTestManager.isLoaded());
      localJSONObject.put("tests", Utils.toJson(AbTestManager.getSelections()));
      if (this.webAppView != null)
        this.webAppView.sendMessage("ab_status", localJSONObject);
      return;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }

  public void EXT_ab_test(JSONObject paramJSONObject)
  {
    try
    {
      String str1 = paramJSONObject.getString("test");
      String str2 = AbTestManager.resolveVariant(str1);
      JSONObject localJSONObject = new JSONObject();
      localJSONObject.put("selection", str2);
      localJSONObject.put("test", str1);
      if (this.webAppView != null)
        this.webAppView.sendMessage("ab_test_" + str1, localJSONObject);
      return;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }

  public void EXT_ab_convert(JSONObject paramJSONObject)
  {
    try
    {
      AbTestManager.recordConversion(paramJSONObject.getString("test"));
      return;
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
  }

  public void EXT_list_sessions(String paramString)
  {
    ArrayList localArrayList = SessionManager.getSortedSessions();
    JSONArray localJSONArray = new JSONArray();
    Iterator localIterator = localArrayList.iterator();
    while (localIterator.hasNext())
      localJSONArray.put(((EditSession)localIterator.next()).toPublicJson());
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("sessions", localJSONArray);
    }
    catch (JSONException localJSONException)
    {
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("session_list", localJSONObject);
  }

  public void EXT_lookup_session(JSONObject paramJSONObject)
  {
    try
    {
      if ((paramJSONObject != null) && (paramJSONObject.has("id")))
      {
        String str = paramJSONObject.getString("id");
        EditSession localRecordingSession = SessionManager.getSession(str);
        if (localRecordingSession != null)
        {
          if (this.webAppView != null)
            this.webAppView.sendMessage("session:" + str, localRecordingSession.toPublicJson());
        }
        else
        {
          JSONObject localJSONObject = new JSONObject();
          localJSONObject.put("id", str);
          localJSONObject.put("error", "not found");
          if (this.webAppView != null)
            this.webAppView.sendMessage("session:" + str, localJSONObject);
          return;
        }
      }
      return;
    }
    catch (JSONException localJSONException)
    {
    }
  }

  public void EXT_session_thumbnail_url(JSONObject paramJSONObject)
  {
    try
    {
      if ((paramJSONObject != null) && (paramJSONObject.has("id")))
      {
        String str1 = paramJSONObject.getString("id");
        EditSession localRecordingSession = SessionManager.getSession(str1);
        if (localRecordingSession == null)
        {
          JSONObject localJSONObject3 = new JSONObject();
          localJSONObject3.put("id", str1);
          localJSONObject3.put("error", "not found");
          if (this.webAppView != null)
            this.webAppView.sendMessage("session_thumbnail_error:" + str1, localJSONObject3);
        }
        else
        {
          ArrayList localArrayList = localRecordingSession.getItems(TrackType.THUMBNAIL);
          String str2 = localArrayList.isEmpty() ? null : (String)localArrayList.get(localArrayList.size() - 1);
          if (str2 == null)
            return;
          String str3 = Utils.base64Encode(FileStorage.readBytes(str2));
          JSONObject localJSONObject1 = new JSONObject();
          localJSONObject1.put("id", str1);
          localJSONObject1.put("thumbnail_url", "data:image/jpg;base64, " + str3);
          if (this.webAppView != null)
            this.webAppView.sendMessage("session_thumbnail:" + str1, localJSONObject1);
        }
      }
      return;
    }
    catch (JSONException localJSONException)
    {
    }
  }

  public void EXT_update_session(JSONObject paramJSONObject)
  {
    try
    {
      if ((paramJSONObject != null) && (paramJSONObject.has("id")))
      {
        String str1 = paramJSONObject.getString("id");
        boolean bool = paramJSONObject.getBoolean("persist");
        JSONObject localJSONObject1 = paramJSONObject.getJSONObject("data");
        JSONObject localJSONObject2 = localJSONObject1.getJSONObject("client_metadata");
        EditSession localRecordingSession = SessionManager.getSession(str1);
        if (localRecordingSession != null)
        {
          localRecordingSession.persist = bool;
          localRecordingSession.mergeClientMetadata(localJSONObject2);
          if (this.webAppView != null)
            this.webAppView.sendMessage("session:" + str1, localRecordingSession.toPublicJson());
        }
        else
        {
          JSONObject localJSONObject3 = new JSONObject();
          localJSONObject3.put("id", str1);
          localJSONObject3.put("error", "not found");
          if (this.webAppView != null)
            this.webAppView.sendMessage("session:" + str1, localJSONObject3);
          return;
        }
      }
      return;
    }
    catch (JSONException localJSONException)
    {
    }
  }

  public void EXT_upload_session(JSONObject paramJSONObject)
  {
    new StringBuilder("upload_session: ").append(paramJSONObject.toString()).toString();
    try
    {
      if ((paramJSONObject != null) && (paramJSONObject.has("id")))
      {
        String str = paramJSONObject.getString("id");
        EditSession localRecordingSession = null;
        localRecordingSession = SessionManager.getSession(str);
        if ((localRecordingSession != null) && (localRecordingSession.status != EditSession.SessionState.UPLOADING))
          localRecordingSession.upload.startSession();
      }
      return;
    }
    catch (JSONException localJSONException)
    {
    }
  }

  public void EXT_responds_to(JSONObject paramJSONObject)
  {
    if ((paramJSONObject != null) && (paramJSONObject.has("selectors")))
    {
      JSONArray localJSONArray = null;
      JSONObject localJSONObject = new JSONObject();
      try
      {
        localJSONArray = paramJSONObject.getJSONArray("selectors");
      }
      catch (Exception localException3)
      {
        GalveraLog.error("Could not find required property in JSON");
      }
      if ((localJSONArray != null) && (localJSONArray.length() > 0))
      {
        String str1 = null;
        for (int i = 0; i < localJSONArray.length(); i++)
        {
          try
          {
            str1 = localJSONArray.getString(i);
          }
          catch (Exception localException1)
          {
            GalveraLog.error("Could not fetch selector name from array");
          }
          if (str1 != null)
          {
            new StringBuilder("CHECKING SELECTOR: ").append(str1).toString();
            // A selector is supported when a public EXT_<selector> method exists
            Method[] arrayOfMethod = getClass().getMethods();
            boolean bool = false;
            Method[] arrayOfMethod2 = arrayOfMethod;
            int j = arrayOfMethod.length;
            for (int k = 0; k < j; k++)
            {
              Method localMethod = arrayOfMethod2[k];
              if (localMethod.getName().equals("EXT_" + str1))
              {
                bool = true;
                break;
              }
            }
            try
            {
              localJSONObject.put(str1, bool);
            }
            catch (Exception localException2)
            {
              GalveraLog.error("Problems adding selector to response");
            }
          }
          str1 = null;
        }
        localJSONObject.toString();
        if (this.webAppView != null)
          this.webAppView.sendMessage("responds_to", localJSONObject);
      }
    }
  }

  public void EXT_show_action_list(JSONObject paramJSONObject)
  {
    if (paramJSONObject != null)
    {
      paramJSONObject.toString();
      this.actionListData = new ActionList(paramJSONObject);
      if ((this.actionListData.index >= 0) && (this.actionListData.title != null) && (this.actionListData.items != null))
        new Handler(Looper.getMainLooper()).post(new ShowActionListRunnable(this));
    }
  }

  public void EXT_sidemenu_data(JSONArray paramJSONArray)
  {
    if (paramJSONArray != null)
    {
      paramJSONArray.toString();
      this.sidemenuItems = new ArrayList();
      for (int i = 0; i < paramJSONArray.length(); i++)
      {
        JSONObject localJSONObject = null;
        try
        {
          localJSONObject = (JSONObject)paramJSONArray.get(i);
        }
        catch (Exception localException)
        {
          GalveraLog.error("Something went wrong while getting next index: " + localException.getMessage());
        }
        if (localJSONObject != null)
        {
          SideMenuItem localSideMenuItem = new SideMenuItem(localJSONObject);
          if ((localSideMenuItem.text != null) && (localSideMenuItem.id != null))
            this.sidemenuItems.add(localSideMenuItem);
        }
      }
      new Handler(Looper.getMainLooper()).post(new WebAppLoadRunnable(this));
    }
  }

  public void EXT_close_webview(JSONObject paramJSONObject)
  {
    Galvera.hideGalvera();
  }

  public void EXT_sidemenu_toggle(JSONObject paramJSONObject)
  {
    if (this.webAppView != null)
      this.webAppView.toggleSideMenu();
  }

  public void EXT_show_native_overlay(JSONObject paramJSONObject)
  {
    if ((paramJSONObject != null) && (paramJSONObject.has("visible")))
    {
      boolean bool;
      try
      {
        bool = paramJSONObject.getBoolean("visible");
      }
      catch (Exception localException)
      {
        GalveraLog.info("Native overlay data is broken");
        return;
      }
      if (!bool)
      {
        this.webAppView.hideSideMenuButton();
        return;
      }
      this.webAppView.showSideMenuButton();
    }
  }

  public void EXT_topbar_data(JSONObject paramJSONObject)
  {
    if (paramJSONObject != null)
    {
      paramJSONObject.toString();
      this.topbarData = new TopBarConfig(paramJSONObject);
      if (this.topbarData != null)
        new Handler(Looper.getMainLooper()).post(new TopBarRunnable(this));
    }
  }

  public void EXT_show_native_topbar(JSONObject paramJSONObject)
  {
    if ((paramJSONObject != null) && (paramJSONObject.has("visible")))
    {
      boolean bool;
      double d;
      try
      {
        bool = paramJSONObject.getBoolean("visible");
        d = 0.0D;
      }
      catch (Exception localException1)
      {
        return;
      }
      try
      {
        d = paramJSONObject.getDouble("animation_duration");
      }
      catch (Exception localException2)
      {
      }
      if (d > 0.0D)
      {
        if (!bool)
        {
          this.webAppView.setTopBarProgress(d);
          return;
        }
        this.webAppView.setTopBarHeight(d);
        return;
      }
      if (!bool)
      {
        this.webAppView.hideTopBar();
        return;
      }
      this.webAppView.showTopBar();
    }
  }

  public void EXT_pong(JSONObject paramJSONObject)
  {
    EXT_pong((String)null);
  }

  public void EXT_pong(String paramString)
  {
    if (this.webAppView != null)
      this.webAppView.closeController();
  }

  public void EXT_wifi_status(String paramString)
  {
    boolean bool = DeviceUtils.isWifiConnected();
    JSONObject localJSONObject = null;
    try
    {
      localJSONObject = new JSONObject();
      localJSONObject.put("status", bool);
    }
    catch (Exception localException)
    {
      GalveraLog.error("Error while creating response: " + localException.getMessage());
    }
    if ((localJSONObject != null) && (this.webAppView != null))
      this.webAppView.sendMessage("wifi_status", localJSONObject);
  }

  public void EXT_connection_status(String paramString)
  {
    String str = DeviceUtils.getNetworkType();
    JSONObject localJSONObject = null;
    try
    {
      localJSONObject = new JSONObject();
      localJSONObject.put("status", str);
    }
    catch (Exception localException)
    {
      GalveraLog.error("Error while creating response: " + localException.getMessage());
    }
    if ((localJSONObject != null) && (this.webAppView != null))
      this.webAppView.sendMessage("connection_status", localJSONObject);
  }

  public void EXT_list_sessions(Object paramObject)
  {
    if (paramObject != null)
      paramObject.toString();
  }

  public void EXT_send_analytics_event(JSONObject paramJSONObject)
  {
    if (paramJSONObject != null)
    {
      paramJSONObject.toString();
      if ((paramJSONObject.has("path")) && (paramJSONObject.has("events")))
      {
        String str1;
        JSONArray localJSONArray;
        try
        {
          str1 = paramJSONObject.getString("path");
          localJSONArray = paramJSONObject.getJSONArray("events");
        }
        catch (Exception localException2)
        {
          GalveraLog.error("Error fetching basic data for event: " + localException2.getMessage());
          return;
        }
        if ((str1 != null) && (localJSONArray != null) && (localJSONArray.length() > 0))
        {
          ArrayList localArrayList = new ArrayList();
          for (int i = 0; i < localJSONArray.length(); i++)
          {
            JSONObject localJSONObject = null;
            try
            {
              localJSONObject = localJSONArray.getJSONObject(i);
            }
            catch (Exception localException)
            {
              GalveraLog.error("Error while getting event data: " + localException.getMessage());
            }
            if (localJSONObject != null)
            {
              new StringBuilder("Creating event from data: ").append(localJSONObject.toString()).toString();
              localArrayList.add(new AnalyticsEvent(localJSONObject));
            }
            else
            {
              GalveraLog.error("Event data is NULL");
            }
          }
          if ((str1 != null) && (localArrayList.size() > 0))
          {
            new StringBuilder("Sending ").append(localArrayList.size()).append(" event(s) to path: ").append(str1).toString();
            AnalyticsEventQueue.queueEvents(str1, localArrayList);
          }
        }
      }
    }
  }

  public void EXT_open_browser(JSONObject paramJSONObject)
  {
    boolean bool1 = true;
    boolean bool2 = false;
    String str1 = "Cancel";
    if ((this.webAppView != null) && (this.webAppView.getContext() != null) && (this.webAppView.getContext().getResources() != null))
      str1 = this.webAppView.getContext().getResources().getString(R.string.galvera_cancel_text);
    String str2 = null;
    try
    {
      str2 = paramJSONObject.getString("url");
    }
    catch (Exception localException1)
    {
      GalveraLog.warning("Url missing from data, not opening browser!");
    }
    try
    {
      if ((paramJSONObject.has("modal")) && (paramJSONObject.getBoolean("modal")))
        bool2 = true;
      if ((paramJSONObject.has("show_toolbar")) && (!paramJSONObject.getBoolean("show_toolbar")))
        bool1 = false;
      if (paramJSONObject.has("close_label"))
        str1 = paramJSONObject.getString("close_label");
    }
    catch (Exception localException2)
    {
      GalveraLog.error("Problems reading data: " + localException2.getMessage());
    }
    if (str2 != null)
    {
      int i = -1;
      try
      {
        i = paramJSONObject.getInt("id");
      }
      catch (JSONException localJSONException1)
      {
      }
      JSONObject localJSONObject = new JSONObject();
      try
      {
        localJSONObject.put("id", i);
      }
      catch (JSONException localJSONException2)
      {
        localJSONException2.printStackTrace();
      }
      if (paramJSONObject.has("ensure_login"))
      {
        try
        {
          paramJSONObject.getBoolean("ensure_login");
        }
        catch (Exception localException3)
        {
          GalveraLog.warning("Should have fetched ensure_login -value, but couldn't");
        }
      }
      ViewLauncher.openUrlWithOptions(str2, i, str1, OpenType.NEW_ACTIVITY, bool1, bool2, null, new BrowserCallback(this, localJSONObject));
    }
  }

  public void EXT_set_fullscreen(JSONObject paramJSONObject)
  {
    boolean bool = true;
    if ((paramJSONObject != null) && (paramJSONObject.has("fullscreen")))
    {
      try
      {
        bool = paramJSONObject.getBoolean("fullscreen");
      }
      catch (Exception localException)
      {
        GalveraLog.error("Could not fetch fullscreen property from data");
      }
    }
    new StringBuilder("Fullscreen will be set to: ").append(bool).toString();
    if ((GalveraActivityCallbacks.getCurrentActivity() != null) && ((GalveraActivityCallbacks.getCurrentActivity() instanceof GalveraSocialActivity)) && (this.webAppView != null))
      this.webAppView.setFullscreen(bool);
  }

  public void EXT_open_store(JSONObject paramJSONObject)
  {
    if (paramJSONObject != null)
    {
      paramJSONObject.toString();
      GameData localGameData = new GameData(paramJSONObject);
      GameData localGameData2 = localGameData;
      GameData localGameData1 = localGameData;
      if (localGameData.id < 0)
        GalveraLog.error("id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if (localGameData1.profileId < 0)
        GalveraLog.error("profile_id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if (localGameData1.userId < 0)
        GalveraLog.error("user_id IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if (localGameData1.contentRating < 0)
        GalveraLog.error("content_rating IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if (localGameData1.videoCount < 0)
        GalveraLog.error("video_count IS MISSING FROM GAMEDATA, data won't evaluate as valid GameData!");
      if ((localGameData1.profile == null) || (!localGameData1.profile.isValid()))
        GalveraLog.error("profile IS NULL or IS NOT VALID, data won't evaluate as valid GameData!");
      if ((localGameData1.owner == null) || (!localGameData1.owner.isValid()))
        GalveraLog.error("owner IS NULL or IS NOT VALID, data won't evaluate as valid GameData!");
      boolean bool = (localGameData1.id >= 0) && (localGameData1.profileId >= 0) && (localGameData1.userId >= 0)
          && (localGameData1.contentRating >= 0) && (localGameData1.videoCount >= 0)
          && (localGameData1.profile != null) && (localGameData1.profile.isValid())
          && (localGameData1.owner != null) && (localGameData1.owner.isValid());
      if (bool)
      {
        PlayStoreOpener localPlayStoreOpener = new PlayStoreOpener(localGameData2);
        new Handler(Looper.getMainLooper()).post(localPlayStoreOpener);
      }
    }
  }

  public void EXT_select_image(JSONObject paramJSONObject)
  {
    double d = 0.25D;
    int i = 100;
    if (paramJSONObject.has("scale"))
    {
      try
      {
        d = paramJSONObject.getDouble("scale");
      }
      catch (JSONException localJSONException1)
      {
      }
    }
    if (paramJSONObject.has("quality"))
    {
      try
      {
        i = paramJSONObject.getInt("quality");
      }
      catch (JSONException localJSONException2)
      {
      }
    }
    ImageOptions localImageOptions = new ImageOptions(d, i);
    WebAppImageCallback localImagePickCallback = new WebAppImageCallback(this);
    Intent localIntent = new Intent();
    localIntent.setType("image/*");
    localIntent.setAction("android.intent.action.GET_CONTENT");
    ActivityHelper.startActivityWithCallback(localIntent, new GalleryResultHandler(localImageOptions, localImagePickCallback));
  }

  public void EXT_take_photo(JSONObject paramJSONObject)
  {
    double d1 = 0.25D;
    double d2 = 0.5D;
    if (paramJSONObject.has("scale"))
    {
      try
      {
        d1 = paramJSONObject.getDouble("scale");
      }
      catch (JSONException localJSONException1)
      {
      }
    }
    if (paramJSONObject.has("quality"))
    {
      try
      {
        d2 = paramJSONObject.getDouble("quality");
      }
      catch (JSONException localJSONException2)
      {
      }
    }
    int i = (int)(100.0D * d2);
    ImageOptions localImageOptions = new ImageOptions(d1, i);
    WebAppImageCallbackAlt localCameraCallback = new WebAppImageCallbackAlt(this);
    String str = "tmp_pic_" + ImageUtils.counter++ + ".jpg";
    Uri localUri = Uri.fromFile(new File(FileStorage.getImagesDir() + "/" + str));
    localUri.toString();
    Intent localIntent = new Intent("android.media.action.IMAGE_CAPTURE");
    localIntent.putExtra("output", localUri);
    ActivityHelper.startActivityWithCallback(localIntent, new ImagePickResultHandler(str, localImageOptions, localCameraCallback));
  }

  public void EXT_is_bundle_installed(JSONObject paramJSONObject)
  {
    String str = null;
    boolean bool = false;
    if ((paramJSONObject != null) && (paramJSONObject.has("bundle")))
    {
      try
      {
        str = paramJSONObject.getString("bundle");
      }
      catch (Exception localException1)
      {
        GalveraLog.error("Could not get bundle from data");
        return;
      }
    }
    if (str != null)
      bool = DeviceUtils.isPackageInstalled(str);
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("url", str);
      localJSONObject.put("is_installed", bool);
    }
    catch (Exception localException2)
    {
      GalveraLog.error("Could not create response data");
      return;
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("is_bundle_installed", localJSONObject);
  }

  public void EXT_can_open_url(JSONObject paramJSONObject)
  {
    String str = null;
    boolean bool = false;
    if ((paramJSONObject != null) && (paramJSONObject.has("url")))
    {
      try
      {
        str = paramJSONObject.getString("url");
      }
      catch (Exception localException1)
      {
        GalveraLog.error("Could not fetch url");
      }
    }
    if (str != null)
    {
      List localList = ActivityHelper.queryActivities(new Intent("android.intent.action.VIEW", Uri.parse(str)));
      if ((localList != null) && (localList.size() > 0))
        bool = true;
      JSONObject localJSONObject = new JSONObject();
      try
      {
        localJSONObject.put("url", str);
        localJSONObject.put("can_open", bool);
      }
      catch (Exception localException2)
      {
        GalveraLog.error("Could not create response data");
        return;
      }
      if (this.webAppView != null)
        this.webAppView.sendMessage("can_open_url", localJSONObject);
    }
  }

  public void EXT_start_bundle(JSONObject paramJSONObject)
  {
    String str = null;
    boolean bool = false;
    if ((paramJSONObject != null) && (paramJSONObject.has("bundle")))
    {
      try
      {
        str = paramJSONObject.getString("bundle");
      }
      catch (Exception localException)
      {
        GalveraLog.error("Could not get bundle from data");
        return;
      }
    }
    if (str != null)
      bool = DeviceUtils.isPackageInstalled(str);
    if (bool)
      ActivityHelper.launchApp(str);
  }

  public void EXT_open_url(JSONObject paramJSONObject)
  {
    String str = null;
    if ((paramJSONObject != null) && (paramJSONObject.has("url")))
    {
      try
      {
        str = paramJSONObject.getString("url");
      }
      catch (Exception localException)
      {
        GalveraLog.error("Could not get url from data");
        return;
      }
    }
    if (str != null)
    {
      Intent localIntent = new Intent("android.intent.action.VIEW", Uri.parse(str));
      List localList = ActivityHelper.queryActivities(localIntent);
      if ((localList != null) && (localList.size() > 0))
        ActivityHelper.startActivity(localIntent);
    }
  }

  public void EXT_can_send_mail()
  {
    MailMessage localMailMessage = new MailMessage("foo@foo.com", "none", "none");
    Activity localActivity = GalveraActivityCallbacks.getCurrentActivity();
    Intent localIntent = MailIntents.createEmailIntent(localMailMessage);
    PackageManager localPackageManager = null;
    boolean bool = false;
    if (localActivity != null)
      localPackageManager = localActivity.getPackageManager();
    if (localPackageManager != null)
    {
      List localList = ActivityHelper.queryActivities(localIntent);
      if ((localList != null) && (localList.size() > 0))
        bool = true;
    }
    JSONObject localJSONObject = null;
    try
    {
      localJSONObject = new JSONObject();
      localJSONObject.put("can_send_mail", bool);
    }
    catch (Exception localException)
    {
      GalveraLog.error("Could not create response data");
    }
    if ((localJSONObject != null) && (this.webAppView != null))
      this.webAppView.sendMessage("can_send_mail", localJSONObject);
  }

  public void EXT_send_mail(JSONObject paramJSONObject)
  {
    try
    {
      String str1 = null;
      if (paramJSONObject.has("recipients"))
        str1 = paramJSONObject.getString("recipients");
      String str2 = null;
      if (paramJSONObject.has("subject"))
        str2 = paramJSONObject.getString("subject");
      String str3 = null;
      if (paramJSONObject.has("body"))
        str3 = paramJSONObject.getString("body");
      String str4 = null;
      if (paramJSONObject.has("cc_recipients"))
        str4 = paramJSONObject.getString("cc_recipients");
      String str5 = null;
      if (paramJSONObject.has("bcc_recipients"))
        str5 = paramJSONObject.getString("bcc_recipients");
      MailMessage localMailMessage = new MailMessage(str1, str2, str3, str4, str5);
      MailCallback localMailCallback = new MailCallback(this);
      Intent localIntent = Intent.createChooser(MailIntents.createEmailIntent(localMailMessage), "Choose an Email client :");
      ActivityHelper.startActivityWithCallback(localIntent, new AClosure(localMailCallback));
      return;
    }
    catch (Exception localException)
    {
      GalveraLog.error("Could not send email!");
    }
  }

  public void EXT_log(JSONObject paramJSONObject)
  {
    try
    {
      String str = paramJSONObject.getString("text");
      new StringBuilder("JSLOG: ").append(str).toString();
      return;
    }
    catch (JSONException localJSONException)
    {
      GalveraLog.error("Invalid log event received!");
    }
  }

  public void EXT_add_connection(JSONObject paramJSONObject)
  {
    String str = null;
    try
    {
      str = paramJSONObject.getString("service");
    }
    catch (JSONException localJSONException1)
    {
      localJSONException1.printStackTrace();
    }
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("service", str);
    }
    catch (JSONException localJSONException2)
    {
      localJSONException2.printStackTrace();
    }
    AccountManager.connectService(str, new ConnectionCallback(this, localJSONObject));
  }

  public void EXT_reset_identifier(String paramString)
  {
    EXT_reset_identifier((JSONObject)null);
  }

  public void EXT_reset_identifier(JSONObject paramJSONObject)
  {
    AccountManager.resetVerification();
  }

  public void EXT_update_user_info(JSONObject paramJSONObject)
  {
    if (AccountManager.isLoggedIn())
    {
      Account localAccount = AccountManager.getCurrent();
      localAccount.user = new UserData(paramJSONObject);
      AccountManager.persist();
    }
  }

  public void EXT_can_send_mail(String paramString)
  {
    EXT_can_send_mail();
  }

  public void EXT_can_send_mail(JSONObject paramJSONObject)
  {
    EXT_can_send_mail();
  }

  public void EXT_get_supported_shares(String paramString)
  {
    EXT_get_supported_shares((JSONObject)null);
  }

  public void EXT_get_supported_shares(JSONObject paramJSONObject)
  {
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("mail", true);
      localJSONObject.put("sms", true);
    }
    catch (Exception localException)
    {
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("get_supported_shares", localJSONObject);
  }

  public void EXT_deauthorize_user(String paramString)
  {
    EXT_deauthorize_user((JSONObject)null);
  }

  public void EXT_deauthorize_user(JSONObject paramJSONObject)
  {
    AccountManager.logout();
  }

  public void EXT_authorized_user(String paramString)
  {
    EXT_authorized_user((JSONObject)null);
  }

  public void EXT_authorized_user(JSONObject paramJSONObject)
  {
    boolean bool1 = false;
    boolean bool2 = false;
    if (paramJSONObject != null)
    {
      try
      {
        bool1 = (paramJSONObject.has("create")) && (paramJSONObject.getBoolean("create"));
        bool2 = (paramJSONObject.has("fetch")) && (paramJSONObject.getBoolean("fetch"));
      }
      catch (Exception localException)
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
    if (bool2)
    {
      AccountManager.whenLoggedIn(bool1, new AuthorizedUserListener(this));
      return;
    }
    if (this.webAppView != null)
      this.webAppView.sendMessage("authorized_user", new JSONObject());
  }

  public void EXT_list_connections(JSONObject paramJSONObject)
  {
    boolean bool = true;
    if (paramJSONObject.has("reload"))
    {
      try
      {
        bool = paramJSONObject.getBoolean("reload");
      }
      catch (JSONException localJSONException1)
      {
        bool = true;
      }
    }
    Account localAccount = AccountManager.getCurrent();
    if (localAccount == null)
    {
      JSONObject localJSONObject3 = new JSONObject();
      try
      {
        localJSONObject3.put("error", "not logged in");
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
      if (this.webAppView != null)
        this.webAppView.sendMessage("connection_list", localJSONObject3);
      return;
    }
    ConnectionsListener localConnectionListCallback = new ConnectionListCallback(this);
    if ((!bool) && (localAccount.connections != null))
    {
      localConnectionListCallback.onSuccess(localAccount.connections);
      return;
    }
    HttpHelper.executeWithEntity(HttpMethod.GET, "/me/connections", (HttpEntity)null, new ConnectionsCallback(localAccount, localConnectionListCallback));
  }

  public void EXT_list_connections(String paramString)
  {
    EXT_list_connections(new JSONObject());
  }

  public void EXT_authorize_user(String paramString)
  {
    AccountManager.startAuthFlow(new UserAuthorizationListener(this));
  }

  public void EXT_play_video(JSONObject paramJSONObject)
  {
    ViewLauncher.openVideoPlayer(paramJSONObject, OpenType.NEW_ACTIVITY, new VideoUpdateResultHandler(this));
  }

  public void EXT_open_galvera(JSONObject paramJSONObject)
  {
    String str = Config.getConfigValue("kGalveraDefaultPathKey");
    if ((paramJSONObject != null) && (paramJSONObject.has("path")))
    {
      try
      {
        str = paramJSONObject.getString("path");
      }
      catch (Exception localException)
      {
        GalveraLog.error("Path not found in open data");
      }
    }
    OpenType localActivityMode = OpenType.OLD_OR_NEW_ACTIVITY;
    if (ActivityHelper.isSocialActivityOpen())
      localActivityMode = OpenType.CURRENT_ACTIVITY;
    ViewLauncher.openSocial(str, localActivityMode, new GalveraActionResultHandler(this));
  }

  public void EXT_open_editor_with_session(JSONObject paramJSONObject)
  {
    if ((paramJSONObject != null) && (paramJSONObject.has("id")))
    {
      String str = null;
      try
      {
        str = paramJSONObject.getString("id");
      }
      catch (Exception localException)
      {
        GalveraLog.error("Could not fetch sessionId from data");
      }
      if (str != null)
        ViewLauncher.openVideoEditor(str, OpenType.NEW_ACTIVITY, new OldOrNewActivityResultHandler(this));
    }
  }

  public void EXT_prefetch(String paramString)
  {
    PrefetchManager.refreshWithCallback(new PrefetchCallback(this));
  }

  public void openOauthFlow(SocialNetwork paramSocialNetwork)
  {
    ViewLauncher.openUrl(HttpHelper.joinUrl(Config.getConfigValue("kGalveraSocnetURLKey"), paramSocialNetwork.name().toLowerCase()), OpenType.NEW_ACTIVITY, false, true, new SocialLoginResultHandler(this, paramSocialNetwork));
  }

  public void EXT_social_network_ensure_permissions(JSONObject paramJSONObject)
  {
    String str1 = null;
    String[] arrayOfString1 = null;
    String str2 = null;
    try
    {
      str2 = paramJSONObject.getString("type");
      str1 = paramJSONObject.getString("access_token");
      JSONArray localJSONArray = paramJSONObject.getJSONArray("permissions");
      arrayOfString1 = new String[localJSONArray.length()];
      for (int i = 0; i < localJSONArray.length(); i++)
        arrayOfString1[i] = localJSONArray.getString(i);
    }
    catch (JSONException localJSONException)
    {
      localJSONException.printStackTrace();
    }
    SocialNetwork localSocialNetwork = SocialNetwork.fromString(str2);
    if (localSocialNetwork != SocialNetwork.FACEBOOK)
    {
      JSONObject localJSONObject2 = new JSONObject();
      try
      {
        localJSONObject2.put("error", "esuring permissions not supported for " + localSocialNetwork.toString());
      }
      catch (JSONException localJSONException3)
      {
      }
      if (this.webAppView != null)
        this.webAppView.sendMessage("social_network_ensure_permissions:" + localSocialNetwork.name().toLowerCase(), localJSONObject2);
      return;
    }
    if (!GalveraFacebook.isFacebookSdkAvailable())
    {
      JSONObject localJSONObject3 = new JSONObject();
      try
      {
        localJSONObject3.put("sdk", false);
        localJSONObject3.put("error", "Facebook sdk not installed");
      }
      catch (JSONException localJSONException2)
      {
      }
      if (this.webAppView != null)
        this.webAppView.sendMessage("social_network_ensure_permissions:" + localSocialNetwork.name().toLowerCase(), localJSONObject3);
    }
    GalveraFacebook.startPermissionsRequest(str1, arrayOfString1, new SocialPermissionsCallback(this, paramJSONObject, localSocialNetwork));
  }

  public void EXT_social_network_login(JSONObject paramJSONObject)
  {
    String str = null;
    try
    {
      str = paramJSONObject.getString("type");
    }
    catch (JSONException localJSONException1)
    {
    }
    if (str == null)
      return;
    SocialNetwork localSocialNetwork = SocialNetwork.fromString(str);
    JSONObject localJSONObject = new JSONObject();
    try
    {
      localJSONObject.put("type", str);
      SocialLoginCallback localLoginCallback = new SocialLoginCallback(this, localJSONObject);
      if ((localSocialNetwork == SocialNetwork.FACEBOOK) && (GalveraFacebook.isFacebookSdkAvailable()))
      {
        GalveraFacebook.startLogin(localLoginCallback);
        return;
      }
      openOauthFlow(localSocialNetwork);
      return;
    }
    catch (JSONException localJSONException2)
    {
      localJSONException2.printStackTrace();
    }
  }

  public void destroy()
  {
    this.webAppView = null;
    this.actionListData = null;
    this.sidemenuItems = null;
    if (this.topbarData != null)
    {
      synchronized (this.topbarData)
      {
        this.topbarData = null;
      }
    }
  }

  public void EXT_copy_to_clipboard(JSONObject paramJSONObject)
  {
    if ((this.webAppView == null) || (this.webAppView.getContext() == null))
      return;
    ClipboardManager localClipboardManager = (ClipboardManager)this.webAppView.getContext().getSystemService("clipboard");
    String str = "";
    try
    {
      str = paramJSONObject.getString("text");
    }
    catch (JSONException localJSONException)
    {
    }
    if (str.length() == 0)
      return;
    if (Build.VERSION.SDK_INT < 11)
    {
      localClipboardManager.setText(str);
      return;
    }
    localClipboardManager.setPrimaryClip(ClipData.newPlainText("text", str));
  }
}
