/*
 * Hosts a full-screen in-app browser: onCreate builds a BrowserView, sets up its top bar from the
 * launching intent, attaches a WebViewClient and the ext_window bridge, then loads the intent's
 * url. Page callbacks drive the progress bar, the dimming of the back and forward buttons, and
 * script injection. The close button and any URL that starts with the end_prefix extra report the
 * id extra and the current URL under code 50005, and finish does the same when no result listener
 * is set. Navigation buttons and the back key reach the web view through runOnUiThread. onDestroy
 * removes the bridge, destroys the web view and clears browserView.
 */
package com.galvera.Galvera.view.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.account.DeveloperTools;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.StringListener;
import com.galvera.Galvera.communication.WebEventListener;
import com.galvera.Galvera.communication.abtest.AbTestStore;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.model.DialogContent;
import com.galvera.Galvera.model.ToolbarConfig;
import com.galvera.Galvera.view.ActivityLauncher;
import com.galvera.Galvera.view.Dialog;
import com.galvera.Galvera.view.GalveraActivity;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.WebViewUtils;
import com.galvera.Galvera.view.browser.BrowserNavigationBar.NavigationButton;
import com.galvera.Galvera.view.browser.BrowserNavigationBar.NavigationListener;

import java.util.List;

/**
 * Serves as both the web view's event listener and the navigation bar's listener, so page titles
 * and button presses arrive here.
 */
public class GalveraBrowserActivity extends GalveraActivity implements WebEventListener, NavigationListener
{

    /**
     * Container that fills the window; the browser view is placed inside it, also filling the
     * parent.
     */
    private RelativeLayout rootLayout;
    
    /**
     * Created once in onCreate and cleared in onDestroy; the anonymous handlers below read this
     * field when they run.
     */
    protected BrowserView browserView;
    /** If true, shows the bottombar (controls such as forward, backward, etc)
     */
    private boolean showToolbar;
    
    /** Share dialog */
    private Dialog shareDialog;
    
    /**
     * Top bar settings: built in onCreate, then changed by onTitleChanged, which re-applies them
     * under a lock on this object.
     */
    private ToolbarConfig toolbarConfig;
    
