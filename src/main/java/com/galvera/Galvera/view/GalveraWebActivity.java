/*
 * Base activity that hosts a NativeOverlayView with its JavaScript bridge and carries results back
 * to callers. openWebView creates the container and bridge once, registers the bridge as
 * everyplaynative, and loads the intent's url or the configured default. Pause, resume and destroy
 * are forwarded to the container. setResultData records the code and bundle that both setResult
 * and finish's ResultReceiver deliver, and onActivityResult unpacks the same data extra for
 * ActivityHelper.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.widget.RelativeLayout;

import com.galvera.Galvera.communication.GalveraActivityCallbacks;
import com.galvera.Galvera.communication.GalveraWebAppBridge;
import com.galvera.Galvera.config.Config;

/**
 * Class extended by all Activities containing an GalveraWebView.
 */
public class GalveraWebActivity extends Activity
{

    protected int resultCode = 0;
    protected Bundle resultData = null;
    protected NativeOverlayView webContainer = null;
    protected GalveraWebAppBridge appBridge = null;

    /**
     * Initializer
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        GalveraActivityCallbacks.register(getApplication());

        super.onCreate(bundle);
    }

    /**
     * Passes activity results on to the IntentRouter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        Bundle resultData = null;
        if (resultIntent != null)
        {
            // Reads the data extra that setResultData writes; a null intent or a missing extra
            // forwards a null bundle.
            resultData = resultIntent.getBundleExtra("data");
        }

        ActivityHelper.deliverResult(requestCode, resultCode, resultIntent, resultData);
    }

    @Override
    public void onPause()
    {
        if (webContainer != null)
        {
            if (webContainer.controller != null)
            {

                webContainer.controller.pause();
            }
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (webContainer != null)
        {
            ViewUtils.removeViewSafely(webContainer);
            // The interface leaves the registry and the WebView before the bridge is destroyed, so
            // a later page start or finish cannot re-attach it.
            JavascriptInterfaceRegistry.removeInterface(webContainer.controller.webView, "everyplaynative");
            appBridge.destroy();
            webContainer.release();

            // Set references null
            appBridge = null;
            webContainer = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (webContainer != null)
        {
            if (webContainer.controller != null)
            {

                webContainer.controller.resume();
            }
        }
    }

    private ResultReceiver getResultReceiver()
    {
        Intent intent = getIntent();
        return (ResultReceiver) intent.getParcelableExtra("GalveraResultReceiver");
    }

    /**
     * Creates the web view container if needed and loads the url given in the intent
     */
    protected final void openWebView()
    {

        // Only the first call builds the container and bridge; later calls reuse them and just
        // load a new URL.
        if (webContainer == null)
        {
            webContainer = new NativeOverlayView(this);

            appBridge = new GalveraWebAppBridge(webContainer);
            JavascriptInterfaceRegistry.addInterface(webContainer.controller.webView, appBridge, "everyplaynative");

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            webContainer.setLayoutParams(lp);
        }
        String defaultUrl = Config.getConfigValue("kGalveraBaseWebUrlKey") + Config.getConfigValue("kGalveraDefaultPathKey");
        // The default, base web URL followed by the default path, is used only when the intent's
        // extras lack url.
        String url = getIntent().getExtras().getString("url", defaultUrl);
        webContainer.loadUrl(url);

    }

    public final NativeOverlayView getWebContainer()
    {
        return webContainer;
    }

    public final void setResultData(int result, Bundle data)
    {
        // Kept so finish can send them to a ResultReceiver; until this is called they stay 0 and
        // null.
        resultCode = result;
        resultData = data;

        Intent resultIntent = new Intent();
        resultIntent.putExtra("data", data);

        this.setResult(result, resultIntent);
    }

    public final void finishWithResult(int result, Bundle data)
    {
        setResultData(result, data);
        this.finish();
    }

    @Override
    public void finish()
    {
        super.finish();

        // The receiver comes from the launching intent's GalveraResultReceiver extra; without one,
        // only the setResult path reports the result.
        if (getResultReceiver() != null)
        {
            ResultReceiver resultReceiver = getResultReceiver();
            resultReceiver.send(resultCode, resultData);
        }
    }
}
