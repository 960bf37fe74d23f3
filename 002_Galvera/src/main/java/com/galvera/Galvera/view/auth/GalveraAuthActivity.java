/*
 * Runs an OAuth authorization-code sign-in in a web view. onCreate builds an authorize URL from
 * the intent's client_id and redirect_uri, configures the toolbar through a shared ToolbarConfig,
 * registers a WebAuthBridge under the name "auth", and loads the page. When navigation reaches a
 * URL beginning with redirect_uri, its code query parameter is exchanged by a form POST to the
 * access-token endpoint. The JSON reply is delivered with code 2 under "data"; failures deliver
 * code 1 with an "error" string, and closing delivers 0. The page can retitle the toolbar, change
 * back-button behaviour, or finish the activity through the callbacks below. The back key consults
 * the page before native history.
 */
package com.galvera.Galvera.view.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.CustomWebViewClient;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.StringListener;
import com.galvera.Galvera.communication.WebAuthBridge;
import com.galvera.Galvera.communication.WebEventListener;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.RequestListener;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.communication.settings.AbTestStore;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.config.ApiConfig;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.ui.ToolbarConfig;
import com.galvera.Galvera.view.ActivityLauncher2;
import com.galvera.Galvera.view.GalveraActivity;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.WebViewUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Registers itself as both the bridge's listener and the web view's listener, so page-originated
 * events arrive on these methods.
 */
public class GalveraAuthActivity extends GalveraActivity implements WebAuthBridge.AuthListener, WebEventListener {

