/*
 * Creates a third-party connection by posting the launching intent's service and redirect_uri
 * extras to /me/connections, then loading the returned authorize_url into an AuthView's web view.
 * The AuthView sits inside a transparent, click-consuming container. The WebViewClient is
 * installed only once that response arrives. It drives the progress bar, prepares each page,
 * injects input scripts, serves requests through PrefetchManager, and watches navigation for the
 * x-galvera scheme that ends the flow. A request error, a reply without authorize_url, or a JSON
 * failure is reported through deliverResult with code 1 and an "error" string. The back key asks
 * the page's own goBack script before native history is used.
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
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.ActivityResultListener;
import com.galvera.Galvera.communication.GalveraWebViewInputExtensions;
import com.galvera.Galvera.communication.StringListener;
import com.galvera.Galvera.communication.api.ApiClient;
import com.galvera.Galvera.communication.api.RequestListener;
import com.galvera.Galvera.communication.prefetch.PrefetchManager;
import com.galvera.Galvera.communication.settings.AbTestStore;
import com.galvera.Galvera.config.ApiConfig;
import com.galvera.Galvera.device.GalveraDevice;
import com.galvera.Galvera.view.ActivityLauncher2;
import com.galvera.Galvera.view.GalveraActivity;
import com.galvera.Galvera.view.GalveraWebView;
import com.galvera.Galvera.view.IdGenerator;
import com.galvera.Galvera.view.WebViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the API for a third-party authorize URL, opens it in a web view, and returns a result when
 * the page redirects to the x-galvera scheme. Result codes used: 0 closed, 1 error, 2 success.
 */
public class GalveraAddConnectionActivity extends GalveraActivity {
    /**
     * Full-screen root for the auth view; set in onCreate and cleared in onDestroy.
     */
    private RelativeLayout container = null;

