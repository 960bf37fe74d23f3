package com.galvera.Galvera.view.browser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.AuthResultListener;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.data.CenterType;
import com.galvera.Galvera.data.TopBarConfig;
import com.galvera.Galvera.device.DeviceUtils;
import com.galvera.Galvera.view.ActionListDialog;
import com.galvera.Galvera.view.ContentType;
import com.galvera.Galvera.view.GalveraBaseActivity;
import com.galvera.Galvera.view.ViewUtils;

public class GalveraBrowserActivity extends GalveraBaseActivity
    implements AuthResultListener, ToolbarActionListener
{
    protected BrowserView browserView;
    ActionListDialog shareDialog;
    /**
     * Model for the top bar; updateTitle changes its center text and applies it again.
     */
    private TopBarConfig toolbarSettings;
    /**
     * Read from the show_toolbar extra, default true; false hides the back button through a posted
     * runnable.
     */
    private boolean showToolbar;
    private RelativeLayout rootLayout;

    public GalveraBrowserActivity()
    {
        browserView = null;
        shareDialog = null;
        toolbarSettings = null;
        showToolbar = true;
        rootLayout = null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        rootLayout = new RelativeLayout(this);
        ViewUtils.setBackgroundCompat(rootLayout, new ColorDrawable(Color.TRANSPARENT));
        // Dialog-style window when requested by flag and the screen is not small
        if ((0x20 & getIntent().getIntExtra("flags", 0)) == 32 && !DeviceUtils.isSmallScreen())
        {
            setTheme(android.R.style.Theme_Dialog);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        addContentView(rootLayout, new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
        // The guard means the panel and its wiring are created only once per instance.
        if (browserView == null)
        {
            if (toolbarSettings == null)
                toolbarSettings = new TopBarConfig(null);
            toolbarSettings.centerType = CenterType.LABEL;
            toolbarSettings.centerText = "Galvera";
            toolbarSettings.actionButtonEnabled = true;
            toolbarSettings.showBackButton = false;
            toolbarSettings.actionButtonId = "close";
            // Null when the extra is absent.
            toolbarSettings.actionButtonText = getIntent().getStringExtra("closeButtonText");
            toolbarSettings.showActionButton = true;
            browserView = new BrowserView(this);
            browserView.topBar.setModel(toolbarSettings);
            browserView.topBar.hideControls();
            showToolbar = getIntent().getBooleanExtra("show_toolbar", true);
            if (!showToolbar)
                browserView.view.post(new HideBackButtonRunnable(browserView));
            rootLayout.addView(browserView.view, new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT));
            (browserView.view).bringToFront();
            browserView.webView.setWebViewClient(new BrowserWebViewClient(this));
            // The name ext_window must match the script injected on page finish, which calls
            // ext_window.close.
            browserView.webView.addJavascriptInterface(new GalveraBrowserCloseJavascriptInterface(this), "ext_window");
            browserView.topBar.setCloseListener(new FinishClickListener(this));
            // The action button reuses the close listener, so the action button and close share
            // one handler.
            browserView.topBar.setActionListener(browserView.topBar.getCloseListener());
            if (browserView.bottomBar != null)
                browserView.bottomBar.setListener(this);
            browserView.webView.setListener(this);
            // Loading starts only after the client, bridge and listeners are set, so the first
            // page's callbacks reach them.
            browserView.webView.open(getIntent().getStringExtra("url"), ContentType.BROWSER);
        }
    }

    @Override
    protected void onDestroy()
    {
        UploadManager.unregister(browserView.topBar);
        ViewUtils.removeViewSafely((browserView.view));
        ViewUtils.removeViewSafely(rootLayout);
        if (browserView != null && browserView.webView != null)
            browserView.webView.destroy();
        browserView = null;
        rootLayout.setOnClickListener(null);
        rootLayout = null;
        super.onDestroy();
    }

    @Override
    public void finish()
    {
        // A result already set elsewhere takes precedence; otherwise the result carries the
        // launching id (0 if absent) and the web view's current URL.
        if (resultData == null)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("id", getIntent().getIntExtra("id", 0));
            bundle.putString("end_url", browserView.webView.getUrl());
            setResultWithData(50005, bundle);
        }
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
        default:
            return false;
        case KeyEvent.KEYCODE_BACK:
            if (browserView != null && browserView.webView != null)
            {
                // Back is consumed while the web view exists. The script yields 'true' when the
                // page's goBack returns a truthy value or throws, and 'false' when it returns a
                // falsy value; e.g. a page with no goBack throws a ReferenceError, giving 'true'.
                browserView.webView.runWithCallback("(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new GoBackResultCallback(this));
                return true;
            }
            break;
        }
        return false;
    }

    public final void updateTitle(String title)
    {
        // Returns early when there is no top bar or no model.
        if (browserView.topBar == null || toolbarSettings == null)
            return;
        toolbarSettings.centerText = title;
        if (toolbarSettings != null)
        {
            // setModel runs under the model's lock, which is shared with any other code that
            // synchronizes on it.
            synchronized (toolbarSettings)
            {
                browserView.topBar.setModel(toolbarSettings);
            }
        }
    }

    public final void onTitleChanged(String title)
    {
    }

    public final void onSubtitleChanged(String subtitle)
    {
    }

    // Page events of the web view; BrowserWebViewClient already drives progress and buttons.
    public final void onPageStarted(String url)
    {
    }

    public final void onPageLoaded(String url)
    {
    }

    public final void onPageLoadFailed(String url)
    {
    }


    public final void onToolbarAction(ToolbarAction action)
    {
        // Actions are dropped once the panel or its web view is gone, e.g. after onDestroy.
        if (browserView == null || browserView.webView == null)
            return;
        // runOnUiThread runs the action at once when already on the UI thread, and otherwise
        // queues it.
        runOnUiThread(new ToolbarActionRunnable(this, action));
    }

    void showShareDialog()
    {
        // Cancels a dialog that is still open, so only one share dialog shows.
        if (shareDialog != null && shareDialog.isShowing())
            shareDialog.cancel();
        shareDialog = new ActionListDialog(this);
        shareDialog.setTitle("Share");
        // Indices 0, 1 and 2 are the values ShareMenuHandler.onIndexClicked switches on; 2 matches
        // no case there.
        shareDialog.addButton(0, "Copy to clipboard", false, false);
        shareDialog.addButton(1, "Open in browser", false, false);
        shareDialog.addButton(2, "Cancel", true, false);
        shareDialog.setListener(new ShareMenuHandler(this, this));

        shareDialog.show();
    }

}