    private RelativeLayout container = null;
    /**
     * Built once in onCreate and nulled in onDestroy.
     */
    private AuthView authView = null;
    /**
     * Single config object changed by onCreate, onTitleChanged and changeTopBar, and reapplied to
     * the toolbar after each change. Its customBackButtonBehaviour flag also picks the page
     * function that onKeyDown calls.
     */
    private ToolbarConfig toolbarConfig = null;
    /**
     * Registered on the web view as "auth" and removed in onDestroy; its script is re-run after
     * every page load.
     */
    private WebAuthBridge webBridge = null;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (GalveraDevice.isPhone()) {
            setTheme(16973830);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        container = new RelativeLayout(this);
        IdGenerator.setBackground(container, new ColorDrawable(Color.TRANSPARENT));
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally empty: consumes clicks on the container.
            }
        });
        addContentView(container, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (authView == null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("response_type", "code");
            params.put("client_id", getIntent().getStringExtra("client_id"));
            params.put("redirect_uri", getIntent().getStringExtra("redirect_uri"));
            params.put("epkey", "html");
            String url = ApiClient.buildUrl(ApiConfig.get("kGalveraAuthURLKey"), params);

            if (toolbarConfig == null) {
                toolbarConfig = new ToolbarConfig(null);
            }
            // A fixed-label toolbar with only an enabled close button; the back button stays
            // hidden unless changeTopBar turns it on.
            toolbarConfig.titleMode = ToolbarConfig.TitleMode.LABEL;
            toolbarConfig.title = getResources().getString(R.string.galvera_app_name);
            toolbarConfig.showCloseButton = true;
            toolbarConfig.closeButtonEnabled = true;
            toolbarConfig.showBackButton = false;
            toolbarConfig.closeAction = "close";
            toolbarConfig.closeTitle = getResources().getString(R.string.galvera_close);

            authView = new AuthView(this);

            authView.toolbar.applyConfig(toolbarConfig);
            authView.toolbar.refresh();

            // The listener is set before the bridge is added, so no bridge call can arrive without
            // a target.
            webBridge = new WebAuthBridge(authView.webView);
            // setup web bridge
            webBridge.listener = this;
            WebViewUtils.addBridge(authView.webView, webBridge, "auth");

            authView.webView.setWebViewClient(new CustomWebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The bridge script is injected after each page finishes, because script state
                    // from the previous page is lost on navigation.
                    WebViewUtils.prepareWebView(view);
                    if (Build.VERSION.SDK_INT <= 18) {
                        authView.webView.runScript(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
                    }

                    // inject the bridge script
                    authView.webView.runScript(webBridge.script);
                    if (GalveraDevice.isPhone()) {
                        if (AbTestStore.get("native_inputs").equalsIgnoreCase("on")) {
                            authView.webView.runScript(GalveraWebViewInputExtensions.textInputJsSnippet(getResources().getString(R.string.galvera_done_text)));
                        }
                    }

                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    WebViewUtils.prepareWebView(view);
                    if (authView != null) {
                        // The spinner is hidden as soon as any page starts loading.
                        authView.hideProgress();
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    return PrefetchManager.getResponse(url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                    if (url == null) {
                        return false;
                    }

                    Intent intent = getIntent();
                    if (intent != null && intent.hasExtra("redirect_uri") &&
                            intent.getStringExtra("redirect_uri") != null &&
                            url.indexOf(intent.getStringExtra("redirect_uri")) == 0) {
                        Uri targetUri = null;

                        try {
                            targetUri = Uri.parse(url);
                        } catch (NullPointerException e) {
                            targetUri = null;
                            // Uri.parse throws here only for null input; in that case the WebView
                            // is left to handle the URL.
                            return false;
                        }

                        String code = targetUri.getQueryParameter("code");
                        if (code == null) {
                            Bundle resultExtras = new Bundle();
                            resultExtras.putString("error", "no code returned");
                            deliverResult(1, resultExtras);
                            return true;
                        }

                        // Token request body: client credentials from the intent, grant_type
                        // authorization_code, the same redirect_uri, and the returned code.
                        List<NameValuePair> params = new ArrayList<NameValuePair>();
                        params.add(new BasicNameValuePair("client_id", getIntent().getStringExtra("client_id")));
                        params.add(new BasicNameValuePair("client_secret", getIntent().getStringExtra("client_secret")));
                        params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                        params.add(new BasicNameValuePair("redirect_uri", getIntent().getStringExtra("redirect_uri")));
                        params.add(new BasicNameValuePair("code", code));

                        UrlEncodedFormEntity paramsEntity = null;
                        try {
                            // If encoding fails the exception is logged and requestForm receives a
                            // null entity.
                            paramsEntity = new UrlEncodedFormEntity(params);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // The exchange runs in the background; its callbacks deliver the result
                        // while the redirect itself is already blocked.
                        ApiClient.requestForm(ApiClient.HttpMethod.POST, ApiConfig.get("kGalveraAccessTokenURLKey"), paramsEntity, new RequestListener() {

                            @Override
                            public void onProgress(long uploadTimeLeft) {
                            }

                            @Override
                            public void onError(Exception exception) {
                                exception.printStackTrace();
                                Bundle resultExtras = new Bundle();
                                resultExtras.putString("error", exception.getMessage());
                                deliverResult(1, resultExtras);
                            }

                            @Override
                            public void onSuccess(Object response) {
                                // The whole reply is passed on as a string under "data"; no token
                                // fields are read here.
                                JSONObject resultJson = (JSONObject) response;

                                Bundle resultExtras = new Bundle();
                                resultExtras.putString("data", resultJson.toString());
                                deliverResult(2, resultExtras);
                            }
                        });

                        // Returning true keeps the redirect URI from loading in the web view.
                        return true;
                    } else if (url.indexOf(ApiConfig.get("kGalveraPrivacyPolicyURLKey")) == 0 ||
                            url.indexOf(ApiConfig.get("kGalveraTosURLKey")) == 0) {
                        // open in a new activity
                        ActivityLauncher2.open(url, ActivityLauncher2.LaunchMode.NEW_ACTIVITY, true, false, new ActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                            }
                        });
                        // Legal pages, matched by prefix, open in a separate activity whose result
                        // is ignored.
                        return true;
                    }

                    return false;
                }
            });

            // Closing delivers code 0 with empty extras.
            authView.toolbar.closeListener = (new OnClickListener() {
                @Override
                public void onClick(View v) {
                    deliverResult(0, new Bundle());
                }
            });

            // Back and close share one listener, so the toolbar back button also delivers code 0.
            authView.toolbar.backListener = authView.toolbar.closeListener;

            // Routes web view events to onTitleChanged, onUrlChanged and onMessage.
            authView.webView.setListener(this);
            authView.webView.setMode(GalveraWebView.Mode.AUTH);
            // Strips "U; ", " wv" and a Version/n.n token from the default agent. Example:
            // "(Linux; Android 10; wv) ... Version/4.0 Chrome/80.0" becomes "(Linux; Android 10;)
            // ... Chrome/80.0". "Version/4" without a dot is kept.
            authView.webView.getSettings().setUserAgentString(authView.webView.getSettings().getUserAgentString()
                    .replace("U; ", "")
                    .replace(" wv", "")
                    .replaceAll(" Version/(\\d+[.]\\d+)", ""));

            // All web view setup above must come before this load so the first page already gets
            // the client, listener, mode and agent.
            authView.webView.loadUrl(url);

            // setup layout params
            authView.rootView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // add view to container
            container.addView(authView.rootView);

            // layout
            authView.rootView.bringToFront();
        }
    }

    /**
     * Unregisters the toolbar from UploadManager, releases view ids, and removes the "auth" bridge
     * before destroying the web view.
     */
    @Override
    protected void onDestroy() {
        // clean up
        UploadManager.unregister(authView.toolbar);

        IdGenerator.release(authView.rootView);
        IdGenerator.release(container);
        if (authView != null && authView.webView != null) {
            WebViewUtils.removeBridge(authView.webView, "auth");
            authView.webView.destroy();
        }
        authView = null;
        container.setOnClickListener(null);
        container = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (authView != null && authView.webView != null) {
                    // The page function is customGoBack when changeTopBar enabled
                    // custom_back_button_behaviour, otherwise goBack. A 'true' result (function
                    // missing, throwing, or returning truthy) moves native history.
                    authView.webView.evaluateScript(String.format("(function () { try { return %s() || false; } catch(e) { return true;} })() ? 'true' : 'false'",
                            toolbarConfig != null && toolbarConfig.customBackButtonBehaviour ? "customGoBack" : "goBack"), new StringListener() {
                        @Override
                        public void onString(String string) {
                            if (string.equalsIgnoreCase("true")) {
                                // Applied on the UI thread; at the first page in history the
                                // activity finishes without delivering a result.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (authView.webView.canGoBack()) {
                                            authView.webView.goBack();
                                        } else {
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
                // The back key is always consumed; other keys return false.
                return true;
        }
        return false;
    }

    /**
     * The page's title replaces the toolbar label. applyConfig runs while holding the config's
     * monitor, as in changeTopBar.
     */
    @Override
    public void onTitleChanged(String title) {
        if (authView.toolbar != null && toolbarConfig != null) {
            toolbarConfig.title = title;
            if (toolbarConfig != null) {
                synchronized (toolbarConfig) {
                    authView.toolbar.applyConfig(toolbarConfig);
                }
            }
        }
    }

    @Override
    public void onUrlChanged(String url) {
    }

    @Override
    public void onMessage(String message) {
    }

    /**
     * Fields are read in order (title, show_back_button, custom_back_button_behaviour). A missing
     * or mistyped key throws and leaves that field and the later ones unchanged, but the config is
     * still reapplied. Example: {"title":"Login","show_back_button":true} updates the title and
     * back button and keeps the old custom flag.
     */
    @Override
    public void changeTopBar(JSONObject properties) {
        Object[] args = new Object[1];
        args[0] = properties.toString();
        if (authView.toolbar != null && toolbarConfig != null) {
            try {
                toolbarConfig.title = properties.getString("title");
                toolbarConfig.showBackButton = properties.getBoolean("show_back_button");
                toolbarConfig.customBackButtonBehaviour = properties.getBoolean("custom_back_button_behaviour");
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            if (toolbarConfig != null) {
                synchronized (toolbarConfig) {
                    authView.toolbar.applyConfig(toolbarConfig);
                }
            }
        }
    }

    /**
     * Called from the bridge; finishes without delivering any result code.
     */
    @Override
    public void close() {
        finish();
    }
}