    /**
     * Set once in onCreate and nulled in onDestroy; the API success callback checks it, so a reply
     * that arrives after destroy is ignored.
     */
    AuthView authView = null;
    /**
     * Read in onPageFinished: while it is false, every finished page hides the progress bar.
     */
    boolean pageFinishedFlag = false;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones get a theme chosen by numeric resource id; other devices only drop the window
        // title.
        if (GalveraDevice.isPhone()) {
            setTheme(16973830);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        container = new RelativeLayout(this);
        IdGenerator.setBackground(container, new ColorDrawable(Color.TRANSPARENT));
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Intentionally empty: consumes clicks on the container.
            }
        });
        // Attached with addContentView, so the container is layered over the activity's content
        // rather than replacing it.
        addContentView(container, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // create view
        if (authView == null) {
            // On a fresh onCreate authView is always null, so the view is built on each creation.
            authView = new AuthView(this);
            // Closing from the toolbar delivers code 0 with empty extras, the same code the class
            // comment gives for a closed flow.
            authView.toolbar.closeListener = (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deliverResult(0, new Bundle());
                }
            });

            // setup layout params
            authView.rootView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // add view to container
            container.addView(authView.rootView);

            // layout
            authView.rootView.bringToFront();
        }

        // fetch oauth url (if possible)
        final GalveraAddConnectionActivity finalRef = this;
        // JSONObject.put with a null value removes the key, so a missing intent extra is left out
        // of the body instead of being sent as null.
        JSONObject params = new JSONObject();
        try {
            params.put("service", getIntent().getStringExtra("service"));
            params.put("redirect_uri", getIntent().getStringExtra("redirect_uri"));
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // The spinner shows while the request runs and is hidden by the first onPageFinished.
        authView.showProgress();
        // The reply is handled in onSuccess or onError; onProgress ignores upload progress.
        ApiClient.requestJson(ApiClient.HttpMethod.POST, "/me/connections", params, new RequestListener() {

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
                // use authorize_url
                if (finalRef.authView == null) {
                    // authView is null only after onDestroy, so nothing is loaded into a destroyed
                    // activity.
                    return;
                }
                JSONObject resultJson = (JSONObject) response;
                if (resultJson.has("authorize_url")) {
                    try {
                        // Navigation hooks apply from the first load of authorize_url onward,
                        // because the client is set just before loadUrl.
                        finalRef.authView.webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                WebViewUtils.prepareWebView(view);
                                // API 18 and below get an injected date picker script after each
                                // page.
                                if (Build.VERSION.SDK_INT <= 18) {
                                    finalRef.authView.webView.runScript(GalveraWebViewInputExtensions.DATE_PICKER_JS_SNIPPET);
                                }

                                if (GalveraDevice.isPhone()) {
                                    // Native text-input helpers are injected on phones only when
                                    // the "native_inputs" A/B value equals "on", ignoring case;
                                    // the snippet takes the localized done label.
                                    if (AbTestStore.get("native_inputs").equalsIgnoreCase("on")) {
                                        finalRef.authView.webView.runScript(GalveraWebViewInputExtensions.textInputJsSnippet(getResources().getString(R.string.galvera_done_text)));
                                    }
                                }
                                // Pairs with showProgress in onPageStarted, so every navigation,
                                // including redirects inside the flow, shows the spinner until
                                // that page finishes.
                                if (!pageFinishedFlag) {
                                    authView.hideProgress();
                                }
                                super.onPageFinished(view, url);
                            }

                            @Override
                            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                WebViewUtils.prepareWebView(view);
                                // Each page start shows the spinner again.
                                authView.showProgress();
                                super.onPageStarted(view, url, favicon);
                            }

                            @Override
                            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                                // A non-null response from PrefetchManager is served in place of
                                // the network fetch; null lets the WebView load the URL normally.
                                return PrefetchManager.getResponse(url);
                            }

                            @Override
                            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                                // Returning false lets the WebView handle the navigation itself.
                                if (url == null) {
                                    return false;
                                }

                                Uri targetUri = null;

                                try {
                                    targetUri = Uri.parse(url);
                                } catch (NullPointerException e) {
                                    targetUri = null;
                                }

                                // The x-galvera scheme marks the end of the flow. success=1
                                // returns code 2; any other value, or none, returns code 1.
                                if (targetUri != null && targetUri.getScheme() != null && targetUri.getScheme().equalsIgnoreCase("x-galvera")) {
                                    Bundle resultExtras = new Bundle();

                                    String success = targetUri.getQueryParameter("success");
                                    if (success != null && success.equalsIgnoreCase("1")) {
                                        deliverResult(2, resultExtras);
                                    } else {
                                        resultExtras.putString("error", "success != 0");
                                        deliverResult(1, resultExtras);
                                    }

                                    // Returning true stops the WebView from trying to load the
                                    // custom-scheme URL.
                                    return true;
                                } else if (url.indexOf(ApiConfig.get("kGalveraPrivacyPolicyURLKey")) == 0 ||
                                        url.indexOf(ApiConfig.get("kGalveraTosURLKey")) == 0) {
                                    // open in a new activity
                                    ActivityLauncher2.open(url, ActivityLauncher2.LaunchMode.NEW_ACTIVITY, true, false, new ActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent data, Bundle extras) {
                                        }
                                    });
                                    // Privacy policy and terms URLs are matched by prefix (indexOf
                                    // == 0) against ApiConfig values. They open in a separate
                                    // activity whose result is ignored, and the auth page stays
                                    // where it was.
                                    return true;
                                }

                                // Every other URL, including the provider's own redirects, loads
                                // inside this web view.
                                return false;
                            }
                        });
                        finalRef.authView.webView.setMode(GalveraWebView.Mode.AUTH);
                        // A JSONException from reading authorize_url is caught below and reported
                        // as code 1 with its message.
                        finalRef.authView.webView.loadUrl(resultJson.getString("authorize_url"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Bundle resultExtras = new Bundle();
                        resultExtras.putString("error", e1.getMessage());
                        deliverResult(1, resultExtras);
                    }
                } else {
                        // A reply without authorize_url ends the flow as an error, with the
                        // message given below.
                        Bundle resultExtras = new Bundle();
                        resultExtras.putString("error", "No authorize_url received");
                        deliverResult(1, resultExtras);
                }
            }
        });
    }

    /**
     * Releases ids for both views and destroys the web view. Nulling authView makes a pending API
     * reply return early.
     */
    @Override
    protected void onDestroy() {
        // clean up
        IdGenerator.release(authView.rootView);
        IdGenerator.release(container);
        if (authView != null && authView.webView != null) {
            authView.webView.destroy();
        }
        authView = null;
        container.setOnClickListener(null);
        container = null;
        super.onDestroy();
    }

    /**
     * The back key is consumed (true) whenever it is pressed, even if nothing happens; all other
     * keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                if (authView != null && authView.webView != null) {
                    // The script yields 'true' when the page has no goBack function (the call
                    // throws) or its goBack returns a truthy value, and 'false' when goBack
                    // returns a falsy value. Only 'true' moves native history.
                    authView.webView.evaluateScript("(function () { try { return goBack() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new StringListener() {

                        @Override
                        public void onString(String string) {
                            if (string.equalsIgnoreCase("true")) {
                                // WebView methods must run on the UI thread, so the result is
                                // applied via runOnUiThread. At the first page in history, back
                                // finishes the activity.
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
                return true;
        }
        // Non-back keys are not consumed here.
        return false;
    }
}