    /**
     * Only sets defaults, with the toolbar shown; all views are built in onCreate.
     */
    public GalveraBrowserActivity()
    {
        super();
        rootLayout = null;
        browserView = null;
        showToolbar = true;
        shareDialog = null;
        toolbarConfig = null;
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
        
        // Color value 0 gives a fully transparent background, so the root adds no fill of its own.
        IdGenerator.setBackground(rootLayout, new ColorDrawable(0));
        
        Intent intent = getIntent();
        // The flags extra defaults to 0, which skips the theme branch below.
        int flags = intent.getIntExtra("flags", 0);
        // When bit 0x20 is set and the device is not a phone, a theme is applied and the title bar
        // removed; both must come before addContentView, because Android rejects window features
        // requested after content is added.
        if((flags & 0x20) == 0x20 && !GalveraDevice.isPhone())
        {
           setTheme(16973835);
           requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        addContentView(rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        
        // Prevents building the browser twice; the constructor clears the field, so on first
        // creation it is null here.
        if(browserView == null)
        {
            if(toolbarConfig == null)
            {
                toolbarConfig = new ToolbarConfig(null);
            }
            // The title starts as the fixed label and is replaced by each page title through
            // onTitleChanged; closeButtonText is null when the intent lacks that extra.
            toolbarConfig.contentMode = ToolbarConfig.ContentMode.LABEL;
            toolbarConfig.title = "Galvera";
            toolbarConfig.showCloseButton = true;
            toolbarConfig.showMenuButton = false;
            toolbarConfig.closeAction = "close";
            toolbarConfig.closeButtonText = getIntent().getStringExtra("closeButtonText");
            toolbarConfig.showLogo = true;
            
            // Constructing the view inflates the layout, so topBar, bottomBar, webView and
            // progressBar are all ready for the setup below.
            browserView = new BrowserView(this);
            // A final copy lets the posted Runnable capture it.
            final BrowserView fBrowser = browserView;
            browserView.topBar.setContent(toolbarConfig);
            browserView.topBar.hideMenuButton();
            
            // Defaults to true, so the navigation bar is hidden only when the extra is explicitly
            // false.
            showToolbar = getIntent().getBooleanExtra("show_toolbar", true);
            if(!showToolbar)
            {
                // Hiding is posted to the view's message queue, so it runs after the current
                // onCreate work rather than at once.
                browserView.view.post(new Runnable()
                {
                    
                    @Override
                    public void run()
                    {
                        fBrowser.bottomBar.view.setVisibility(View.GONE);
                    }
                });
            }
            
            rootLayout.addView(browserView.view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            browserView.view.bringToFront();
            
            
            // Every load shows and hides the progress bar and re-dims the navigation buttons. When
            // a load finishes, scripts are also injected, and the access token accessor is added
            // for the site's own HTTPS hosts.
            browserView.webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageStarted(final WebView view, String url, Bitmap favicon)
                {
                    // The web view is reconfigured at both the start and the end of every load.
                    WebViewUtils.configureWebView(view);
                    
                    final BrowserView browser = browserView;
                    // Visibility changes are posted to the view so they run from the UI thread's
                    // queue.
                    browser.view.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            browser.progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    
                    // A button is at full opacity when history allows that move and at half
                    // opacity otherwise; on the first page canGoBack is false, so back shows at
                    // 0.5.
                    if(browserView.bottomBar != null)
                    {
                        browserView.bottomBar.setBackAlpha(view.canGoBack() ? 1.0f : 0.5f);
                        browserView.bottomBar.setForwardAlpha(view.canGoForward() ? 1.0f : 0.5f);
                    }
                    
                    super.onPageStarted(view, url, favicon);
                }
            
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    WebViewUtils.configureWebView(view);
                    
                    final BrowserView browser = browserView;
                    browser.view.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            browser.progressBar.setVisibility(View.GONE);
                        }
                    });
                    
                    // The date picker snippet is only injected on API level 18 and below.
                    if(Build.VERSION.SDK_INT <= 18) {
                        browserView.webView.evaluateJs(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
                    }
                    
                    // The text input snippet needs both a phone and the native_inputs alternative
                    // equal to on (case ignored); it receives the localized done label.
                    if(GalveraDevice.isPhone() && AbTestStore.getAlternative("native_inputs").equalsIgnoreCase("on"))
                    {
                        String js = GalveraWebViewInputExtensions.textInputJsSnippet(getResources().getString(R.string.galvera_done_text));
                        browserView.webView.evaluateJs(js);
                    }
                    
                    // Replaces the page's window.close so that calls reach the ext_window bridge
                    // registered below. window.close() with no argument sends the string {}, and
                    // window.close({a:1}) sends {"a":1}.
                    browserView.webView.evaluateJs("window.close = function (data) { data = data || {}; ext_window.close(JSON.stringify(data)); };");
                    
                    // Inject accessor for access token
                    Uri uri = Uri.parse(url);
                    // The token accessor is injected only when logged in and the page is HTTPS on
                    // galvera.com or on a host ending in .galvera.com. A page on api.galvera.com
                    // over https qualifies, while galvera.com over http and the host xgalvera.com
                    // do not.
                    if(DeveloperTools.isLoggedIn() && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null &&
                       (uri.getHost().equalsIgnoreCase("galvera.com") ||
                       uri.getHost().endsWith(".galvera.com")))
                    {
                        browserView.webView.evaluateJs("window.accessToken = function () { return \""+DeveloperTools.getAccount().accessToken+"\"; };");
                    }
                    
                    // Repeated once the load has completed, so the dimming matches the history at
                    // that point.
                    if(browserView.bottomBar != null)
                    {
                        browserView.bottomBar.setBackAlpha(view.canGoBack() ? 1.0f : 0.5f);
                        browserView.bottomBar.setForwardAlpha(view.canGoForward() ? 1.0f : 0.5f);
                    }
                    
                    super.onPageFinished(view, url);
                }
                
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, String url)
                {
                    // Returning false lets the web view load the URL itself.
                    if(url == null)
                    {
                        return false;
                    }
                    
                    Intent intent = getIntent();
                    // A URL that starts with the end_prefix extra ends the flow: the id and the
                    // URL are sent under code 50005, and returning true stops the load. With
                    // prefix done:, the URL done:ok matches at index 0, while a URL that has done:
                    // later in its query gives a positive index and loads normally.
                    if(intent != null && intent.hasExtra("end_prefix"))
                    {
                        String prefix = intent.getStringExtra("end_prefix");
                        int index = url.indexOf(prefix);
                        if(index == 0)
                        {
                            Bundle data = new Bundle();
                            data.putInt("id", intent.getIntExtra("id", 0));
                            data.putString("end_url", url);
                            sendMessage(50005, data);
                            return true;
                        }
                    }
                    return false;
                }
            });
            
            // Registered under ext_window, the name that the injected window.close script calls.
            GalveraBrowserCloseJavascriptInterface closeInterface = new GalveraBrowserCloseJavascriptInterface(this);
            WebViewUtils.addJavascriptInterface(browserView.webView, closeInterface, "ext_window");
            
            // Sends the id extra (0 if absent) and the web view's current URL under code 50005.
            browserView.topBar.closeClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Bundle data = new Bundle();
                    data.putInt("id", getIntent().getIntExtra("id", 0));
                    data.putString("end_url", browserView.webView.getUrl());
                    sendMessage(50005, data);
                }
            };
            // The action button shares the close handler, so both buttons report the same way.
            browserView.topBar.actionClickListener = browserView.topBar.closeClickListener;
            if(browserView.bottomBar != null)
            {
                browserView.bottomBar.listener = this;
            }
            // Title changes reach onTitleChanged through this listener.
            browserView.webView.setListener(this);
            browserView.webView.setMode(GalveraWebView.WebViewMode.BROWSER);
            // Strip WebView markers from the user agent
            browserView.webView.getSettings().setUserAgentString(browserView.webView.getSettings().getUserAgentString().replace("U; ", "").replace(" wv", "").replaceAll(" Version/(\\d+[.]\\d+)", ""));
            
            // Loading starts only after the client, bridge, listener and user agent are in place,
            // so the first page already gets the injected scripts.
            browserView.webView.loadUrl(getIntent().getStringExtra("url"));
        }
    }
    
    @Override
    protected void onDestroy()
    {
        // Teardown order: the top bar is unregistered from UploadManager and the views are
        // detached; then the bridge is removed while the web view is still alive, before the web
        // view is destroyed.
        UploadManager.unregister(browserView.topBar);
        IdGenerator.removeFromParent(browserView.view);
        IdGenerator.removeFromParent(rootLayout);
        if(browserView != null && browserView.webView != null)
        {
            WebViewUtils.removeJavascriptInterface(browserView.webView, "ext_window");
            browserView.webView.destroy();
        }
        browserView = null;
        rootLayout.setOnClickListener(null);
        rootLayout = null;
        
        super.onDestroy();
    }
    
    @Override
    public void finish()
    {
        // With no result listener, the id and the current URL are delivered as a result under code
        // 50005 before finishing; otherwise finish goes ahead without sending one.
        if(resultListener == null)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("id", getIntent().getIntExtra("id", 0));
            bundle.putString("end_url", browserView.webView.getUrl());
            sendResult(50005, bundle);
        }
        super.finish();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
            {
                // The back key is always consumed while a web view exists; what happens next is
                // decided asynchronously by the page script.
                if(browserView != null && browserView.webView != null)
                {
                    StringListener listener = new StringListener()
                    {
                        @Override
                        public void onString(final String result)
                        {
                            // The script yields true when the page has no goBack function (the
                            // call throws) or when goBack returns a truthy value. A falsy return
                            // means the page handled back itself, and nothing happens here.
                            if(result.equalsIgnoreCase("true"))
                                {
                                // History moves go through runOnUiThread; with no page to go back
                                // to, back closes the activity through finish.
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if(browserView.webView.canGoBack())
                                        {
                                            browserView.webView.goBack();
                                        }
                                        else
                                        {
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    };
                    String evalString = "(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'";
                    
                    browserView.webView.evaluateWithCallback(evalString, listener);
                    return true;
                }
            } break;
        }
        // Every other key is left to default handling.
        return false;
    }
    
    /**
     * Called when the title of the WebView has changed.
     * @param title new title
     */
    @Override
    public void onTitleChanged(String title)
    {
        // Changes apply only when both the top bar and the config exist; the whole config is
        // pushed again, not just the title.
        if(browserView.topBar != null && toolbarConfig != null)
        {
            toolbarConfig.title = title;
            
            if(toolbarConfig != null)
            {
                synchronized (toolbarConfig)
                {
                    browserView.topBar.setContent(toolbarConfig);
                }
            }
        }
    }
    
    @Override
    public void onMessage(String message)
    {
    }

    @Override
    public void onUrlChanged(String url)
    {
    }
    
    /**
     * Called when one of the buttons in navigation bar is pressed.
     * @param index eg. BrowserNavigationBar.NavigationButton.BACK
     */
    @Override
    public void onNavigationAction(final int index)
    {
        // Returns early before the web view exists or after onDestroy has cleared it.
        if(browserView == null || browserView.webView == null)
        {
            return;
        }
        
        final GalveraBrowserActivity activity = this;
        // Web view calls are made through runOnUiThread.
        runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                // Reads the activity's field when the Runnable runs, shadowing it with a local.
                final BrowserView browserView = activity.browserView;
                switch(index){
                    case NavigationButton.BACK:
                    {
                        browserView.webView.goBack();
                    } break;
                    case NavigationButton.FORWARD:
                    {
                        browserView.webView.goForward();
                    } break;
                    case NavigationButton.REFRESH:
                    {
                        browserView.webView.reload();
                    } break;
                    case NavigationButton.SHARE:
                    {
                        // An open share dialog is cancelled before a new one replaces it, so at
                        // most one is showing.
                        if(shareDialog != null && shareDialog.isShowing())
                        {
                            shareDialog.cancel();
                        }
                        shareDialog = new Dialog(activity);
                        shareDialog.setTitle("Share");
                        // Button ids 0 and 1 select the actions below; id 2, Cancel, has no case
                        // and does nothing in the listener.
                        shareDialog.addButton(0, "Copy to clipboard", false, false);
                        shareDialog.addButton(1, "Open in browser", false, false);
                        shareDialog.addButton(2, "Cancel", true, false);
                        shareDialog.listener = new Dialog.ItemListener()
                        {
                            @Override
                            public void onItemClick(int index)
                            {
                                switch(index){
                                    case 0:
                                    {
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        String url = activity.browserView.webView.getUrl();
                                        // Before Honeycomb the older setText call is used; later
                                        // levels use a plain-text ClipData labelled text.
                                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                                        {
                                            clipboard.setText(url);
                                        }
                                        else
                                        {
                                            clipboard.setPrimaryClip(ClipData.newPlainText("text", url));
                                        }
                                    } break;
                                    case 1:
                                    {
                                        Uri uri = Uri.parse(activity.browserView.webView.getUrl());
                                        Intent uriIntent = new Intent(Intent.ACTION_VIEW, uri);
                                        // The view intent is started only when at least one
                                        // activity resolves it; with an empty or null list nothing
                                        // happens.
                                        List<ResolveInfo> activities = ActivityLauncher.resolveActivities(uriIntent);
                                        boolean isIntentSafe = activities != null && activities.size() > 0;
                                        if(isIntentSafe && activity != null) {
                                            activity.startActivity(uriIntent);
                                        }
                                    }
                                }
                            }
                            
                            @Override
                            public void onContent(DialogContent content)
                            {
                            }
                        };
                        shareDialog.show();
                    } break;
                }
            }
        });
    }
}
