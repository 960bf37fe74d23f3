/*
 * Hosts a web page in a BrowserView that fills a new layout, with a toolbar, a share dialog and a
 * JavaScript bridge named ext_window. onCreate builds the toolbar config, wires the web view
 * client, the toolbar listener, the optional controller and this activity as the web view
 * listener, then loads the intent's url. The back key goes through the page's goBack script and
 * GoBackResultCallback, which steps back in history or finishes. finish reports the last url
 * unless pendingResult is set, and onDestroy removes the bridge and destroys the web view.
 */
package com.galvera.Galvera.view.browser;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.WebViewListener;
import com.galvera.Galvera.communication.upload.UploadObservers;
import com.galvera.Galvera.core.TitleType;
import com.galvera.Galvera.core.ToolbarConfig;
import com.galvera.Galvera.utils.Capabilities;
import com.galvera.Galvera.view.GalveraActivity;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.JavascriptInterfaces;
import com.galvera.Galvera.view.OptionsDialog;
import com.galvera.Galvera.view.WebViewMode;

public class GalveraBrowserActivity extends GalveraActivity implements WebViewListener, BrowserEventListener {
    private RelativeLayout contentLayout = null;
    protected BrowserView browserView = null;
    private boolean showToolbar = true;
    OptionsDialog shareDialog = null;
    /**
     * Shared with updateToolbarTitle, which rewrites its title and hands the same object to the
     * toolbar again.
     */
    private ToolbarConfig toolbarConfig = null;

    protected void onResume() {
        super.onResume();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        contentLayout = new RelativeLayout(this);
        IdGenerator.setBackground(this.contentLayout, new ColorDrawable(0));
        // The theme and window feature apply only when the flags extra has the 32 bit set on a
        // non-phone device; they come before addContentView because window features must be
        // requested before content is added.
        if ((getIntent().getIntExtra("flags", 0) & 32) == 32) {
            if (!Capabilities.isPhone()) {
                setTheme(16973835);
                requestWindowFeature(1);
            }
        }
        addContentView(this.contentLayout, new RelativeLayout.LayoutParams(-1, -1));
        if (this.browserView == null) {
            if (this.toolbarConfig == null) {
                this.toolbarConfig = new ToolbarConfig(null);
            }
            this.toolbarConfig.titleType = TitleType.LABEL;
            this.toolbarConfig.title = "Galvera";
            this.toolbarConfig.showCloseButton = true;
            this.toolbarConfig.showBackButton = false;
            this.toolbarConfig.closeAction = "close";
            this.toolbarConfig.closeButtonText = getIntent().getStringExtra("closeButtonText");
            this.toolbarConfig.showShareButton = true;
            this.browserView = new BrowserView(this);
            this.browserView.toolbar.setConfig(this.toolbarConfig);
            this.browserView.toolbar.refresh();
            // The toolbar shows unless the extra says otherwise; hiding is posted to the root
            // view, so it runs later on the UI thread, after this setup returns.
            this.showToolbar = getIntent().getBooleanExtra("show_toolbar", true);
            if (!this.showToolbar) {
                this.browserView.rootView.post(new HideToolbarRunnable(this.browserView));
            }
            this.contentLayout.addView(this.browserView.rootView, new RelativeLayout.LayoutParams(-1, -1));
            this.browserView.rootView.bringToFront();
            this.browserView.webView.setWebViewClient(new BrowserWebViewClient(this));
            GalveraBrowserCloseJavascriptInterface galveraBrowserCloseJavascriptInterface = new GalveraBrowserCloseJavascriptInterface(this);
            // The bridge is registered before loadUrl so the first page can already reach
            // ext_window; onDestroy removes it under the same name.
            JavascriptInterfaces.addInterface(this.browserView.webView, galveraBrowserCloseJavascriptInterface, "ext_window");
            this.browserView.toolbar.setListener(new ToolbarListener(this));
            this.browserView.toolbar.setActiveItem(this.browserView.toolbar.getActiveItem());
            if (this.browserView.controller != null) {
                this.browserView.controller.attach(this);
            }
            this.browserView.webView.setListener(this);
            this.browserView.webView.setMode(WebViewMode.BROWSER);
            this.browserView.webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }

    protected void onDestroy() {
        // Detaches the toolbar from upload notifications and releases both views' ids before the
        // web view is destroyed.
        UploadObservers.removeObserver(this.browserView.toolbar);
        IdGenerator.releaseView(this.browserView.rootView);
        IdGenerator.releaseView(this.contentLayout);
        if (!(this.browserView == null || this.browserView.webView == null)) {
            JavascriptInterfaces.removeInterface(this.browserView.webView, "ext_window");
            this.browserView.webView.destroy();
        }
        this.browserView = null;
        this.contentLayout.setOnClickListener(null);
        this.contentLayout = null;
        super.onDestroy();
    }

    public void finish() {
        // When pendingResult is null, a message carries the intent's id (0 if absent) and the web
        // view's current url as end_url.
        if (pendingResult == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("id", getIntent().getIntExtra("id", 0));
            bundle.putString("end_url", this.browserView.webView.getUrl());
            sendMessage(50005, bundle);
        }
        super.finish();
    }

    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        switch (i) {
            case 4:
                // Let the page handle the back key first; the callback decides whether to close
                if (!(this.browserView == null || this.browserView.webView == null)) {
                    // The script yields 'true' when goBack returns a truthy value or throws, for
                    // example when the page defines none, and 'false' when it returns a falsy one;
                    // the key is consumed either way.
                    this.browserView.webView.runJavascript("(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new GoBackResultCallback(this));
                    return true;
                }
            // Reached by any other key, or by back once the web view is gone; false reports the
            // key as not handled.
            default:
                return false;
        }
    }

    public final void onPageStarted(String str) {
    }

    public final void onPageFinished(String str) {
    }

    public final void onEventReceived(BrowserEvent event) {
        // Events that arrive after onDestroy cleared browserView are dropped; the rest are handled
        // by BrowserEventRunnable on the UI thread.
        if (!(this.browserView == null || this.browserView.webView == null)) {
            runOnUiThread(new BrowserEventRunnable(this, event));
        }
    }

    public final void updateToolbarTitle(String str) {
        if (!(this.browserView.toolbar == null || this.toolbarConfig == null)) {
            this.toolbarConfig.title = str;
            if (this.toolbarConfig != null) {
                synchronized (this.toolbarConfig) {
                    this.browserView.toolbar.setConfig(this.toolbarConfig);
                }
            }
        }
    }

    void showShareDialog() {
        // A dialog still on screen is cancelled first, so at most one share dialog shows; the
        // choices 0 to 2 go to ShareDialogListener, which gets this activity in both arguments.
        if (this.shareDialog != null && this.shareDialog.isShowing()) {
            this.shareDialog.cancel();
        }
        this.shareDialog = new OptionsDialog(this);
        this.shareDialog.setHeader("Share");
        this.shareDialog.addOption(0, "Copy to clipboard", false, false);
        this.shareDialog.addOption(1, "Open in browser", false, false);
        this.shareDialog.addOption(2, "Cancel", true, false);
        this.shareDialog.setOptionListener(new ShareDialogListener(this, this));
        this.shareDialog.show();
    }
}
