/*
 * Shows an authorization page in a web view that sits on a full-size root layout, and asks for an
 * authorization code using the client_id and redirect_uri taken from the launching intent.
 * onCreate builds the request URL and the title bar. It then creates an AuthContainer and wires a
 * JsInputHandler, an AuthWebClient and an AuthStatusCallback to its web view and top bar before
 * loading the URL. The activity itself receives the web view's title, URL and error events.
 * onDestroy undoes the wiring.
 */
package com.galvera.Galvera.view.auth;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.galvera.Galvera.R;
import com.galvera.Galvera.communication.AuthCallback;
import com.galvera.Galvera.communication.JsInputHandler;
import com.galvera.Galvera.communication.WebViewListener;
import com.galvera.Galvera.communication.http.HttpResponses;
import com.galvera.Galvera.communication.upload.UploadManager;
import com.galvera.Galvera.device.SystemInfo;
import com.galvera.Galvera.config.ClientIdHolder;
import com.galvera.Galvera.util.TitleBarMode;
import com.galvera.Galvera.util.TopBarData;
import com.galvera.Galvera.view.BaseActivity;
import com.galvera.Galvera.view.WebContainer;
import com.galvera.Galvera.view.ViewUtils;
import com.galvera.Galvera.view.WebViewHelper;
import com.galvera.Galvera.view.WebViewType;

import java.util.HashMap;
import java.util.Map;

/**
 * Web view events arrive through WebViewListener, but only title changes have any effect here.
 */
public class GalveraAuthActivity extends BaseActivity implements WebViewListener, AuthCallback {
    /**
     * Built once in onCreate, guarded by the null check there, and set back to null in onDestroy.
     */
    AuthContainer authContainer = null;
    /**
     * Carries the auth web view's JavaScript input to this activity, which is registered as its
     * listener.
     */
    JsInputHandler inputHandler = null;
    private RelativeLayout rootLayout = null;
    /**
     * Title-bar state shared between onCreate, the back-key handler (customGoBack) and
     * onTitleChanged.
     */
    private TopBarData titleBar = null;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme or window feature is set here, before addContentView below, because Android
        // requires window features to be requested before content is added.
        if (SystemInfo.isSmallPhone()) {
            setTheme(16973830);
        } else {
            requestWindowFeature(1);
        }
        this.rootLayout = new RelativeLayout(this);
        ViewUtils.setBackground(this.rootLayout, new ColorDrawable(0));
        // Taps that land on the root layout itself, outside the web container, go to
        // DismissListener.
        this.rootLayout.setOnClickListener(new DismissListener(this));
        addContentView(this.rootLayout, new LayoutParams(-1, -1));
        if (this.authContainer == null) {
            Map<String, String> paramsMap = new HashMap();
            paramsMap.put("response_type", "code");
            paramsMap.put("client_id", getIntent().getStringExtra("client_id"));
            paramsMap.put("redirect_uri", getIntent().getStringExtra("redirect_uri"));
            paramsMap.put("epkey", "html");
            String url = HttpResponses.buildUrl(ClientIdHolder.get("kGalveraAuthURLKey"), paramsMap);
            GalveraAuthActivity galveraAuthActivity = this;
            if (galveraAuthActivity.titleBar == null) {
                galveraAuthActivity.titleBar = new TopBarData(null);
            }
            // The right button carries the action string "close". AuthStatusCallback, registered
            // on the top bar below, receives the button events.
            galveraAuthActivity.titleBar.mode = TitleBarMode.LABEL;
            galveraAuthActivity.titleBar.title = galveraAuthActivity.getResources().getString(R.string.galvera_app_name);
            galveraAuthActivity.titleBar.showLeftButton = true;
            galveraAuthActivity.titleBar.showRightButton = true;
            galveraAuthActivity.titleBar.showDivider = false;
            galveraAuthActivity.titleBar.rightButtonAction = "close";
            galveraAuthActivity.titleBar.rightButtonTitle = galveraAuthActivity.getResources().getString(R.string.galvera_close);
            this.authContainer = new AuthContainer(this);
            // The data is set before init(). applyData runs only after setListener, so the stored
            // data is applied with the listener already in place.
            this.authContainer.topBar.setData(this.titleBar);
            this.authContainer.topBar.init();
            this.inputHandler = new JsInputHandler(this.authContainer.webView);
            this.inputHandler.listener = this;
            // The handler is registered under the name "auth", and onDestroy detaches it by the
            // same name, so the two strings must stay equal.
            WebViewHelper.attach(this.authContainer.webView, this.inputHandler, "auth");
            this.authContainer.webView.setWebViewClient(new AuthWebClient(this));
            this.authContainer.topBar.setListener(new AuthStatusCallback(this));
            this.authContainer.topBar.applyData(this.authContainer.topBar.getData());
            this.authContainer.webView.setListener(this);
            this.authContainer.webView.setType(WebViewType.AUTH);
            this.authContainer.webView.loadUrl(url);
            ((WebContainer) this.authContainer).containerView.setLayoutParams(new LayoutParams(-1, -1));
            this.rootLayout.addView(((WebContainer) this.authContainer).containerView);
            ((WebContainer) this.authContainer).containerView.bringToFront();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in this order: unregister the top bar, detach the container and root
        // views, detach the JS handler, destroy the web view, and finally drop the references
        // before super.onDestroy.
        UploadManager.unregister(this.authContainer.topBar);
        ViewUtils.removeFromParent(((WebContainer) this.authContainer).containerView);
        ViewUtils.removeFromParent(this.rootLayout);
        if (!(this.authContainer == null || this.authContainer.webView == null)) {
            WebViewHelper.detach(this.authContainer.webView, "auth");
            this.authContainer.webView.destroy();
        }
        this.authContainer = null;
        this.rootLayout.setOnClickListener(null);
        this.rootLayout = null;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // back key
            case 4:
                // The back key is consumed even when no web view exists. The page decides what
                // happens: goBack is called, or customGoBack when the title bar asks for it. The
                // script gives 'true' for a truthy result or a thrown error, and 'false'
                // otherwise. For example, a page that defines no goBack throws a ReferenceError,
                // which yields 'true'. JsResultCallback receives that string.
                if (!(this.authContainer == null || this.authContainer.webView == null)) {
                    String goBackFunction = "goBack";
                    if (this.titleBar != null && this.titleBar.customGoBack) {
                        goBackFunction = "customGoBack";
                    }
                    this.authContainer.webView.evaluateJs(String.format("(function () { try { return %s() || false; } catch(e) { return true;} })() ? 'true' : 'false'", new Object[]{goBackFunction}), new JsResultCallback(this));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Copies the new title into titleBar and pushes it to the top bar while holding titleBar's
     * lock. Nothing happens if either the top bar or titleBar is null.
     */
    public final void onTitleChanged(String title) {
        new StringBuilder("Page title changed: ").append(title).toString();
        if (this.authContainer.topBar != null && this.titleBar != null) {
            this.titleBar.title = title;
            if (this.titleBar != null) {
                synchronized (this.titleBar) {
                    this.authContainer.topBar.setData(this.titleBar);
                }
            }
        }
    }

    /**
     * URL changes and page errors are ignored in this activity.
     */
    public final void onUrlChanged(String url) {
    }

    public final void onPageError(String url) {
    }
}
